/*
 * Launches MainActivity in Robolectric and pumps the main looper until the update's dialog
 * appears. One test serves files from UpdateServer on port 8866, then checks the title, the home
 * page that the WebView loaded from LocalServer, the downloaded file and the success message. The
 * other test runs with no server and expects the failure message. StartApp reuses awaitDialog.
 */
package com.stacks.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import app.update.LocalServer;
import app.update.TestSupport;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Runs the main looper until the update's dialog shows. */
  static AlertDialog awaitDialog() throws InterruptedException {
    // At most 600 passes of 50 ms, about 30 seconds. Each idle runs the posted main-thread work
    // that shows the dialog, and on timeout the method returns null.
    for (int i = 0; i < 600 && ShadowAlertDialog.getLatestDialog() == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  @Test
  public void startShowsHomePageAndAppliesTheUpdate() throws Exception {
    TestSupport.publish(folder.getRoot(), "1/data/a.txt", "alpha");
    // The port is fixed at 8866; unlike UpdateManagerTest, no AppConfig.load here points the app
    // at another port.
    HttpServer updateServer = UpdateServer.start(folder.getRoot(), 8866);
    try {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      AlertDialog dialog = awaitDialog();

      assertEquals("Stacks", activity.getTitle().toString());
      String url = shadowOf((WebView) shadowOf(activity).getContentView()).getLastLoadedUrl();
      assertEquals(LocalServer.getPath() + "home.html", url);
      assertTrue(TestSupport.get(url).contains("<h1>Stacks</h1>"));
      assertEquals("alpha", new String(Files.readAllBytes(new File(activity.getFilesDir(), "data/a.txt").toPath())));
      assertEquals("The update is complete.", shadowOf(dialog).getMessage().toString());
    } finally {
      // Stopping in finally frees port 8866 even when an assertion fails.
      updateServer.stop(0);
    }
  }

  @Test
  public void startWithoutUpdateServerShowsErrorDialog() throws Exception {
    Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals("The update failed.", shadowOf(awaitDialog()).getMessage().toString());
  }
}
