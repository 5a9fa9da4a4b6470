/*
 * Tests AdResponseCollector over three equal sources, 20, 30 and 40, all with priority 1 and
 * weight 1. Every test first records 3 for source 20 and then records counts for the others. The
 * expectations are that the source with the lowest recorded count wins. A source recorded with 0
 * can win before every source has answered.
 */
package com.vivo.mobilead.unified.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vivo.ad.model.AdCandidate;
import com.vivo.mobilead.util.BidResult;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdResponseCollectorTest {

  private final RecordingCallback callback = new RecordingCallback();

  private AdResponseCollector collector() {
    HashMap<Integer, AdCandidate> adMap = new HashMap<>();
    for (int id : new int[] {20, 30, 40}) {
      adMap.put(id, new AdCandidate(id, 1, 1f));
    }
    AdResponseCollector collector = new AdResponseCollector(adMap, "s1", "p1");
    collector.setListener(callback);
    collector.recordResponse(20, 3);
    return collector;
  }

  @Test
  public void sourceWithFewestRequestsWins() throws Exception {
    AdResponseCollector collector = collector();
    collector.recordResponse(30, 1);
    collector.recordResponse(40, 2);

    collector.onBidResult(new BidResult(20, true, 0, null));
    collector.onBidResult(new BidResult(30, true, 0, null));
    // Source 40 has not answered yet, so no result is expected at this point.
    assertNull(callback.result);
    collector.onBidResult(new BidResult(40, true, 0, null));
    // deliver waits for the background queue to drain and then runs the main-thread posts, so the
    // callback fields are filled after it returns.
    RecordingCallback.deliver();

    // The counts are 20→3, 30→1 and 40→2, so 30 has the fewest.
    assertEquals(Integer.valueOf(30), callback.winner);
    assertEquals(30, callback.result.winnerId);
    assertEquals("s1", callback.result.sessionId);
  }

  @Test
  public void sourceWithNoRecordedRequestsAnswersEarly() throws Exception {
    AdResponseCollector collector = collector();
    collector.recordResponse(30, 0);
    collector.recordResponse(40, 1);

    collector.onBidResult(new BidResult(20, true, 0, null));
    // Source 40 never answers, yet 30, recorded with 0, is expected to be chosen already.
    collector.onBidResult(new BidResult(30, true, 0, null));
    RecordingCallback.deliver();

    assertEquals(Integer.valueOf(30), callback.winner);
    assertEquals(30, callback.result.selectedId);
  }
}
