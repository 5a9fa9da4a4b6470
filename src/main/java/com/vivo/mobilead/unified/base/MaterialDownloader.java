/*
 * Makes sure the media files of an ad are on the device before reporting success. dispatchResult
 * takes the explicit URL list or, if none is set, the URLs in the ad's material, and drops those
 * MaterialManager already has. It downloads the rest in parallel and blocks the calling thread on
 * a latch for at most the configured timeout. Successful downloads are counted and the last
 * download error is kept; success is reported only when every uncached URL has finished. Each
 * outcome goes to the callback, either posted to the UI executor or run inline as chosen by
 * setAsync, and the chained setters configure the task before it runs.
 */
package com.vivo.mobilead.unified.base;

import com.vivo.ad.model.AdError;
import com.vivo.ad.model.MaterialInfo;
import com.vivo.mobilead.manager.MaterialManager;
import com.vivo.mobilead.download.DownloadException;
import com.vivo.mobilead.download.DownloadRequest;
import com.vivo.mobilead.download.DownloadTask;
import com.vivo.mobilead.util.TaskExecutor;
import com.vivo.mobilead.util.UiExecutor;
import com.vivo.mobilead.util.task.BaseTask;
import com.vivo.mobilead.unified.base.callback.MaterialCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MaterialDownloader extends BaseTask {

  /**
   * Left at 0, the latch await returns at once, so any download still running counts as a timeout.
   */
  private long timeoutMillis;//等待广告素材下载超时时间

  /**
   * Written by download threads and by the waiting thread; whichever writes last sets the error
   * that is reported.
   */
  private volatile DownloadException error;

  private MaterialInfo adInfo;

  private CountDownLatch latch;

  private MaterialCallback callback;

  /**
   * Compared with the number of uncached URLs after the wait, to decide between success and error.
   */
  private volatile int successCount = 0;

  private List<String> urls;

  /**
   * True posts callbacks to the UI executor; false runs them on the thread running this task.
   */
  private boolean asyncCallback = true;

  public static MaterialDownloader create() {
    return new MaterialDownloader();
  }

  public MaterialDownloader setTimeoutMillis(long timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
    return this;
  }

  public MaterialDownloader setAdInfo(MaterialInfo adInfo) {
    this.adInfo = adInfo;
    return this;
  }

  public MaterialDownloader setCallback(MaterialCallback callback) {
    this.callback = callback;
    return this;
  }

  public MaterialDownloader setUrls(List<String> urls) {
    this.urls = urls;
    return this;
  }

  public MaterialDownloader setAsync(boolean asyncCallback) {
    this.asyncCallback = asyncCallback;
    return this;
  }

  @Override
  public void dispatchResult() {
    List<String> allUrls = new ArrayList<>();
    // An explicit non-empty list takes precedence; the material's URLs are used only when no list
    // was set.
    if (urls != null && !urls.isEmpty()) {
      allUrls.addAll(urls);
    } else {
      if (adInfo != null && adInfo.getMaterial() != null
          && adInfo.getMaterial().getUrls() != null && adInfo.getMaterial().getUrls().size() > 0) {
        allUrls.addAll(adInfo.getMaterial().getUrls());
      }
    }
    // Having no URL at all is reported as an error rather than a success.
    if (allUrls.isEmpty()) {
      if (callback != null) {
        BaseTask baseTask = new BaseTask() {
          @Override
          public void dispatchResult() {
            callback.onError(new AdError(40219, "没有广告素材，建议重试", null, null));
          }
        };
        if (asyncCallback) {
          UiExecutor.getInstance().post(baseTask);
        } else {
          baseTask.run();
        }
      }
      return;
    }

    //过滤掉已缓存的url
    List<String> uncachedUrls = MaterialManager.getInstance().filterUncached(allUrls);

    // When every URL is already cached, the ad is marked cached and success is reported without
    // any download.
    if (uncachedUrls == null || uncachedUrls.size() == 0) {
      if (adInfo != null) {
        adInfo.setCached(true);
      }
      if (callback != null) {
        BaseTask baseTask = new BaseTask() {
          @Override
          public void dispatchResult() {
            callback.onSuccess(adInfo);
          }
        };
        if (asyncCallback) {
          UiExecutor.getInstance().post(baseTask);
        } else {
          baseTask.run();
        }
      }
      return;
    }
    // One count per uncached URL; each download decrements it in finally, whether it succeeded or
    // threw.
    latch = new CountDownLatch(uncachedUrls.size());
    for (String url : uncachedUrls) {
      TaskExecutor.submitAsync(new BaseTask() {
        @Override
        public void dispatchResult() {
          DownloadRequest downloadRequest = new DownloadRequest(url, null);
          DownloadTask downloadTask = new DownloadTask(downloadRequest);
          try {
            downloadTask.setRetries(1);
            downloadTask.download();
            // Locked because several download threads add to the ad's timeout and to successCount
            // at the same time.
            synchronized (MaterialDownloader.this) {
              if (adInfo != null) {
                //广告等待超时时间为所累计的多个url的消耗时间之和
                adInfo.setTimeoutMillis(
                    adInfo.getTimeoutMillis() + MaterialManager.getInstance().getDelayMillis(url));
              }
              successCount++;
            }
          } catch (DownloadException e) {
            error = e;
          } finally {
            latch.countDown();
          }
        }
      });

    }

    try {
      // await returns false when time runs out before all downloads finish. That case and an
      // interruption both record a timeout error.
      if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
        error = new DownloadException(402110,
            "素材加载超时");
      }
    } catch (InterruptedException e) {
      error = new DownloadException(402110,
          "素材加载超时");
    } finally {
      // Success needs every uncached URL downloaded; the count is reset so a later run starts
      // counting from zero.
      if (successCount == uncachedUrls.size()) {
        successCount = 0;
        if (callback != null) {
          BaseTask baseTask = new BaseTask() {
            @Override
            public void dispatchResult() {
              callback.onSuccess(adInfo);
            }
          };
          if (asyncCallback) {
            UiExecutor.getInstance().post(baseTask);
          } else {
            baseTask.run();
          }
        }

      } else {
        if (callback != null) {
          // Uses the recorded error's code and message, or a default download-failure code and
          // message when none was recorded, plus the ad's ids when an ad is set.
          final AdError adError = new AdError(
              error != null ? error.getCode() : 40214,
              error != null ? error.getErrorMessage() : "下载广告素材失败，请检查网络是否良好，是否具有文件存储权限",
              adInfo != null ? adInfo.getAdId() : null, adInfo != null ? adInfo.getPlacementId() : null,
              adInfo != null ? adInfo.getSlotId() : null);
          BaseTask baseTask = new BaseTask() {
            @Override
            public void dispatchResult() {
              callback.onError(adError);
            }
          };
          if (asyncCallback) {
            UiExecutor.getInstance().post(baseTask);
          } else {
            baseTask.run();
          }
        }

      }
    }

  }
}
