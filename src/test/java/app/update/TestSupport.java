package app.update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Test helpers: publish a file for the update-server stand-in, and fetch a URL as text. */
public final class TestSupport {
  private TestSupport() {
  }

  public static File publish(File folder, String typeAndPath, String content) throws IOException {
    File file = new File(folder, typeAndPath);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /**
   * Decodes the whole body as UTF-8.
   */
  public static String get(String url) throws IOException {
    try (InputStream in = new URL(url).openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
