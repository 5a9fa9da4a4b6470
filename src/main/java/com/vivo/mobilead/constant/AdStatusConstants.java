/*
 * Groups shared constants: the source id of the bidding source and two status label strings.
 */
package com.vivo.mobilead.constant;

public class AdStatusConstants {

  public static class MessageType {
    /**竞价广告源的id**/
    public static final Integer BID = 1;
  }

  public static class StatusLabel {
    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";
  }
}
