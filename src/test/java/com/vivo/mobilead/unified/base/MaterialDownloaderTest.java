/*
 * Tests MaterialDownloader against a local HttpServer on a free port. The server answers .png
 * paths with 200 and the path itself as the body, and answers anything else with 404. Each test
 * builds URLs with a nanoTime prefix, so cache files from other runs cannot make a URL look
 * cached, and cleanUp deletes those files. The first request for a slow.png sends one byte and
 * then blocks on a semaphore. This lets a test observe a half-finished download or force a read
 * timeout and a retry.
 */
package com.vivo.mobilead.unified.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.vivo.ad.model.AdError;
import com.vivo.ad.model.Material;
import com.vivo.ad.model.MaterialInfo;
import com.vivo.mobilead.manager.MaterialManager;
import com.vivo.mobilead.unified.base.callback.MaterialCallback;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaterialDownloaderTest {

  private HttpServer server;
  /**
   * Counts every request the server handled, across all URLs.
   */
  private final AtomicInteger requests = new AtomicInteger();
  /**the first request for a slow.png sends one byte, then waits for release**/
  private final CountDownLatch firstByteSent = new CountDownLatch(1);
  /**
   * A permit unblocks the stalled slow.png response; cleanUp releases one so that a blocked
   * handler can finish.
   */
  private final Semaphore release = new Semaphore(0);
  private final List<String> urls = new ArrayList<>();
  private MaterialInfo success;
  private AdError error;

  private final MaterialCallback callback = new MaterialCallback() {
    @Override
    public void onSuccess(MaterialInfo materialInfo) {
      success = materialInfo;
    }

    @Override
    public void onError(AdError adError) {
      error = adError;
    }
  };

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      int request = requests.incrementAndGet();
      String path = exchange.getRequestURI().getPath();
      byte[] body = path.getBytes(StandardCharsets.UTF_8);
      int status = path.endsWith(".png") ? 200 : 404;
      // A length of -1 sends a 404 with no body.
      exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
      try (OutputStream out = exchange.getResponseBody()) {
        // request == 1 means only the first request of a test stalls, so a retry of the same URL
        // gets the full body.
        if (status == 200 && path.endsWith("slow.png") && request == 1) {
          out.write(body, 0, 1);
          out.flush();
          firstByteSent.countDown();
          release.acquireUninterruptibly();
          out.write(body, 1, body.length - 1);
        } else if (status == 200) {
          out.write(body);
        }
      }
    });
    // A thread pool lets the blocked handler wait without holding up other requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  @After
  public void cleanUp() {
    release.release();
    server.stop(0);
    for (String url : urls) {
      MaterialManager.getInstance().getCacheFile(url).delete();
    }
  }

  private String url(String name) {
    // nanoTime makes each URL, and so its cache file name, unique within this run.
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime() + name;
    urls.add(url);
    return url;
  }

  private MaterialInfo download(List<String> materialUrls) {
    MaterialInfo info = new MaterialInfo("ad1", "p1", "slot1", new Material(materialUrls));
    // A starting value of 100 lets the tests check what the downloader adds to it.
    info.setTimeoutMillis(100);
    // The tests read success or error right after run() returns, with setAsync(false).
    MaterialDownloader.create().setAdInfo(info).setCallback(callback).setAsync(false)
        .setTimeoutMillis(10000).run();
    return info;
  }

  @Test
  public void downloadsEveryMaterialIntoTheCache() throws Exception {
    String first = url("a.png");
    String second = url("b.png");

    MaterialInfo info = download(Arrays.asList(first, second));

    assertSame(info, success);
    MaterialManager manager = MaterialManager.getInstance();
    for (String url : urls) {
      // The server body is the URL path, so the expected bytes are the URL from its last '/' on,
      // for example "/123a.png".
      byte[] expected = url.substring(url.lastIndexOf('/')).getBytes(StandardCharsets.UTF_8);
      assertArrayEquals(expected, Files.readAllBytes(manager.getCacheFile(url).toPath()));
    }
    // Expected timeout is the starting 100 plus the recorded download time of each of the two
    // URLs.
    assertEquals(100 + manager.getDelayMillis(first) + manager.getDelayMillis(second),
        info.getTimeoutMillis());
    // The materials had to be fetched, so cached stays false.
    assertFalse(info.isCached());
  }

  @Test
  public void noMaterialGivesError40219() {
    download(new ArrayList<>());

    // An empty URL list gives 40219.
    assertEquals(40219, error.getCode());
  }

  @Test
  public void cachedMaterialsNeedNoRequest() throws Exception {
    String url = url("c.png");
    File file = MaterialManager.getInstance().getCacheFile(url);
    // Writing the cache file first makes the material count as cached.
    Files.write(file.toPath(), new byte[] {1});

    MaterialInfo info = download(Arrays.asList(url));

    assertSame(info, success);
    assertTrue(info.isCached());
    // No request reached the server.
    assertEquals(0, requests.get());
  }

  @Test
  public void missingMaterialGivesError40214() {
    String url = url("missing.txt");

    // d.png succeeds, but the .txt URL gets a 404; the failed URL must leave no cache file behind.
    download(Arrays.asList(url("d.png"), url));

    assertEquals(40214, error.getCode());
    assertTrue(error.getMessage(), error.getMessage().contains("HTTP 404"));
    assertFalse(MaterialManager.getInstance().getCacheFile(url).exists());
  }

  @Test
  public void urlsGivenWithoutAnAdAreDownloadedOrReported() {
    String url = url("e.png");

    // URLs are given without a MaterialInfo; success is checked through the cache file and a null
    // error.
    MaterialDownloader.create().setUrls(Arrays.asList(url)).setCallback(callback).setAsync(false)
        .setTimeoutMillis(10000).run();

    assertNull(error);
    assertTrue(MaterialManager.getInstance().getCacheFile(url).exists());

    MaterialDownloader.create().setUrls(Arrays.asList(url("missing.txt"))).setCallback(callback)
        .setAsync(false).setTimeoutMillis(10000).run();

    assertEquals(40214, error.getCode());
  }

  @Test
  public void materialStillDownloadingIsNotCached() throws Exception {
    String url = url("slow.png");
    // Downloads on another thread, because the server will hold this response open.
    Thread download = new Thread(() -> download(Arrays.asList(url)));
    download.start();
    // Waits until the server has written part of the body.
    assertTrue(firstByteSent.await(5, TimeUnit.SECONDS));
    // Gives the client time to start writing its .part file before the cache is checked.
    Thread.sleep(300);

    // The partial data is only in the .part file, so the URL still counts as uncached.
    assertEquals(Arrays.asList(url), MaterialManager.getInstance().filterUncached(Arrays.asList(url)));

    // Lets the server send the rest, so the download can complete.
    release.release();
    download.join();
    assertNotNull(success);
    assertArrayEquals(url.substring(url.lastIndexOf('/')).getBytes(StandardCharsets.UTF_8),
        Files.readAllBytes(MaterialManager.getInstance().getCacheFile(url).toPath()));
  }

  @Test
  public void stalledDownloadTimesOutAndIsRetried() {
    // Nothing releases the first response here, so it stays stalled; the test expects that attempt
    // to time out and a second request to succeed.
    MaterialInfo info = download(Arrays.asList(url("slow.png")));

    assertSame(info, success);
    assertEquals(2, requests.get());
  }
}
