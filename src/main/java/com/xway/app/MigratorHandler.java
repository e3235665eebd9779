/*
 * Stores a posted body in a single file named migrator in the app's files dir and returns it to
 * any later non-POST request. Each POST overwrites the previous body.
 */
package com.xway.app;

import android.content.Context;

import fi.iki.elonen.NanoHTTPD;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps the body of a POST in the files dir, so that a page served on a new port can GET it back.
 */
public class MigratorHandler implements RequestHandler {
	private final File store;

	public MigratorHandler(Context context) {
		store = new File(context.getFilesDir(), "migrator");
	}

	/** Reached only by its path, never by a url value. */
	@Override
	public boolean canHandle(String value) {
		return false;
	}

	@Override
	public NanoHTTPD.Response handle(StreamServer server, NanoHTTPD.IHTTPSession session, String name, String url) {
		try {
			if (session.getMethod() == NanoHTTPD.Method.POST) {
				String length = session.getHeaders().get("content-length");
				// A missing content-length counts as zero and stores an empty body; a non-numeric
				// one ends in the Bad request answer below.
				long size = length == null ? 0 : Long.parseLong(length);
				// Bodies larger than the server's buffer limit, one MiB unless changed, are
				// refused before any byte is read.
				if (size > server.getMaxBufferSize()) {
					return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.PAYLOAD_TOO_LARGE,
							NanoHTTPD.MIME_PLAINTEXT, "Too large");
				}
				byte[] body = new byte[(int) size];
				// readFully waits for exactly size bytes and throws EOFException, an IOException,
				// if the stream ends sooner.
				new DataInputStream(session.getInputStream()).readFully(body);
				try (OutputStream out = new FileOutputStream(store)) {
					out.write(body);
				}
				return NanoHTTPD.newFixedLengthResponse("OK");
			}
			// Until a POST has stored something, there is nothing to return.
			if (!store.isFile()) {
				return StreamServer.notFound();
			}
			return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/octet-stream",
					new FileInputStream(store), store.length());
		} catch (IOException | NumberFormatException e) {
			return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT,
					"Bad request");
		}
	}
}
