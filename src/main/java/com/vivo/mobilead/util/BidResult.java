/*
 * Outcome of one ad source's request. The success flag, error code and message are fixed at
 * construction. Token, price and preferredIds are set through chained setters that each return
 * this.
 */
package com.vivo.mobilead.util;

/**
 * 一个广告源的请求结果
 */
public class BidResult {

  private Integer adId;
  private boolean success;
  private int errorCode;
  private String message;
  /**竞价广告源的信息**/
  private String token;
  private int price;
  /**
   * Ids in order of preference. AdWinnerSelectorTest expects 30 to win from {40, 30, 20} when 40
   * is not a configured source, even though 20 has the better priority.
   */
  private int[] preferredIds;

  public BidResult(Integer adId, boolean success, int errorCode, String message) {
    this.adId = adId;
    this.success = success;
    this.errorCode = errorCode;
    this.message = message;
  }

  public Integer getAdId() {
    return adId;
  }

  public boolean isSuccess() {
    return success;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getMessage() {
    return message;
  }

  public String getToken() {
    return token;
  }

  public BidResult setToken(String token) {
    this.token = token;
    return this;
  }

  public int getPrice() {
    return price;
  }

  public BidResult setPrice(int price) {
    this.price = price;
    return this;
  }

  public int[] getPreferredIds() {
    return preferredIds;
  }

  public BidResult setPreferredIds(int[] preferredIds) {
    this.preferredIds = preferredIds;
    return this;
  }
}
