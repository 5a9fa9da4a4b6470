/*
 * Describes one ad whose materials must be fetched: fixed identifiers and its Material, plus two
 * mutable fields that callers set after construction.
 */
package com.vivo.ad.model;

/**
 * 需要下载素材的广告
 */
public class MaterialInfo {

  private final String adId;
  private final String placementId;
  private final String slotId;
  private final Material material;
  /**
   * False until set; the downloader tests expect it to be true only when every URL was already in
   * the cache.
   */
  private boolean cached;
  /**
   * Zero until set; the downloader tests expect each URL's recorded download time to be added to
   * it.
   */
  private long timeoutMillis;

  public MaterialInfo(String adId, String placementId, String slotId, Material material) {
    this.adId = adId;
    this.placementId = placementId;
    this.slotId = slotId;
    this.material = material;
  }

  public Material getMaterial() {
    return material;
  }

  public boolean isCached() {
    return cached;
  }

  public void setCached(boolean cached) {
    this.cached = cached;
  }

  public long getTimeoutMillis() {
    return timeoutMillis;
  }

  public void setTimeoutMillis(long timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
  }

  public String getAdId() {
    return adId;
  }

  public String getPlacementId() {
    return placementId;
  }

  public String getSlotId() {
    return slotId;
  }
}
