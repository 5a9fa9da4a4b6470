/*
 * Gathers bid results from several ad sources for one placement and session, and picks a winner
 * once enough have arrived. Each onBidResult call logs a per-ad description and response code into
 * a shared AdLoadResult and stores the result. The collector is submitted and run when every
 * expected answer is in, or when a successful answer comes from an ad whose recorded count is
 * zero. dispatchResult then picks the successful ad with the smallest count recorded through
 * recordResponse. The listener first gets the filled AdLoadResult, then onWinner or onFailure
 * posted to the UI executor; both entry points are synchronized, and the pending flag makes the
 * outcome happen once.
 */
package com.vivo.mobilead.unified.base;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.vivo.ad.model.AdCandidate;
import com.vivo.mobilead.listener.BidResultListener;
import com.vivo.mobilead.constant.AdStatusConstants;
import com.vivo.mobilead.model.AdLoadResult;
import com.vivo.mobilead.util.BidResult;
import com.vivo.mobilead.util.TaskExecutor;
import com.vivo.mobilead.util.UiExecutor;
import com.vivo.mobilead.util.task.BaseTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AdResponseCollector extends BaseTask implements BidResultListener {

  private AdSelectionCallback listener;
  private volatile boolean pending = true;
  private AtomicInteger pendingCount;
  private final SparseIntArray responseCounts = new SparseIntArray();
  private final SparseArray<String> descriptions = new SparseArray<>();
  private final ArrayList<BidResult> results = new ArrayList<>();

  private final AdLoadResult response;
  private String timeoutMessage = "聚合广告请求超时";
  private int errorCode = 402115;

  public AdResponseCollector(HashMap<Integer, AdCandidate> adMap, String sessionId,
      String placementId) {
    // Only the map's size is used: it sets how many answers to wait for.
    pendingCount = new AtomicInteger(adMap.size());
    response = new AdLoadResult(placementId, sessionId);
  }

  /**
   * Scans successful results in arrival order and keeps the lowest count, with ties going to the
   * earlier result. SparseIntArray.get yields 0 for an id never recorded, and a count of 0 ends
   * the scan at once. For example, counts {5:2, 7:1} with successes from 5 then 7 give 7. Returns
   * -1 when no result succeeded.
   */
  private int pickBestAdId() {
    int bestId = -1;
    int bestCount = Integer.MAX_VALUE;

    if (results.size() > 0) {
      for (BidResult result : results) {
        if (result.isSuccess()) {
          int id = result.getAdId();
          int count = responseCounts.get(id);
          if (count < bestCount) {
            bestId = id;
            bestCount = count;
          }

          if (count == 0) {
            return id;
          }
        }
      }
    }

    return bestId;
  }

  @Override
  public synchronized void dispatchResult() {
    // Cleared before any work, so a second call, from the submitted task or the direct run, does
    // nothing.
    if (pending) {
      pending = false;
      int bestId = -1;

      if (results.size() > 0) {
        bestId = pickBestAdId();
      }

      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < descriptions.size(); i++) {
        sb.append(",").append(descriptions.valueAt(i));
      }
      // Each entry is prefixed by a comma, so removing the first comma leaves a plain
      // comma-separated list, or an empty string when nothing arrived.
      response.descriptions = sb.toString().replaceFirst(",", "");

      if (bestId == -1) {
        if (listener != null) {

          // With no successful result the listener still receives the result with winnerId -1. The
          // failure then carries the code and message of the last failed response, or the defaults
          // if none failed.
          response.winnerId = -1;
          listener.onResult(response);

          UiExecutor.getInstance().post(new BaseTask() {

            @Override
            public void dispatchResult() {
              if (listener != null) {

                listener.onFailure(errorCode, timeoutMessage);
              }
            }
          });
        }

      } else {
        if (listener != null) {

          response.winnerId = bestId;

          response.winnerIdText = bestId + "";

          listener.onResult(response);

          final int winnerId = bestId;
          UiExecutor.getInstance().post(new BaseTask() {

            @Override
            public void dispatchResult() {
              if (listener != null) {

                listener.onWinner(winnerId);
              }
            }
          });
        }
      }

    }
  }

  /**
   * Replaces the counter outright, so answers already counted toward the old one no longer count.
   */
  public void setPendingCount(int count) {
    pendingCount = new AtomicInteger(count);
  }

  /**
   * A count of 0 also marks the ad as the selected one and lets its success finish collection
   * early in onBidResult.
   */
  public void recordResponse(int adId, int requestCount) {
    responseCounts.put(adId, requestCount);
    if (requestCount == 0) {
      response.selectedId = adId;
    }
  }

  @Override
  public synchronized void onBidResult(BidResult bidResult) {
    if (pending) {
      // Only the answer whose id equals the BID message type carries the token and price copied
      // into the response; an empty token leaves an earlier one in place.
      if (bidResult.getAdId().intValue() == AdStatusConstants.MessageType.BID.intValue()) {
        if (!TextUtils.isEmpty(bidResult.getToken())) {
          this.response.token = bidResult.getToken();
        }
        response.price = bidResult.getPrice();
      }

      String description;
      if (bidResult.isSuccess()) {
        description = bidResult.getAdId() + ":" + AdStatusConstants.StatusLabel.SUCCESS + ": ";
      } else {
        timeoutMessage = bidResult.getMessage();
        errorCode = bidResult.getErrorCode();
        description = bidResult.getAdId() + ":" + AdStatusConstants.StatusLabel.FAILURE + ":"
            + bidResult.getMessage();
      }

      // Codes of all answers, failed or not, are joined with colons in arrival order.
      if(TextUtils.isEmpty(response.responseCodes)){
        response.responseCodes = ""+bidResult.getErrorCode();
      }else {
        response.responseCodes = response.responseCodes + ":" + bidResult.getErrorCode();
      }

      descriptions.put(bidResult.getAdId(), description);
      results.add(bidResult);

      // && binds tighter than ||, so collection finishes when the counter reaches zero or when a
      // successful answer comes from an ad whose recorded count is 0. The counter is decremented
      // in both cases.
      if (pendingCount.decrementAndGet() == 0 || responseCounts.get(bidResult.getAdId()) == 0
          && bidResult.isSuccess()) {
        TaskExecutor.submit(this);

        run();
      }
    }
  }

  public void setListener(AdSelectionCallback listener) {
    this.listener = listener;
  }

}
