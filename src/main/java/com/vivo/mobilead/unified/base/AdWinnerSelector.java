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
  private SparseArray<String> descriptions;
  private List<BidResult> results = new ArrayList<>(3);

  /**
   * 胜者
   **/
  private AdLoadResult response;
  private String timeoutMessage = "聚合广告请求超时";
  private int errorCode = 402115;
  private HashMap<Integer, AdCandidate> adsById;
  private AdSelectionCallback listener;
  /**
   * 用来存储优先级列表信息
   */
  private int[] preferredIds;

  public AdWinnerSelector(HashMap<Integer, AdCandidate> adMap,
      String sessionId, String placementId) {
    super();
    this.adsById = adMap;
    descriptions = new SparseArray<>();
    pendingCount = new AtomicInteger(adMap.size());
    response = createResponse(sessionId, placementId);
    fillDescriptions(adMap);
  }

  private int pickWeightedAdId(List<BidResult> results1) {
    if (results1 == null || results1.size() <= 0) {
      return -1;
    }
    ArrayList<AdCandidate> candidates = new ArrayList<AdCandidate>();
    // 找当前最高优先级
    int best_pri = Integer.MAX_VALUE;
    for (BidResult result : results1) {
      AdCandidate ad = adsById.get(result.getAdId());
      if (result.isSuccess() && ad != null) {
        candidates.add(ad);
        if (best_pri > ad.priority) {
          best_pri = ad.priority;
        }
      }
    }
    if (candidates.size() <= 0) {
      return -1;
    }

    // 仅同等优先级候选参与胜者选择
    float totalWeight = 0f;
    ArrayList<AdCandidate> du_list = new ArrayList<>();
    for (AdCandidate candidate : candidates) {
      if (candidate.priority == best_pri) {
        totalWeight += candidate.weight;
        du_list.add(candidate);
      }
    }

    if (du_list.size() == 1) {
      return du_list.get(0).id;
    }

    int totalWeight100 = (int) (totalWeight * 100);
    int count = 0;
    if (totalWeight100 <= 0) {
      return du_list.get(0).id;
    }

    int index = new Random().nextInt(totalWeight100);

    for (AdCandidate candidate : du_list) {
      count += candidate.weight * 100;
      if (index < count) {
        return candidate.id;
      }
    }

    return -1;
  }

  private void chooseAd() {

    int best_pri = 10000000;
    for (Map.Entry<Integer, AdCandidate> item : adsById.entrySet()) {
      AdCandidate on = item.getValue();
      if (best_pri > on.priority) {
        best_pri = on.priority;

      }
    }

    List<AdCandidate> adl = new ArrayList<AdCandidate>();
    float tw = 0;

    for (Map.Entry<Integer, AdCandidate> en : adsById.entrySet()) {
      AdCandidate ad = en.getValue();
      if (ad.priority == best_pri) {
        tw += ad.weight;
        adl.add(ad);
      }
    }

    int ad_id = -1;

    if (adl.size() == 1) {
      ad_id = adl.get(0).id;

    } else if (tw > 0) {
      int val = (int) (tw * 100);
      int count = 0;

      int index = new Random().nextInt(val);

      for (AdCandidate candidate : adl) {
        count += candidate.weight * 100;
        if (index < count) {
          ad_id = candidate.id;
          break;

        }
      }

    }

    response.selectedId = ad_id;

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
    if (results.size() > 0) {
      int winnerId = -1;
      if (preferredIds != null && preferredIds.length > 0) {
        for (int val : preferredIds) {
          for (BidResult result : results) {
            if (result.isSuccess() && result.getAdId().intValue() == val) {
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

      int tempId = resolveWinnerId();

      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < descriptions.size(); i++) {
        sb.append(",").append(descriptions.valueAt(i));
      }
      response.descriptions = sb.toString().replaceFirst(",", "");

      if (tempId == -1) {
        if (listener != null) {
          listener.onResult(response);
          listener.onFailure(errorCode, timeoutMessage);
        }

      } else {
        response.winnerIdText = tempId + "";
        if (listener != null) {
          for (BidResult result : results) {
            if (result.getAdId().intValue() == tempId) {
              if (result.isSuccess()) {
                listener.onResult(response);
                final int winnerId = tempId;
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

      if (bidResult.getAdId().intValue() == AdStatusConstants.MessageType.BID.intValue()) {
        preferredIds = bidResult.getPreferredIds();
        if (!TextUtils.isEmpty(bidResult.getToken())) {
          this.response.token = bidResult.getToken();
        }
        response.price = bidResult.getPrice();
      }

      String desp;
      if (bidResult.isSuccess()) {
        desp = bidResult.getAdId() + ":" + AdStatusConstants.StatusLabel.SUCCESS + ": ";
      } else {
        timeoutMessage = bidResult.getMessage();
        errorCode = bidResult.getErrorCode();
        desp = bidResult.getAdId() + ":" + AdStatusConstants.StatusLabel.FAILURE + ":" + bidResult.getMessage();
      }

      if(TextUtils.isEmpty(response.responseCodes)){
        response.responseCodes = ""+bidResult.getErrorCode();
      }else {
        response.responseCodes = response.responseCodes + ":" + bidResult.getErrorCode();
      }

      descriptions.put(bidResult.getAdId(), desp);
      results.add(bidResult);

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
