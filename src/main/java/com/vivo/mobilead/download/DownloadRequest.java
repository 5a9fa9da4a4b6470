/*
 * Pairs a material URL with its target file. The default target comes from MaterialManager's
 * per-URL naming, so repeated requests for one URL write the same file.
 */
package com.vivo.mobilead.download;

import com.vivo.mobilead.manager.MaterialManager;

import java.io.File;

public class DownloadRequest {

  private final String url;
  /**保存到的文件**/
  private final File file;

  /**
   * @param file 为null时保存到素材缓存中此url对应的文件
   */
  public DownloadRequest(String url, File file) {
    this.url = url;
    this.file = file != null ? file : MaterialManager.getInstance().getCacheFile(url);
  }

  public String getUrl() {
    return url;
  }

  public File getFile() {
    return file;
  }
}
