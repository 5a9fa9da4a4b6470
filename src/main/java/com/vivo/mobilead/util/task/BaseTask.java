/*
 * Runnable base whose run method only delegates to the subclass's dispatchResult.
 */
package com.vivo.mobilead.util.task;

public abstract class BaseTask implements Runnable {

  @Override
  public void run() {
    dispatchResult();
  }

  public abstract void dispatchResult();
}
