/*
 * Local NanoHTTPD server backed by a stream folder in the app's cache dir. serve picks a handler
 * by the first path segment, otherwise serves a cached file, and otherwise asks HandlerRegistry
 * for a handler of the url parameter; handlers call back into fetch and serveFile. The open map is
 * shared between download threads and closeFile: a name is listed while its download runs, and
 * removing it early makes that download count as incomplete and delete its file. After each
 * successful fetch the cache is trimmed oldest-first down to maxCacheSize.
 */
package com.xway.app;

import android.content.Context;

import app.support.HandlerRegistry;
import app.support.UrlParams;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local HTTP server: answers with the handler named by a request's first path segment, else the
 * cached file of that name, else the handler that takes its url parameter.
 */
public class StreamServer extends NanoHTTPD {
	private final String host;
	private final File cacheDir;
	private final Map<String, RequestHandler> handlers = new HashMap<>();
	/** Fetches under way, by cache name. */
	private final Map<String, HttpURLConnection> open = new ConcurrentHashMap<>();
	/**
	 * The most bytes one Range response returns.
	 */
	private int chunkSize = 1024 * 1024;
	/**
	 * With Long.MAX_VALUE, trimCache deletes nothing.
	 */
	private long maxCacheSize = Long.MAX_VALUE;
	private int maxBufferSize = 1024 * 1024;
	/**
	 * Passed to NanoHTTPD as its socket timeout and used as the connect and read timeout of
	 * fetches; setTimeout affects only later fetches.
	 */
	private int timeout;
	private int retryDelay = 1000;

