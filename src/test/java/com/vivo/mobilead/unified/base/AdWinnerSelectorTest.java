/*
 * Tests AdWinnerSelector over small source maps. The best-priority successful source wins, and a
 * bidding source's preferred ids override priority. Weighted picks stay within the best priority,
 * and zero weights still give a winner. A timeout or an all-failed run reports a failure.
 * Callbacks are captured by RecordingCallback, whose deliver() must run before the tests read its
 * fields.
 */
package com.vivo.mobilead.unified.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vivo.ad.model.AdCandidate;
import com.vivo.mobilead.constant.AdStatusConstants;
import com.vivo.mobilead.util.BidResult;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdWinnerSelectorTest {

  private static final int BID = AdStatusConstants.MessageType.BID;

  private final RecordingCallback callback = new RecordingCallback();

  /**
   * Builds a map keyed by each candidate's id and wires in the shared recording callback, with
   * session s1 and placement p1.
   */
  private AdWinnerSelector selector(AdCandidate... candidates) {
    HashMap<Integer, AdCandidate> adMap = new HashMap<>();
    for (AdCandidate candidate : candidates) {
      adMap.put(candidate.id, candidate);
    }
    AdWinnerSelector selector = new AdWinnerSelector(adMap, "s1", "p1");
    selector.setListener(callback);
    return selector;
  }

  @Test
  public void bestPrioritySourceWinsOnTheMainThread() throws Exception {
    AdWinnerSelector selector = selector(new AdCandidate(BID, 2, 1f),
        new AdCandidate(20, 1, 1f), new AdCandidate(30, 3, 1f));

    // The bidding source's token and price are expected to be copied into the result, even though
    // source 20 wins.
    selector.onBidResult(new BidResult(BID, true, 0, null).setToken("t").setPrice(88));
    selector.onBidResult(new BidResult(20, true, 0, null));
    selector.onBidResult(new BidResult(30, false, 40218, "无广告"));
    // Nothing has reached the callback before deliver(), so the result is expected to arrive only
    // through the main thread.
    assertNull(callback.winner);
    RecordingCallback.deliver();

    assertEquals(Integer.valueOf(20), callback.winner);
    assertEquals(20, callback.result.winnerId);
    assertEquals("20", callback.result.winnerIdText);
    assertEquals(20, callback.result.selectedId);
    assertEquals("t", callback.result.token);
    assertEquals(88, callback.result.price);
    // Holds the codes for BID, 20 and 30, joined by ':'.
    assertEquals("0:0:40218", callback.result.responseCodes);
    assertTrue(callback.result.descriptions.contains("30:failure:无广告"));
    assertNull(callback.failureCode);
  }

  @Test
  public void biddingSourcePreferredIdsWin() throws Exception {
    AdWinnerSelector selector = selector(new AdCandidate(BID, 2, 1f),
        new AdCandidate(20, 1, 1f), new AdCandidate(30, 3, 1f));

    selector.onBidResult(new BidResult(20, true, 0, null));
    selector.onBidResult(new BidResult(30, true, 0, null));
    // The bidding result arrives last; 40 is not configured, so 30, the next listed id, is
    // expected to win.
    selector.onBidResult(new BidResult(BID, true, 0, null).setPreferredIds(new int[] {40, 30, 20}));
    RecordingCallback.deliver();

    assertEquals(Integer.valueOf(30), callback.winner);
  }

  @Test
  public void weightedPickIsAmongTheBestPriorityOnly() throws Exception {
    // Repeated ten times because the pick is random; source 40's weight of 100 must not matter,
    // because it sits at priority 2.
    for (int i = 0; i < 10; i++) {
      // Reset so that a winner left from the previous round cannot pass the check.
      callback.winner = null;
      AdWinnerSelector selector = selector(new AdCandidate(20, 1, 0.5f),
          new AdCandidate(30, 1, 0.5f), new AdCandidate(40, 2, 100f));
      selector.onBidResult(new BidResult(40, true, 0, null));
      selector.onBidResult(new BidResult(20, true, 0, null));
      selector.onBidResult(new BidResult(30, true, 0, null));
      RecordingCallback.deliver();

      assertTrue(callback.winner == 20 || callback.winner == 30);
    }
  }

  @Test
  public void zeroWeightsAtTheBestPriorityStillGiveAWinner() throws Exception {
    // Both weights are 0, so a weight-based pick alone cannot decide the winner.
    AdWinnerSelector selector = selector(new AdCandidate(20, 1, 0f), new AdCandidate(30, 1, 0f));

    selector.onBidResult(new BidResult(30, true, 0, null));
    selector.onBidResult(new BidResult(20, true, 0, null));
    RecordingCallback.deliver();

    // Source 30 answered first and is the expected winner.
    assertEquals(Integer.valueOf(30), callback.winner);
  }

  @Test
  public void timeoutWithNoResultFails() {
    AdWinnerSelector selector = selector(new AdCandidate(20, 1, 1f), new AdCandidate(30, 2, 1f));

    // Calling run() directly, with no results given, triggers the timeout path; the failure is
    // asserted without calling deliver().
    selector.run();

    assertEquals(Integer.valueOf(402115), callback.failureCode);
    assertEquals("聚合广告请求超时", callback.failureMessage);
    assertEquals(-1, callback.result.winnerId);
    // selectedId is 20, the priority-1 source, even though it reported nothing.
    assertEquals(20, callback.result.selectedId);
    // Each source that never answered is listed with the timeout message.
    assertEquals("20:failure:聚合广告请求超时,30:failure:聚合广告请求超时", callback.result.descriptions);
  }

  @Test
  public void failedWinnerGivesItsError() throws Exception {
    AdWinnerSelector selector = selector(new AdCandidate(20, 1, 1f), new AdCandidate(30, 2, 1f));

    // Both sources fail; the expected failure carries 30's code and message, not those of
    // priority-1 source 20.
    selector.onBidResult(new BidResult(20, false, 40217, "超时"));
    selector.onBidResult(new BidResult(30, false, 40218, "无广告"));
    RecordingCallback.deliver();

    assertEquals(Integer.valueOf(40218), callback.failureCode);
    assertEquals("无广告", callback.failureMessage);
    assertEquals(-1, callback.result.winnerId);
    // A failed selection sends no winner callback.
    assertNull(callback.winner);
  }
}
