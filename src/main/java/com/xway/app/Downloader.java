/*
 * Downloads one batch of update files. setFiles turns the server's flat field list into entries,
 * then start walks them in order: it skips files whose current MD5 already matches, asks the
 * listener about the others, and fetches each of those into a .part file in the download dir. A
 * fetched file is kept only when both its byte count and its MD5 match the entry, and it then
 * replaces the target, whose folder depends on the item type. Each outcome reaches the listener as
 * a status, zero for success or a negative failure code.
 */
package com.xway.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads one batch of update files from the update server, checks them and moves each to the
 * place its type names.
 */
public class Downloader {
	private static final int TIMEOUT = 30000;

	/** Status codes, as ErrorDialogs names them. */
	private static final int OK = 0;
	private static final int ERROR_IO = -5;
	private static final int ERROR_HTTP = -8;
	private static final int ERROR_TIMEOUT = -10;
	private static final int ERROR_DAMAGED = -13;
	private static final int ERROR_AUTH = -14;
	private static final int ERROR_HOST = -15;

	public interface Listener {
		default void onStart() {
		}

		default void onPartStatus(int index, Catalog.Entry entry, Media.Item item, int status) {
		}

		default void onProgress(int index, long bytes, long size, long batchBytes) {
		}

		boolean shouldDownload(Catalog.Entry entry, String oldDigest);

		default void onTotal(int count, long bytes) {
		}

		default void onEntryDone(Catalog.Entry entry, int index, int count, int done, int failed) {
		}

		default void onEntryStatus(Catalog.Entry entry, int index, int status) {
		}

		default void onUpToDate() {
		}

		default void onFilesFound(ArrayList files) {
		}

		default void onFinish() {
		}
	}

	private final Context context;
	private final Listener listener;
	private final List<Catalog.Entry> entries = new ArrayList<>();
	/**
	 * Bytes received across the whole batch; start resets it and onProgress reports it.
	 */
	private long batchBytes;

	public Downloader(Context context, Listener listener) {
		this.context = context;
		this.listener = listener;
	}

	/** Takes the server's fields six at a time: serverId|trackId|type|size|hash|path. */
	public void setFiles(String[] fields) {
		entries.clear();
		// A trailing group of fewer than six fields is ignored; e.g. 13 fields give two entries. A
		// non-numeric type or size throws NumberFormatException.
		for (int i = 0; i + 5 < fields.length; i += 6) {
			Media.Item item = new Media.Item(fields[i + 1], Integer.parseInt(fields[i + 2]),
					Long.parseLong(fields[i + 3]), fields[i + 4], fields[i + 5]);
			entries.add(new Catalog.Entry(fields[i], fields[i + 1], item));
		}
	}

	/** Returns when every entry of the batch is done or failed. */
	public void start(String dir) {
		listener.onStart();
		new File(dir).mkdirs();
		batchBytes = 0;
		int done = 0;
		int failed = 0;
		int count = entries.size();
		for (int index = 0; index < count; index++) {
			Catalog.Entry entry = entries.get(index);
			Media.Item item = entry.item;
			File target = target(item, dir);
			// This is null when the target is missing or unreadable, so it never equals the hash
			// and the file is fetched.
			String oldDigest = Bumper.fileHash(target.getPath());
			int status;
			if (item.hash.equals(oldDigest)) {
				status = OK;
			} else if (!listener.shouldDownload(entry, oldDigest)) {
				// A declined entry counts as neither done nor failed and gets no further
				// callbacks.
				continue;
			} else {
				status = fetch(index, entry, new File(dir, entry.id + ".part"), target);
			}
			listener.onPartStatus(index, entry, item, status);
			if (status == OK) {
				// done is incremented before the call, so the first success reports 1.
				listener.onEntryDone(entry, index, count, ++done, failed);
			} else {
				failed++;
				listener.onEntryStatus(entry, index, status);
			}
		}
	}

	private File target(Media.Item item, String dir) {
		// Type 1 goes to the internal files dir, types 9 and 11 to the app's external files dir,
		// and every other type goes under dir.
		switch (item.type) {
			case 1:
				return new File(context.getFilesDir(), item.path);
			case 9:
			case 11:
				return new File(context.getExternalFilesDir(null), item.path);
			default:
				return new File(dir, item.path);
		}
	}

	private int fetch(int index, Catalog.Entry entry, File part, File target) {
		Media.Item item = entry.item;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(Bumper.getServerUrl() + "file/" + entry.id)
					.openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// getResponseCode sends the request; 401 and 403 map to ERROR_AUTH and any other
			// non-200 answer to ERROR_HTTP.
			int code = conn.getResponseCode();
			if (code == 401 || code == 403) {
				return ERROR_AUTH;
			}
			if (code != 200) {
				return ERROR_HTTP;
			}
			long bytes = 0;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buf = new byte[64 * 1024];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					bytes += n;
					batchBytes += n;
					listener.onProgress(index, bytes, item.size, batchBytes);
				}
			}
			// E.g. 900 of 1000 expected bytes, or the right size with a different MD5, deletes the
			// part and reports ERROR_DAMAGED.
			if (bytes != item.size || !item.hash.equals(Bumper.fileHash(part.getPath()))) {
				part.delete();
				return ERROR_DAMAGED;
			}
			target.getParentFile().mkdirs();
			// The old target is removed first so that renameTo can put the verified file in its
			// place.
			target.delete();
			return part.renameTo(target) ? OK : ERROR_IO;
		} catch (SocketTimeoutException e) {
			return ERROR_TIMEOUT;
		} catch (UnknownHostException e) {
			return ERROR_HOST;
		} catch (IOException e) {
			return ERROR_IO;
		}
	}
}
