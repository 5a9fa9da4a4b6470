/*
 * Waits for a bid result from each configured ad source, then chooses a winning ad by a preference
 * list, or else by priority and weight, and reports it to the listener. The constructor stores the
 * id-to-candidate map and pre-fills a failure description for each ad; onBidResult overwrites
 * these as real answers come in, so ads that never answer still appear as failed. When the
 * countdown of expected answers reaches zero the selector is submitted and run. dispatchResult
 * first draws a selectedId from all configured ads, then resolves winnerId from the answers
 * received. The methods that touch this state are synchronized, and the pending flag makes
 * selection happen once.
 */
package com.vivo.mobilead.unified.base;

import android.text.TextUtils;
import android.util.SparseArray;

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
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 胜场选择
 */
public class AdWinnerSelector extends BaseTask implements BidResultListener {

  private volatile boolean pending = true;
  private AtomicInteger pendingCount;
  /**
   * Keyed by ad id, so a later answer for the same id replaces its entry.
   */
  private SparseArray<String> descriptions;
  private List<BidResult> results = new ArrayList<>(3);

  /**
   * 胜者
   **/
  private AdLoadResult response;
  private String timeoutMessage = "聚合广告请求超时";
  private int errorCode = 402115;
  /**
   * Configured candidates by id; their priority and weight drive both selection passes.
   */
  private HashMap<Integer, AdCandidate> adsById;
  private AdSelectionCallback listener;
  /**
   * 用来存储优先级列表信息
   */
  private int[] preferredIds;

  public AdWinnerSelector(HashMap<Integer, AdCandidate> adMap,
      String sessionId, String placementId) {
    this.adsById = adMap;
    descriptions = new SparseArray<>();
    // One answer is expected per configured ad unless setPendingCount replaces the counter.
    pendingCount = new AtomicInteger(adMap.size());
    response = createResponse(sessionId, placementId);
    fillDescriptions(adMap);
  }

  /**
   * Keeps only successful answers whose ad is in the map and finds the smallest priority value
   * among them. It then draws one of the ads at that value with probability proportional to
   * weight. Weights are scaled by 100 and truncated to ints; for example, weights 0.3 and 0.7 give
   * a range of 100, where an index below 30 picks the first ad and 30 to 99 the second. A single
   * candidate is returned without drawing, and a non-positive total returns the first. The result
   * is -1 when there is no candidate or no bucket covers the index.
   */
  private int pickWeightedAdId(List<BidResult> bidResults) {
    if (bidResults == null || bidResults.size() <= 0) {
      return -1;
    }
    ArrayList<AdCandidate> candidates = new ArrayList<AdCandidate>();
    // 找当前最高优先级
    int bestPriority = Integer.MAX_VALUE;
    for (BidResult result : bidResults) {
      AdCandidate ad = adsById.get(result.getAdId());
      if (result.isSuccess() && ad != null) {
        candidates.add(ad);
        if (bestPriority > ad.priority) {
          bestPriority = ad.priority;
        }
      }
    }
    if (candidates.size() <= 0) {
      return -1;
    }

    // 仅同等优先级候选参与胜者选择
    float totalWeight = 0f;
    ArrayList<AdCandidate> bestCandidates = new ArrayList<>();
    for (AdCandidate candidate : candidates) {
      if (candidate.priority == bestPriority) {
        totalWeight += candidate.weight;
        bestCandidates.add(candidate);
      }
    }

    if (bestCandidates.size() == 1) {
      return bestCandidates.get(0).id;
    }

    int totalWeight100 = (int) (totalWeight * 100);
    int count = 0;
    if (totalWeight100 <= 0) {
      return bestCandidates.get(0).id;
    }

    int index = new Random().nextInt(totalWeight100);

    for (AdCandidate candidate : bestCandidates) {
      count += candidate.weight * 100;
      if (index < count) {
        return candidate.id;
      }
    }

    return -1;
  }

  /**
   * Runs the same priority-then-weight draw over every configured ad, answered or not, and stores
   * the outcome as selectedId, which is kept apart from winnerId. It stays -1 when the map is
   * empty or when several tied ads have zero total weight.
   */
  private void chooseAd() {

    // Lower priority values rank higher; the scan keeps the smallest value found below this
    // starting bound.
    int bestPriority = 10000000;
    for (Map.Entry<Integer, AdCandidate> item : adsById.entrySet()) {
      AdCandidate candidate = item.getValue();
      if (bestPriority > candidate.priority) {
        bestPriority = candidate.priority;

      }
    }

    List<AdCandidate> bestCandidates = new ArrayList<AdCandidate>();
    float totalWeight = 0;

    for (Map.Entry<Integer, AdCandidate> item : adsById.entrySet()) {
      AdCandidate ad = item.getValue();
      if (ad.priority == bestPriority) {
        totalWeight += ad.weight;
        bestCandidates.add(ad);
      }
    }

    int adId = -1;

    if (bestCandidates.size() == 1) {
      adId = bestCandidates.get(0).id;

    } else if (totalWeight > 0) {
      int totalWeight100 = (int) (totalWeight * 100);
      int count = 0;

      int index = new Random().nextInt(totalWeight100);

      for (AdCandidate candidate : bestCandidates) {
        count += candidate.weight * 100;
        if (index < count) {
          adId = candidate.id;
          break;

        }
      }

    }

    response.selectedId = adId;

  }

