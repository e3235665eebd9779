// Stand-in for the content-update server, which can't be had here. It publishes the files under
// <folder>/<type>/<path> (type 1, 2, 9 or 11): GET /version.dat, POST /figure and GET /file/<id>.
// Run: java stubs/server/UpdateServer.java <folder> [port]   (port 8866 by default)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

public final class UpdateServer {
	private static final String[] TYPES = {"1", "2", "9", "11"};

	private UpdateServer() {
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8866;
		start(new File(args[0]), port);
		System.out.println("Update server on http://127.0.0.1:" + port + "/ publishing " + args[0]);
	}

	/** Starts serving folder on 127.0.0.1:port (0 takes a free port). */
	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/version.dat", ex -> {
			StringBuilder rows = new StringBuilder();
			for (String[] f : publish(folder).values()) {
				File file = new File(folder, f[2] + "/" + f[5]);
				rows.append(rows.length() > 0 ? "\n" : "").append(String.join("|", f[2], md5(file, 64 * 1024),
						f[4], f[0], f[3], f[5]));
			}
			answer(ex, 200, deflate(rows.toString()));
		});
		server.createContext("/figure", ex -> {
			Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String report = form.getOrDefault("report", "");
			if (!report.isEmpty()) {
				System.out.println("report: " + report);
			}
			Map<String, String[]> files = publish(folder);
			List<String> fields = new ArrayList<>();
			for (String id : form.getOrDefault("ids", "").split("\\|")) {
				if (files.containsKey(id)) {
					fields.add(String.join("|", files.get(id)));
				}
			}
			answer(ex, 200, Base64.getEncoder().encode(deflate(String.join("|", fields))));
		});
		server.createContext("/file/", ex -> {
			String[] f = publish(folder).get(ex.getRequestURI().getPath().substring("/file/".length()));
			if (f == null) {
				answer(ex, 404, new byte[0]);
			} else {
				answer(ex, 200, Files.readAllBytes(new File(folder, f[2] + "/" + f[5]).toPath()));
			}
		});
		server.start();
		return server;
	}

	/** Every published file by its server id: serverId, trackId, type, size, hash, path. */
	private static Map<String, String[]> publish(File folder) {
		Map<String, String[]> files = new LinkedHashMap<>();
		for (String type : TYPES) {
			List<File> found = new ArrayList<>();
			walk(new File(folder, type), found);
			for (File file : found) {
				String path = new File(folder, type).toPath().relativize(file.toPath()).toString().replace('\\', '/');
				String id = md5(type + "/" + path).substring(0, 12);
				files.put(id, new String[] {id, type + "/" + path, type, String.valueOf(file.length()),
						md5(file, Long.MAX_VALUE), path});
			}
		}
		return files;
	}

	private static void walk(File dir, List<File> found) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		java.util.Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory()) {
				walk(child, found);
			} else {
				found.add(child);
			}
		}
	}

	private static String md5(File file, long limit) {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return hex(MessageDigest.getInstance("MD5").digest(in.readNBytes((int) Math.min(limit, file.length()))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String md5(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static byte[] deflate(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
