/*
 * Holds the settings of one ad request. Callers create an AdRequestBuilder with a placement id,
 * chain its setters, and call build, which copies every builder field into a new read-only
 * AdRequestConfig whose getters return them unchanged. Only the extras string is transformed: it
 * passes through TextEncoder.encode when the config is built.
 */
package com.vivo.mobilead.unified.base;

import com.vivo.mobilead.model.AdResponse;
import com.vivo.mobilead.util.TextEncoder;

public class AdRequestConfig {

  private String placementId;
  private AdResponse adData;
  private String extras;
  private int adType;
  private int repeat;
  private int ttl;
  private int width;
  private int position;
  private int priority;
  private int sortOrder;
  private String sessionId;

  /**
   * Private, so the builder is the only way to make a config. Extras are encoded here, once per
   * build, so getExtras returns the encoded form while the builder keeps the raw text.
   */
  private AdRequestConfig(AdRequestBuilder adRequestBuilder) {
    placementId = adRequestBuilder.placementId;
    adData = adRequestBuilder.adData;
    adType = adRequestBuilder.adType;
    repeat = adRequestBuilder.repeat;
    extras = TextEncoder.encode(adRequestBuilder.extras);
    width = adRequestBuilder.width;
    position = adRequestBuilder.position;
    sortOrder = adRequestBuilder.sortOrder;
    priority = adRequestBuilder.priority;
    ttl = adRequestBuilder.ttl;
    sessionId = adRequestBuilder.sessionId;
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getPlacementId() {
    return placementId;
  }

  public AdResponse getAdData() {
    return adData;
  }

  public String getExtras() {
    return extras;
  }

  public int getTtl() {
    return ttl;
  }

  public int getAdType() {
    return adType;
  }

  public int getRepeat() {
    return repeat;
  }

  public int getWidth() {
    return width;
  }

  public int getPosition() {
    return position;
  }

  public int getPriority() {
    return priority;
  }

  public int getSortOrder() {
    return sortOrder;
  }

  /**
   * Collects request settings through mutable chained setters. Each build call takes a snapshot of
   * the current state, so one builder can yield several configs that differ by the setter calls
   * made between builds.
   */
  public static class AdRequestBuilder {

    /**会话id**/
    private String sessionId;
    /**广告位id**/
    private String placementId;
    /**广告数据**/
    private AdResponse adData;
    /**广告位类型**/
    private int adType;
    /**
     * Defaults to 1 when setRepeat is never called.
     */
    private int repeat = 1;
    /**扩展信息**/
    private String extras;

    private int width;
    /**
     * Unset position stays 0, priority, sortOrder and ttl stay -1, and width and adType stay at
     * Java's int default of 0; the config passes these through unchanged.
     */
    private int position = 0;
    private int priority = -1;
    private int sortOrder = -1;
    private int ttl = -1;


    public AdRequestBuilder(String placementId) {
      this.placementId = placementId;
    }

    public AdRequestBuilder setAdType(int adType) {
      this.adType = adType;
      return this;
    }

    public AdRequestBuilder setSessionId(String sessionId) {
      this.sessionId = sessionId;
      return this;
    }

    public AdRequestConfig build() {
      return new AdRequestConfig(this);
    }

    public AdRequestBuilder setAdData(AdResponse adData) {
      this.adData = adData;
      return this;
    }

    public AdRequestBuilder setExtras(String extras) {
      this.extras = extras;
      return this;
    }

    public AdRequestBuilder setRepeat(int repeat) {
      this.repeat = repeat;
      return this;
    }

    public AdRequestBuilder setWidth(int width) {
      this.width = width;
      return this;
    }

    public AdRequestBuilder setPosition(int position) {
      this.position = position;
      return this;
    }

    public AdRequestBuilder setPriority(int priority) {
      this.priority = priority;
      return this;
    }

    public AdRequestBuilder setSortOrder(int sortOrder) {
      this.sortOrder = sortOrder;
      return this;
    }

    public AdRequestBuilder setTtl(int ttl) {
      this.ttl = ttl;
      return this;
    }
  }
}
