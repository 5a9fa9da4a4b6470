/*
 * Singleton that posts tasks to the Android main thread's queue; post returns before the task
 * runs.
 */
package com.vivo.mobilead.util;

import android.os.Handler;
import android.os.Looper;

public class UiExecutor {

  private static final UiExecutor INSTANCE = new UiExecutor();

  private final Handler handler = new Handler(Looper.getMainLooper());

  public static UiExecutor getInstance() {
    return INSTANCE;
  }

  public void post(Runnable task) {
    handler.post(task);
  }
}
