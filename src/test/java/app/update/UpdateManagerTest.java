/*
 * Drives UpdateManager.prepareUpdate against an UpdateServer started on a free port for each test,
 * whose address AppConfig.load puts first in apkURLs. Each test publishes files under type
 * folders, then calls Bumper.fetchVersion before prepareUpdate; the one test that skips
 * fetchVersion expects -25. The other tests check a full update (4, then 5 on a second run),
 * missing external storage (-26), and no network (7, with updatePending still set). They also
 * cover a file that changes after its figure is fetched, and BumperCallback saving or not saving a
 * picture.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;

import app.support.AppConfig;
import app.support.BumperCallback;

import com.stacks.app.DownloadService;
import com.sun.net.httpserver.HttpServer;
import com.xway.app.Bumper;
import com.xway.app.Catalog;
import com.xway.app.Downloader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Returns true for every entry, so every published file is downloaded.
   */
  private final Downloader.Listener listener = (entry, oldDigest) -> true;
  private HttpServer updateServer;

  @Before
  public void startStandIn() throws Exception {
    // Port 0 takes a free port, and each test's TemporaryFolder gives it its own published files.
    updateServer = UpdateServer.start(folder.getRoot(), 0);
    // apkURLs holds "|"-separated addresses, and this server's address is the first of them.
    AppConfig.load("{\"apkURLs\":\"http://127.0.0.1:" + updateServer.getAddress().getPort() + "|http://unused/\"}");
  }

  @After
  public void stopStandIn() {
    updateServer.stop(0);
  }

  @Test
  public void updateBringsFilesToTheirPlacesThenIsUpToDate() throws Exception {
    // Files under type 1 are expected in getFilesDir and those under type 9 in
    // getExternalFilesDir, as the asserts below check.
    TestSupport.publish(folder.getRoot(), "1/data/a.txt", "alpha");
    TestSupport.publish(folder.getRoot(), "9/media/b.bin", "bravo!!");
    Bumper.fetchVersion(app);

    // The service is built first so that, after prepareUpdate, it can be checked to have stopped
    // itself.
    DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
    UpdateManager manager = new UpdateManager();
    assertEquals(4, manager.prepareUpdate(app, listener));
    assertTrue(shadowOf(service).isStoppedBySelf());
    // 12 bytes is "alpha" (5) plus "bravo!!" (7).
    assertEquals(12, manager.getTotalSize());
    assertEquals("alpha", new String(Files.readAllBytes(new File(app.getFilesDir(), "data/a.txt").toPath())));
    assertEquals("bravo!!",
        new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "media/b.bin").toPath())));

    // Re-running on a fresh manager with nothing changed on the server gives 5 instead of 4.
    assertEquals(5, new UpdateManager().prepareUpdate(app, listener));
  }

  @Test
  public void missingVersionDataGivesMinus25() {
    assertEquals(-25, new UpdateManager().prepareUpdate(app, listener));
  }

  @Test
  public void unavailableExternalStorageGivesMinus26() throws Exception {
    TestSupport.publish(folder.getRoot(), "1/data/a.txt", "alpha");
    Bumper.fetchVersion(app);
    // getExternalFilesDir returns null, as Android does when shared storage is unavailable.
    Context unmounted = new ContextWrapper(app) {
      @Override
      public File getExternalFilesDir(String type) {
        return null;
      }
    };
    assertEquals(-26, new UpdateManager().prepareUpdate(unmounted, listener));
  }

  @Test
  public void noNetworkGives7AndStillMarksPendingArchive() throws Exception {
    TestSupport.publish(folder.getRoot(), "2/app.apk", "new archive");
    Bumper.fetchVersion(app);
    // A null active network makes the device look offline to ConnectivityManager.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

    assertEquals(7, new UpdateManager().prepareUpdate(app, listener));
    assertTrue(app.getSharedPreferences("update", Context.MODE_PRIVATE).getBoolean("updatePending", false));
  }

  @Test
  public void fileChangedAfterItsFigureIsDamagedThenFetchedAgain() throws Exception {
    TestSupport.publish(folder.getRoot(), "1/data/a.txt", "alpha");
    Bumper.fetchVersion(app);
    List<Integer> statuses = new ArrayList<>();
    // Republishing inside shouldDownload makes the served bytes differ from the size and hash
    // already fetched. One -13 status is expected, yet the result is still 4 and the file ends up
    // with the new content.
    Downloader.Listener changing = new Downloader.Listener() {
      @Override
      public boolean shouldDownload(Catalog.Entry entry, String oldDigest) {
        // The bytes served next no longer match the size and hash that the figure gave.
        try {
          TestSupport.publish(folder.getRoot(), "1/data/a.txt", "alpha, changed");
        } catch (IOException e) {
          // shouldDownload cannot throw a checked IOException, so it is wrapped.
          throw new UncheckedIOException(e);
        }
        return true;
      }

      @Override
      public void onEntryStatus(Catalog.Entry entry, int index, int status) {
        statuses.add(status);
      }
    };
    assertEquals(4, new UpdateManager().prepareUpdate(app, changing));
    assertEquals(Arrays.asList(-13), statuses);
    assertEquals("alpha, changed",
        new String(Files.readAllBytes(new File(app.getFilesDir(), "data/a.txt").toPath())));
  }

  @Test
  public void grantedPermissionSavesPictureDeniedSavesNothing() {
    Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    // A non-empty denied list with grantedAll false writes nothing. An empty list with true writes
    // "<name>.png" into the public Pictures directory, where the name is the third constructor
    // argument.
    new BumperCallback(app, bitmap, "denied").a(Collections.singletonList("storage"), false);
    assertFalse(new File(pictures, "denied.png").exists());

    new BumperCallback(app, bitmap, "shot").a(Collections.emptyList(), true);
    assertTrue(new File(pictures, "shot.png").length() > 0);
  }
}
