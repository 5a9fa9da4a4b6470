/*
 * Immutable error report for an ad, holding a numeric code, a message and the ad, placement and
 * optional slot ids. Only the code and the message can be read from outside.
 */
package com.vivo.ad.model;

public class AdError {

  private final int code;
  private final String message;
  private final String adId;
  private final String placementId;
  private final String slotId;

  public AdError(int code, String message, String adId, String placementId) {
    this(code, message, adId, placementId, null);
  }

  public AdError(int code, String message, String adId, String placementId, String slotId) {
    this.code = code;
    this.message = message;
    this.adId = adId;
    this.placementId = placementId;
    this.slotId = slotId;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
