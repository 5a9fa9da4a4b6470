/*
 * Receives the result of one ad source's request.
 */
package com.vivo.mobilead.listener;

import com.vivo.mobilead.util.BidResult;

public interface BidResultListener {

  void onBidResult(BidResult bidResult);
}
