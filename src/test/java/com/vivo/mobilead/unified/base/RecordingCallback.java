package com.vivo.mobilead.unified.base;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vivo.mobilead.model.AdLoadResult;
import com.vivo.mobilead.util.TaskExecutor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Records what an ad selection hands back. */
class RecordingCallback implements AdSelectionCallback {

  AdLoadResult result;
  Integer winner;
  Integer failureCode;
  String failureMessage;

  /** Waits for a result sent from the background thread, then runs what was posted to the main thread. */
  static void deliver() throws InterruptedException {
    CountDownLatch drained = new CountDownLatch(1);
    // Runs only after the work already queued on the serial executor.
    TaskExecutor.submit(drained::countDown);
    // Waits at most 5 s; the result of await is not checked.
    drained.await(5, TimeUnit.SECONDS);
    // Then runs the callbacks that work posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Override
  public void onResult(AdLoadResult result) {
    this.result = result;
  }

  @Override
  public void onFailure(int code, String message) {
    failureCode = code;
    failureMessage = message;
  }

  @Override
  public void onWinner(int adId) {
    winner = adId;
  }
}
