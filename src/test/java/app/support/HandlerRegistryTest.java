/*
 * Checks that HandlerRegistry finds nothing for an unknown scheme, adds a handler once and refuses
 * the same handler again, and still returns its default handler for an https URL that the added
 * handler would also accept.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.xway.app.DefaultRequestHandler;
import com.xway.app.RequestHandler;
import com.xway.app.StreamServer;

import fi.iki.elonen.NanoHTTPD;

import org.junit.Test;

public class HandlerRegistryTest {
  @Test
  public void defaultHandlerIsAskedFirstAndDuplicatesAreRefused() {
    RequestHandler anyScheme = new RequestHandler() {
      @Override
      public boolean canHandle(String value) {
        return value.contains("://");
      }

      @Override
      public NanoHTTPD.Response handle(StreamServer server, NanoHTTPD.IHTTPSession session, String name, String url) {
        return null;
      }
    };
    assertNull(HandlerRegistry.findHandler("ftp://host/file"));
    // register returns 1 when it adds the handler and 0 for a duplicate.
    assertEquals(1, HandlerRegistry.register(anyScheme));
    assertEquals(0, HandlerRegistry.register(anyScheme));
    assertSame(anyScheme, HandlerRegistry.findHandler("ftp://host/file"));
    // Since https is checked against the default handler before the added one, the catch-all does
    // not take it.
    assertTrue(HandlerRegistry.findHandler("https://host/file") instanceof DefaultRequestHandler);
  }
}
