/*
 * Mutable result of choosing among ad sources. winnerId and selectedId start at -1, which the
 * tests read as no winner.
 */
package com.vivo.mobilead.model;

/**
 * 广告源选择的结果
 */
public class AdLoadResult {

  public String placementId;
  public String sessionId;
  public String descriptions;
  public String winnerIdText;
  public String token;
  public String responseCodes;
  public int price;
  public int winnerId = -1;
  public int selectedId = -1;

  public AdLoadResult() {
  }

  public AdLoadResult(String placementId, String sessionId) {
    this.placementId = placementId;
    this.sessionId = sessionId;
  }
}
