/*
 * Two static executors. submit runs tasks one at a time, in submission order, on a single
 * background thread. submitAsync runs tasks on a cached pool.
 */
package com.vivo.mobilead.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {

  private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();
  /**按需增加线程，任务不会排在提交它的任务之后**/
  private static final ExecutorService POOL = Executors.newCachedThreadPool();

  public static void submit(Runnable task) {
    SERIAL.execute(task);
  }

  public static void submitAsync(Runnable task) {
    POOL.execute(task);
  }
}
