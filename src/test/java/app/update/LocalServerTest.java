/*
 * Runs LocalServer over real HTTP inside Robolectric. The tests cover extracting an asset into the
 * cache and serving it, including a range request. They also cover the OneDrive redirect and
 * migrator store routes, and the vd route, which fetches a URL from an origin server and then
 * answers from its disk cache. Each test calls start with the Robolectric application before
 * building URLs from getPath. The request and text helpers expose the raw HttpURLConnection, so
 * status codes and headers can be asserted.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.xway.app.StreamServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * The method and Range header are set before the body is written, because getOutputStream
   * connects and later header changes would then fail. Without a body the request is only sent
   * when the caller reads the response code or stream.
   */
  private static HttpURLConnection request(String method, String url, String range, byte[] body) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    // Redirects stay unfollowed so a 302 and its Location header can be asserted, rather than
    // whatever the target returns.
    conn.setInstanceFollowRedirects(false);
    conn.setRequestMethod(method);
    if (range != null) {
      conn.setRequestProperty("Range", range);
    }
    if (body != null) {
      conn.setDoOutput(true);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body);
      }
    }
    return conn;
  }

  /**
   * getInputStream throws for 4xx and 5xx responses, so this helper is only used on successful
   * answers.
   */
  private static String text(HttpURLConnection conn) throws IOException {
    try (InputStream in = conn.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void startServesTheExtractedPageAndRanges() throws Exception {
    assertTrue(LocalServer.start(app));
    LocalServer.configure();
    StreamServer server = LocalServer.getServer();
    // Before extraction the file status is 0 and nothing is cached. After extractAsset, the status
    // is 2 when asked with true but still 0 with false.
    assertEquals(0, LocalServer.getFileStatus("page.html", true));
    assertFalse(LocalServer.isCached("page.html"));

    LocalServer.extractAsset(app, "page.html");
    assertTrue(LocalServer.isCached("page.html"));
    assertEquals(2, LocalServer.getFileStatus("page.html", true));
    assertEquals(0, LocalServer.getFileStatus("page.html", false));
    String page = TestSupport.get(LocalServer.getPath() + "page.html");
    assertTrue(page.contains("<html>"));

    // With a chunk size of 4, "bytes=2-" is expected to give a 206 carrying only one chunk: bytes
    // 2 to 5, which is page.substring(2, 6).
    server.setChunkSize(4);
    HttpURLConnection range = request("GET", LocalServer.getPath() + "page.html", "bytes=2-", null);
    assertEquals(206, range.getResponseCode());
    assertEquals(page.substring(2, 6), text(range));
    assertEquals(404, request("GET", LocalServer.getPath() + "missing", null, null).getResponseCode());

    // A second start still returns true and keeps the same StreamServer instance.
    assertTrue(LocalServer.start(app));
    assertSame(server, LocalServer.getServer());
  }

  @Test
  public void handlersAnswerThroughHttp() throws Exception {
    LocalServer.start(app);
    LocalServer.configure();
    String path = LocalServer.getPath();

    // The shared link is URL-encoded so its '!' and '/' travel as a single url parameter value.
    HttpURLConnection redirect = request("GET",
        path + "OneDrive?url=" + URLEncoder.encode("https://1drv.ms/u/s!abc", "UTF-8"), null, null);
    assertEquals(302, redirect.getResponseCode());
    assertEquals("https://api.onedrive.com/v1.0/shares/u!aHR0cHM6Ly8xZHJ2Lm1zL3UvcyFhYmM/root/content",
        redirect.getHeaderField("Location"));

    // GET gives 404 until a POST stores a body, after which GET returns those exact bytes.
    assertEquals(404, request("GET", path + "migrator", null, null).getResponseCode());
    assertEquals(200, request("POST", path + "migrator", null, "saved state".getBytes()).getResponseCode());
    assertEquals("saved state", text(request("GET", path + "migrator", null, null)));
    // With the buffer limited to 4 bytes, the 8-byte body "too long" is expected to be refused
    // with 413.
    LocalServer.getServer().setMaxBufferSize(4);
    assertEquals(413, request("POST", path + "migrator", null, "too long".getBytes()).getResponseCode());
  }

  @Test
  public void httpUrlIsFetchedOnceThenServedFromCache() throws Exception {
    LocalServer.start(app);
    // A file under type folder 1 gives the origin's version.dat at least one row to serve.
    TestSupport.publish(folder.getRoot(), "1/data.txt", "origin bytes");
    HttpServer origin = UpdateServer.start(folder.getRoot(), 0);
    String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/version.dat";
    String fetched;
    try {
      fetched = TestSupport.get(LocalServer.getPath() + "vd?url=" + URLEncoder.encode(url, "UTF-8"));
      assertEquals(TestSupport.get(url), fetched);
    } finally {
      // The origin is stopped before the second fetch, so a matching answer there can only come
      // from the cache.
      origin.stop(0);
    }
    assertTrue(LocalServer.isCached("vd"));
    assertEquals(fetched, TestSupport.get(LocalServer.getPath() + "vd?url=" + URLEncoder.encode(url, "UTF-8")));
    // The cached copy is stored in the server's cache directory under the route name "vd".
    assertEquals(fetched, new String(Files.readAllBytes(new File(LocalServer.getServer().getCacheDir(), "vd").toPath()),
        StandardCharsets.UTF_8));
  }
}
