/*
 * Holds app settings in static fields that load fills from a JSON string and the getters return.
 * Each getter returns null until a load call supplies its key. Loading again overwrites only the
 * keys present in the new string.
 */
package app.support;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

public abstract class AppConfig {
  private static String appCode;
  private static String appTitle;
  private static String chatUrls;
  private static String apkUrls;
  private static String startUrls;

  /**
   * Not set by load; any code may assign or read it.
   */
  public static Drawable icon;

  public static void load(String configString) {
    try {
      // Malformed JSON throws here, and the catch then leaves every field as it was.
      JSONObject config = new JSONObject(configString);
      // Key names are case-sensitive: "chatURLs" is read, "chatUrls" is not.
      if (config.has("appCode")) {
        appCode = config.getString("appCode");
      }
      if (config.has("appTitle")) {
        appTitle = config.getString("appTitle");
      }
      if (config.has("chatURLs")) {
        chatUrls = config.getString("chatURLs");
      }
      if (config.has("apkURLs")) {
        apkUrls = config.getString("apkURLs");
      }
      if (config.has("startURLs")) {
        startUrls = config.getString("startURLs");
      }
    } catch (Exception ignored) {
    }
  }

  public static String getAppCode() {
    return appCode;
  }

  public static String getAppTitle() {
    return appTitle;
  }

  public static String getChatUrls() {
    return chatUrls;
  }

  public static String getApkUrls() {
    return apkUrls;
  }

  public static String getStartUrls() {
    return startUrls;
  }
}
