/*
 * Walks through an app's flow from start to finish under Robolectric. It builds a request config,
 * selects a winner among three configured sources, then downloads an ad's materials named by the
 * urls system property. Results are printed rather than asserted, so the run shows the order and
 * content of the callbacks.
 */
package com.vivo.mobilead.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vivo.ad.model.AdCandidate;
import com.vivo.ad.model.AdError;
import com.vivo.ad.model.Material;
import com.vivo.ad.model.MaterialInfo;
import com.vivo.mobilead.constant.AdStatusConstants;
import com.vivo.mobilead.model.AdLoadResult;
import com.vivo.mobilead.unified.base.AdRequestConfig;
import com.vivo.mobilead.unified.base.AdSelectionCallback;
import com.vivo.mobilead.unified.base.AdWinnerSelector;
import com.vivo.mobilead.unified.base.MaterialDownloader;
import com.vivo.mobilead.unified.base.callback.MaterialCallback;
import com.vivo.mobilead.util.BidResult;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What an app does: request, pick the winning source, fetch its materials (-Durls=…). */
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void run() throws Exception {
    AdRequestConfig config = new AdRequestConfig.AdRequestBuilder("placement-1")
        .setSessionId("session-1").setExtras("city=北京").setTtl(30).build();
    System.out.println("request: placement=" + config.getPlacementId()
        + " session=" + config.getSessionId() + " extras=" + config.getExtras());

    // The bidding source has priority 2, while sources 20 and 30 share priority 1 with equal
    // weights of 0.5.
    HashMap<Integer, AdCandidate> sources = new HashMap<>();
    sources.put(AdStatusConstants.MessageType.BID, new AdCandidate(AdStatusConstants.MessageType.BID, 2, 1f));
    sources.put(20, new AdCandidate(20, 1, 0.5f));
    sources.put(30, new AdCandidate(30, 1, 0.5f));
    AdWinnerSelector selector = new AdWinnerSelector(sources, config.getSessionId(), config.getPlacementId());
    selector.setListener(new AdSelectionCallback() {
      @Override
      public void onResult(AdLoadResult result) {
        System.out.println("onResult: winner=" + result.winnerId + " " + result.descriptions);
      }

      @Override
      public void onFailure(int code, String message) {
        System.out.println("onFailure: " + code + " " + message);
      }

      @Override
      public void onWinner(int adId) {
        System.out.println("onWinner: " + adId);
      }
    });
    // Feeds in one result per configured source: the bidding source succeeds with a price of 120,
    // source 20 succeeds, and source 30 fails with 40218.
    selector.onBidResult(new BidResult(AdStatusConstants.MessageType.BID, true, 0, null).setPrice(120));
    selector.onBidResult(new BidResult(20, true, 0, null));
    selector.onBidResult(new BidResult(30, false, 40218, "no ad"));
    Thread.sleep(500); // the result may be sent from the background thread
    // idle() runs the callbacks that were posted to the main looper, so the selection output is
    // printed at this point.
    shadowOf(Looper.getMainLooper()).idle();

    // The empty check matters because "".split(",") gives one empty string; without the check, the
    // list would hold a single blank URL instead of none.
    String urls = System.getProperty("urls", "");
    MaterialInfo ad = new MaterialInfo("ad-1", config.getPlacementId(), "slot-1",
        new Material(Arrays.asList(urls.isEmpty() ? new String[0] : urls.split(","))));
    // With no urls property the list is empty, and MaterialDownloaderTest expects error 40219 in
    // that case.
    MaterialDownloader.create().setAdInfo(ad).setTimeoutMillis(10000).setCallback(new MaterialCallback() {
      @Override
      public void onSuccess(MaterialInfo materialInfo) {
        System.out.println("onSuccess: cached=" + materialInfo.isCached()
            + " timeoutMillis=" + materialInfo.getTimeoutMillis());
      }

      @Override
      public void onError(AdError adError) {
        System.out.println("onError: " + adError.getCode() + " " + adError.getMessage());
      }
    }).run();
    // Runs anything posted to the main looper, so callbacks queued there are printed before the
    // test ends.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
