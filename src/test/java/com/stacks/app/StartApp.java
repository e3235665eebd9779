/*
 * Asserts nothing. It takes the service intent the activity started and runs DownloadService with
 * it by hand. Then it waits through MainActivityTest.awaitDialog and prints the title, WebView
 * URL, page text, dialog message and every regular file, with its size, under the internal and
 * external files directories.
 */
package com.stacks.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import app.update.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Launches the app in Robolectric as Android would (the README's start command; surefire's default
 * test names leave it out), waits for the update and prints what the user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Intent service = shadowOf(activity).getNextStartedService();
    // The service is created and given one start command, with flags 0 and start id 1.
    Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
    AlertDialog dialog = MainActivityTest.awaitDialog();

    String url = shadowOf((WebView) shadowOf(activity).getContentView()).getLastLoadedUrl();
    System.out.println("Title: " + activity.getTitle());
    System.out.println("WebView URL: " + url);
    System.out.println("Page: " + TestSupport.get(url));
    // The dialog is null when awaitDialog timed out, so "(none)" is printed.
    System.out.println("Dialog: " + (dialog == null ? "(none)" : shadowOf(dialog).getMessage()));
    for (File dir : new File[] {activity.getFilesDir(), activity.getExternalFilesDir(null)}) {
      // Files.walk holds directory handles open, so the stream is closed by try-with-resources.
      try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
        files.filter(Files::isRegularFile).forEach(f -> System.out.println("File: " + f + " (" + f.toFile().length() + " bytes)"));
      }
    }
  }
}