	/** Starts listening at once; throws when host and port can't be bound. */
	public StreamServer(Context context, String host, int port, int timeout) throws IOException {
		super(host, port);
		this.host = host;
		this.timeout = timeout;
		cacheDir = new File(context.getCacheDir(), "stream");
		// The second argument makes NanoHTTPD's listening thread a daemon.
		start(timeout, true);
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	public void setMaxCacheSize(long maxCacheSize) {
		this.maxCacheSize = maxCacheSize;
	}

	public void setMaxBufferSize(int maxBufferSize) {
		this.maxBufferSize = maxBufferSize;
	}

	public int getMaxBufferSize() {
		return maxBufferSize;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setRetryDelay(int retryDelay) {
		this.retryDelay = retryDelay;
	}

	public String getCacheDir() {
		return cacheDir.getAbsolutePath();
	}

	public String getPath() {
		return "http://" + host + ":" + getListeningPort() + "/";
	}

	public void addHandler(String name, RequestHandler handler) {
		handlers.put(name, handler);
	}

	/** The cache holds the complete file name. */
	public boolean isCached(String name) {
		// A file that is still downloading exists on disk but does not count.
		return new File(cacheDir, name).isFile() && !open.containsKey(name);
	}

	/** 1 while a fetch of name is open, 2 when checkCache and it is cached, 0 otherwise. */
	public int getFileStatus(String name, boolean checkCache) {
		if (open.containsKey(name)) {
			return 1;
		}
		return checkCache && isCached(name) ? 2 : 0;
	}

	/** Ends the open fetch of name; the partial file is dropped. */
	public void closeFile(String name) {
		// Removing the name before disconnecting makes download see it missing, so the file is
		// deleted even if the copy had finished.
		HttpURLConnection conn = open.remove(name);
		if (conn != null) {
			conn.disconnect();
		}
	}

	static Response notFound() {
		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
	}

	@Override
	public Response serve(IHTTPSession session) {
		// E.g. the URI /video/a.mp4 gives the name video/a.mp4 and the handler key video.
		String name = session.getUri().substring(1);
		String url = null;
		try {
			if (session.getQueryParameterString() != null) {
				// The raw query is parsed against the server's own base URL, and only the first
				// url value is used.
				List<String> values = UrlParams.parseQuery(new URL(getPath() + "?" + session.getQueryParameterString()))
						.get("url");
				url = values == null ? null : values.get(0);
			}
		} catch (IOException | IllegalArgumentException e) {
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Bad query");
		}
		RequestHandler handler = handlers.get(name.split("/")[0]);
		// A name that is already cached is served from the cache rather than fetched again through
		// the url's handler.
		if (handler == null && url != null && !isCached(name)) {
			handler = HandlerRegistry.findHandler(url);
		}
		if (handler != null) {
			return handler.handle(this, session, name, url);
		}
		return isCached(name) ? serveFile(session, name) : notFound();
	}

	/** Serves a cached file; a Range request gets at most chunkSize bytes. */
	Response serveFile(IHTTPSession session, String name) {
		File file = new File(cacheDir, name);
		long length = file.length();
		String mime = getMimeTypeForFile(name);
		String range = session.getHeaders().get("range");
		try {
			InputStream in = new FileInputStream(file);
			if (range == null || !range.startsWith("bytes=")) {
				return newFixedLengthResponse(Response.Status.OK, mime, in, length);
			}
			String[] bounds = range.substring(6).split("-", 2);
			long start = Long.parseLong(bounds[0].trim());
			// An open end runs to the last byte; e.g. bytes=100- on a 5000-byte file gives 100 to
			// 4999.
			long end = bounds[1].trim().isEmpty() ? length - 1 : Math.min(Long.parseLong(bounds[1].trim()), length - 1);
			// E.g. bytes=0- on a 3 MiB file with a 1 MiB chunk size returns bytes 0 to 1048575.
			end = Math.min(end, start + chunkSize - 1);
			// E.g. bytes=6000- on a 5000-byte file gives start 6000 and end 4999, so the answer is
			// 416.
			if (start > end) {
				in.close();
				return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
			}
			in.skip(start);
			Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, in, end - start + 1);
			response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
			return response;
		} catch (IOException | RuntimeException e) {
			return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
		}
	}

	/** Fetches url into the cache as name, with one retry, then trims the cache oldest-first. */
	boolean fetch(String url, String name) {
		// At most two attempts, retryDelay milliseconds apart; an interrupt during the wait gives
		// up at once.
		for (int attempt = 0; attempt < 2; attempt++) {
			if (attempt > 0) {
				try {
					Thread.sleep(retryDelay);
				} catch (InterruptedException e) {
					return false;
				}
			}
			if (download(url, new File(cacheDir, name), name)) {
				trimCache(name);
				return true;
			}
		}
		return false;
	}

	private boolean download(String url, File file, String name) {
		boolean complete = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			// The name is listed before the response is awaited, so getFileStatus reports 1 and
			// closeFile can find the connection throughout.
			open.put(name, conn);
			if (conn.getResponseCode() == 200) {
				file.getParentFile().mkdirs();
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					Bumper.copy(in, out);
				}
				// This is false when closeFile removed the name while the copy ran.
				complete = open.containsKey(name);
			}
		} catch (IOException ignored) {
		} finally {
			// The name is always unlisted here, and an incomplete file is deleted so that isCached
			// never sees a partial file.
			open.remove(name);
			if (!complete) {
				file.delete();
			}
		}
		return complete;
	}

	private void trimCache(String keep) {
		File[] files = cacheDir.listFiles(File::isFile);
		if (files == null) {
			return;
		}
		Arrays.sort(files, Comparator.comparingLong(File::lastModified));
		long total = 0;
		for (File f : files) {
			total += f.length();
		}
		for (File f : files) {
			if (total <= maxCacheSize) {
				break;
			}
			// The file just fetched is never deleted; e.g. with a 10 MB limit and files of 4, 5
			// and 6 MB oldest first, where the 6 MB one is kept, the total of 15 drops to 11 and
			// then 6.
			if (!f.equals(new File(cacheDir, keep))) {
				total -= f.length();
				f.delete();
			}
		}
	}
}
