package com.xway.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import app.support.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Update helpers: hashes, paths, the pending-update flag and the Figure request to the update
 * server.
 */
public abstract class Bumper {
	private static final String PREFS = "update";
	private static final String PENDING = "updatePending";

	/** Every field of s between the separators c, empty ones kept. */
	public static String[] split(String s, char c) {
		List<String> fields = new ArrayList<>();
		int start = 0;
		int end;
		while ((end = s.indexOf(c, start)) >= 0) {
			fields.add(s.substring(start, end));
			start = end + 1;
		}
		// The text after the last separator is always added, so a string without c gives one
		// field. Unlike String.split, trailing empty fields stay: "a||" gives ["a", "", ""].
		fields.add(s.substring(start));
		return fields.toArray(new String[0]);
	}

	/** Lowercase hex MD5 of the whole file, or null when it can't be read. */
	public static String fileHash(String path) {
		return md5(new File(path), Long.MAX_VALUE);
	}

	/** Lowercase hex MD5 of the file's first 64 KiB, or null when it can't be read. */
	public static String shortHash(File file) {
		return md5(file, 64 * 1024);
	}

	private static String md5(File file, long limit) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[64 * 1024];
			long left = limit;
			int n;
			// Each read asks for at most left bytes, so shortHash stops at exactly 64 KiB. A read
			// of 0 or -1 ends the loop.
			while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				digest.update(buf, 0, n);
				left -= n;
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// b & 0xff gives 0..255, so every byte prints as exactly two lowercase hex digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getAppArchivePath(Context context) {
		return context.getPackageCodePath();
	}

	public static String getDownloadDir(Context context) {
		return context.getFilesDir().getAbsolutePath() + "/download/";
	}

	/** The update server: the first of the config's apk URLs, ending in '/'. */
	public static String getServerUrl() {
		String url = split(AppConfig.getApkUrls(), '|')[0];
		// Callers append "figure", "version.dat" and "file/<id>" directly, so the base must end in
		// '/'.
		return url.endsWith("/") ? url : url + "/";
	}

	public static boolean canDownload(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void markUpdatePending(Context context) {
		// apply() writes the preference asynchronously and returns at once.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(PENDING, true).apply();
	}

	public static void markUpToDate(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(PENDING).apply();
	}

	/**
	 * Posts the ids and the report to the update server; returns the body, or null on any failure.
	 */
	public static String Figure(String ids, String report) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl() + "figure").openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Both values are URL-encoded as UTF-8, so a '&' or '=' inside them can't split the
			// form.
			String form = "ids=" + URLEncoder.encode(ids, "UTF-8") + "&report=" + URLEncoder.encode(report, "UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
			// Any status other than 200 gives null, the same as a network failure.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				copy(in, body);
			}
			return body.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/** Fetches the server's version.dat into the files dir; when that fails the old file stays. */
	public static void fetchVersion(Context context) {
		File part = new File(context.getFilesDir(), "version.dat.part");
		try {
			URLConnection conn = new URL(getServerUrl() + "version.dat").openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			// Writes to version.dat.part first, so a download that breaks midway never replaces
			// the existing version.dat.
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				copy(in, out);
			}
			part.renameTo(new File(context.getFilesDir(), "version.dat"));
		} catch (IOException e) {
			// On failure the partial file is removed and the old version.dat is left as it was.
			part.delete();
		}
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[64 * 1024];
		int n;
		// Stops when read returns 0 or -1. out is neither flushed nor closed here.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}

	/** With every permission granted, saves the bitmap as <text>.png in the public Pictures folder. */
	public static void onPermissionResult(Context context, Bitmap bitmap, String text, List deniedPermissions,
			boolean grantedAll) {
		if (!grantedAll) {
			return;
		}
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		// An existing file with the same name is overwritten.
		try (OutputStream out = new FileOutputStream(new File(dir, text + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException ignored) {
		}
	}
}
