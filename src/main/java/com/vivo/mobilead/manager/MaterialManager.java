/*
 * Process-wide singleton that maps each material URL to a file in a cache directory and remembers
 * how long each URL took to download. The file name is a name-based UUID of the URL's UTF-8 bytes,
 * so the same URL always maps to the same file. The existence of that file is what counts as
 * cached. Download times are stored in a concurrent map, because downloads can record them from
 * several threads.
 */
package com.vivo.mobilead.manager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 素材缓存，位于java.io.tmpdir下（Android上为应用的缓存目录）
 */
public class MaterialManager {

  private static final MaterialManager INSTANCE = new MaterialManager();

  private final File cacheDir = new File(System.getProperty("java.io.tmpdir"), "vivo_material");
  /**url对应的下载耗时**/
  private final Map<String, Long> delayMillis = new ConcurrentHashMap<>();

  public static MaterialManager getInstance() {
    return INSTANCE;
  }

  public File getCacheFile(String url) {
    // Creates the directory on each lookup, so the parent of the returned path exists before
    // anyone writes to it.
    cacheDir.mkdirs();
    return new File(cacheDir, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
  }

  /**
   * 过滤掉已缓存的url
   */
  public List<String> filterUncached(List<String> urls) {
    List<String> uncached = new ArrayList<>();
    for (String url : urls) {
      // Only the final file counts, so a download still writing its .part file leaves the URL
      // uncached.
      if (!getCacheFile(url).exists()) {
        uncached.add(url);
      }
    }
    return uncached;
  }

  public void setDelayMillis(String url, long millis) {
    delayMillis.put(url, millis);
  }

  public long getDelayMillis(String url) {
    Long millis = delayMillis.get(url);
    // A URL that was never downloaded reports 0.
    return millis != null ? millis : 0;
  }
}
