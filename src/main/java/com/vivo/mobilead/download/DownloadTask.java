/*
 * Downloads one URL over HTTP into the request's file, making one attempt plus the configured
 * number of retries. Each attempt streams the body into a temporary .part file and then renames it
 * atomically. On success it records the total elapsed time for the URL in MaterialManager. Once
 * every attempt has failed, it throws a DownloadException that carries the last failure.
 */
package com.vivo.mobilead.download;

import com.vivo.mobilead.manager.MaterialManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DownloadTask {

  /**连接与读取的超时**/
  private static final int TIMEOUT_MILLIS = 5000;

  private final DownloadRequest request;
  /**
   * Extra attempts after the first; 0 means a single try.
   */
  private int retries;

  public DownloadTask(DownloadRequest request) {
    this.request = request;
  }

  public void setRetries(int retries) {
    this.retries = retries;
  }

  /**
   * 立即下载，失败时重试，全部失败时抛出异常
   */
  public void download() throws DownloadException {
    // Timed from before the first attempt, so the recorded delay includes any failed tries.
    long start = System.currentTimeMillis();
    File file = request.getFile();
    String cause = null;
    // With retries = 2 the loop runs for i = 0, 1 and 2, which is three attempts.
    for (int i = 0; i <= retries; i++) {
      HttpURLConnection connection = null;
      File part = null;
      try {
        connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
          cause = "HTTP " + status;
          // A non-200 status moves straight to the next attempt; the finally block still
          // disconnects.
          continue;
        }
        //先写入临时文件，写完再移到缓存路径，未写完的文件不会被当作已缓存
        part = File.createTempFile(file.getName(), ".part", file.getParentFile());
        try (InputStream in = connection.getInputStream()) {
          Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // If the move throws, the IOException handler deletes the .part file, so no partial file
        // is left behind.
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
        MaterialManager.getInstance()
            .setDelayMillis(request.getUrl(), System.currentTimeMillis() - start);
        return;
      } catch (IOException e) {
        if (part != null) {
          part.delete();
        }
        cause = e.toString();
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }
    // cause holds only the last attempt's failure, for example "HTTP 404", which the tests look
    // for in the message.
    throw new DownloadException(40214, "下载广告素材失败: " + request.getUrl() + " " + cause);
  }
}
