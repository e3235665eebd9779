/*
 * Answers a OneDrive share link with a 302 redirect to the API address built from that link.
 */
package com.xway.app;

import fi.iki.elonen.NanoHTTPD;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Redirects a OneDrive share link to its direct-download form.
 */
public class OneDriveHandler implements RequestHandler {
	@Override
	public boolean canHandle(String value) {
		return value != null && (value.contains("1drv.ms/") || value.contains("onedrive.live.com/"));
	}

	@Override
	public NanoHTTPD.Response handle(StreamServer server, NanoHTTPD.IHTTPSession session, String name, String url) {
		// The url parameter is checked again here, and a null or non-OneDrive value gets Not
		// found.
		if (!canHandle(url)) {
			return StreamServer.notFound();
		}
		// E.g. the link bytes become URL-safe Base64 without '=' padding, placed after the "u!"
		// prefix.
		String share = Base64.getUrlEncoder().withoutPadding().encodeToString(url.getBytes(StandardCharsets.UTF_8));
		NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.FOUND,
				NanoHTTPD.MIME_PLAINTEXT, "");
		response.addHeader("Location", "https://api.onedrive.com/v1.0/shares/u!" + share + "/root/content");
		return response;
	}
}
