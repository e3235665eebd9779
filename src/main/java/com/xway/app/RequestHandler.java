package com.xway.app;

import fi.iki.elonen.NanoHTTPD;

/**
 * Answers the local server's requests for the values it accepts.
 */
public interface RequestHandler {
	/**
	 * Called with a request's url parameter. A handler that always returns false is reachable only
	 * by its registered path.
	 */
	boolean canHandle(String value);

	/**
	 * @param name the request path without its leading '/'
	 * @param url  the request's url parameter, or null
	 */
	NanoHTTPD.Response handle(StreamServer server, NanoHTTPD.IHTTPSession session, String name, String url);
}
