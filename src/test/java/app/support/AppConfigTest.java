/*
 * Checks that AppConfig.load merges its input: a later object overrides only the keys it contains,
 * and malformed JSON leaves every earlier value in place.
 */
package app.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
  @Test
  public void laterLoadKeepsKeysItLacksAndMalformedJsonChangesNothing() {
    AppConfig.load("{\"appCode\":\"c1\",\"appTitle\":\"One\",\"chatURLs\":\"chat\",\"apkURLs\":\"apk\","
        + "\"startURLs\":\"start\"}");
    AppConfig.load("{\"appTitle\":\"Two\"}");
    AppConfig.load("{not json");
    assertEquals("c1", AppConfig.getAppCode());
    assertEquals("Two", AppConfig.getAppTitle());
    assertEquals("chat", AppConfig.getChatUrls());
    assertEquals("apk", AppConfig.getApkUrls());
    assertEquals("start", AppConfig.getStartUrls());
  }
}
