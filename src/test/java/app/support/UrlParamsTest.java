/*
 * Checks that UrlParams.parseQuery collects repeated keys into value lists in query order, gives a
 * null value both for a bare key and for one with an empty value after '=', percent-decodes
 * values, and keeps keys in first-seen order.
 */
package app.support;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class UrlParamsTest {
  @Test
  public void repeatedKeysKeyWithoutValueAndDecoding() throws Exception {
    Map query = UrlParams.parseQuery(new URL("http://h/p?a=1&flag&a=2&url=http%3A%2F%2Fx%2Fy%3Fz%3D1&e="));
    assertEquals(Arrays.asList("1", "2"), query.get("a"));
    assertEquals(Arrays.asList((String) null), query.get("flag"));
    assertEquals(Arrays.asList("http://x/y?z=1"), query.get("url"));
    assertEquals(Arrays.asList((String) null), query.get("e"));
    assertEquals(Arrays.asList("a", "flag", "url", "e"), Arrays.asList(query.keySet().toArray()));
  }
}
