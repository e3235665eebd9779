package com.xway.app;

import fi.iki.elonen.NanoHTTPD;

/**
 * Takes http(s) URLs: the server fetches the URL into its cache under the request's name and
 * serves it from there.
 */
public class DefaultRequestHandler implements RequestHandler {
	@Override
	public boolean canHandle(String value) {
		return value != null && (value.startsWith("http://") || value.startsWith("https://"));
	}

	@Override
	public NanoHTTPD.Response handle(StreamServer server, NanoHTTPD.IHTTPSession session, String name, String url) {
		// fetch caches the body under name, which is what serveFile then reads. A failed fetch
		// answers 404 with the URL in the body.
		if (!server.fetch(url, name)) {
			return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT,
					"Could not fetch " + url);
		}
		return server.serveFile(session, name);
	}
}