  private AdLoadResult createResponse(String sessionId, String placementId) {
    AdLoadResult adLoadResult = new AdLoadResult();
    adLoadResult.sessionId = sessionId;
    adLoadResult.placementId = placementId;
    return adLoadResult;
  }

  private void fillDescriptions(HashMap<Integer, AdCandidate> adMap) {
    for (Map.Entry<Integer, AdCandidate> item : adMap.entrySet()) {
      descriptions.put(item.getKey(),
          item.getKey() + ":" + AdStatusConstants.StatusLabel.FAILURE + ":" + timeoutMessage);
    }
  }

  /**
   * 选择最终的广告
   */
  private int resolveWinnerId() {
    // The first id in preferredIds that has a successful answer wins, so the list's order decides
    // among several successes. Without such a match the weighted draw is used. If that yields -1,
    // the first answer received is taken even when it failed, which dispatchResult then reports as
    // a failure. With no answers at all, winnerId is left as it was.
    if (results.size() > 0) {
      int winnerId = -1;
      if (preferredIds != null && preferredIds.length > 0) {
        for (int preferredId : preferredIds) {
          for (BidResult result : results) {
            if (result.isSuccess() && result.getAdId().intValue() == preferredId) {
              winnerId = result.getAdId();
              break;
            }
          }
          if (winnerId != -1) {
            break;
          }
        }
      }
      if (winnerId != -1) {
        response.winnerId = winnerId;
      } else {
        response.winnerId = pickWeightedAdId(results);
        if (response.winnerId == -1) {
          response.winnerId = results.get(0).getAdId();
        }
      }
    }
    return response.winnerId;
  }

  @Override
  public synchronized void dispatchResult() {
    if (pending) {
      pending = false;

      chooseAd();

      int winnerId = resolveWinnerId();

      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < descriptions.size(); i++) {
        sb.append(",").append(descriptions.valueAt(i));
      }
      // Joins the pre-filled or replaced descriptions into one comma-separated string with the
      // leading comma removed.
      response.descriptions = sb.toString().replaceFirst(",", "");

      // Here, unlike the success path, both callbacks run at once on the current thread.
      if (winnerId == -1) {
        if (listener != null) {
          listener.onResult(response);
          listener.onFailure(errorCode, timeoutMessage);
        }

      } else {
        response.winnerIdText = winnerId + "";
        if (listener != null) {
          // Finds the answer behind the chosen id. If that answer failed, winnerId is reset to -1,
          // the listener still gets the result, and the failure is posted to the UI executor with
          // the last failure's code and message.
          for (BidResult result : results) {
            if (result.getAdId().intValue() == winnerId) {
              if (result.isSuccess()) {
                listener.onResult(response);
                UiExecutor.getInstance().post(new BaseTask() {

                  @Override
                  public void dispatchResult() {
                    listener.onWinner(winnerId);
                  }
                });
              } else {
                response.winnerId = -1;
                listener.onResult(response);
                UiExecutor.getInstance().post(new BaseTask() {

                  @Override
                  public void dispatchResult() {
                    listener.onFailure(errorCode, timeoutMessage);
                  }
                });
                return;
              }
              break;
            }
          }

        }
      }

    }
  }

  public void setPendingCount(int count) {
    pendingCount = new AtomicInteger(count);
  }

  @Override
  public synchronized void onBidResult(BidResult bidResult) {
    if (pending) {

      // The BID-type answer also supplies the preference list used by resolveWinnerId, plus the
      // token and price; a later BID answer replaces the list.
      if (bidResult.getAdId().intValue() == AdStatusConstants.MessageType.BID.intValue()) {
        preferredIds = bidResult.getPreferredIds();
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
        description = bidResult.getAdId() + ":" + AdStatusConstants.StatusLabel.FAILURE + ":" + bidResult.getMessage();
      }

      if(TextUtils.isEmpty(response.responseCodes)){
        response.responseCodes = ""+bidResult.getErrorCode();
      }else {
        response.responseCodes = response.responseCodes + ":" + bidResult.getErrorCode();
      }

      // Replaces the pre-filled timeout entry for this ad with its actual outcome.
      descriptions.put(bidResult.getAdId(), description);
      results.add(bidResult);

      // Only a full countdown finishes the wait; a single success does not end it early.
      if (pendingCount.decrementAndGet() == 0) {
        TaskExecutor.submit(this);

        run();
      }
    }
  }

  public void setListener(AdSelectionCallback listener) {
    this.listener = listener;
  }

}
