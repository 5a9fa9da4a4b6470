/*
 * Outcome callbacks of an ad selection: a result, a failure, and the winning source id.
 */
package com.vivo.mobilead.unified.base;

import com.vivo.mobilead.model.AdLoadResult;

public interface AdSelectionCallback {

  void onResult(AdLoadResult result);

  void onFailure(int code, String message);

  void onWinner(int adId);
}
