// Stand-in for the maker's platform server: answers the stand-in SDK's plain HTTP requests from a data folder.
package com.renvivo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Endpoints (query values URL-encoded, answers plain UTF-8 text unless said):
 * /login?user=&pwd= "sessionId maxStreams rightsMask" (403 wrong user or password);
 * /tree?session= the tree.txt entries, one a line; /open?session=&key= "ok 1" or "ok 0" (audio),
 * "offline" or "forbidden" (404 unknown camera); /snap?session=&key= the JPEG (404 none);
 * /ptz?session=&key=&cmd=&param= and /talk?session=&key=&on=1|0 are printed, talk answers "ok" or "busy";
 * /logout?session=. An unknown session, or one whose account is gone, gets 403.
 * Any other path is the file at that path under the data folder (404 when missing).
 */
public class PlatformServer {
	private final File dataDir;
	private final HttpServer server;
	private final Map<Integer, String> sessions = new ConcurrentHashMap<Integer, String>();
	private final SecureRandom random = new SecureRandom();

	private PlatformServer(File dataDir, int port) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static PlatformServer start(File dataDir, int port) throws IOException {
		return new PlatformServer(dataDir, port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(new File(args[0]), Integer.parseInt(args[1])).getPort());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			switch (path) {
			case "/login":
				login(ex, q);
				return;
			case "/tree":
			case "/open":
			case "/snap":
			case "/ptz":
			case "/talk":
			case "/logout":
				String user = sessions.get(number(q.get("session")));
				if (user == null || account(user) == null) {
					reply(ex, 403, "session refused");
					return;
				}
				session(ex, path, q);
				return;
			default:
				File f = new File(dataDir, path);
				if (!f.isFile() || !f.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator)) {
					reply(ex, 404, "not found");
					return;
				}
				String type = URLConnection.guessContentTypeFromName(f.getName());
				reply(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
			}
		} finally {
			ex.close();
		}
	}

	private void login(HttpExchange ex, Map<String, String> q) throws IOException {
		String[] a = account(q.get("user"));
		if (a == null || !a[1].equals(q.get("pwd"))) {
			reply(ex, 403, "wrong user or password");
			return;
		}
		int id = random.nextInt(Integer.MAX_VALUE - 1) + 1;
		sessions.put(id, a[0]);
		String rights = a[3].toLowerCase();
		int mask = rights.startsWith("0x") ? Integer.parseInt(rights.substring(2), 16) : Integer.parseInt(rights);
		reply(ex, 200, id + " " + Integer.parseInt(a[2]) + " " + mask);
	}

	private void session(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		String key = q.get("key");
		if (path.equals("/tree")) {
			reply(ex, 200, String.join("\n", lines("tree.txt")) + "\n");
		} else if (path.equals("/logout")) {
			sessions.remove(number(q.get("session")));
			reply(ex, 200, "ok");
		} else if (path.equals("/snap")) {
			File f = new File(new File(dataDir, "snap"), key + ".jpg");
			if (camera(key) == null || !f.isFile()) {
				reply(ex, 404, "no snapshot");
				return;
			}
			reply(ex, 200, "image/jpeg", Files.readAllBytes(f.toPath()));
		} else {
			String[] c = camera(key);
			if (c == null) {
				reply(ex, 404, "no camera");
			} else if (path.equals("/open")) {
				reply(ex, 200, !c[4].equals("1") ? "offline" : flag(c, "forbidden") ? "forbidden" : flag(c, "audio") ? "ok 1" : "ok 0");
			} else if (path.equals("/ptz")) {
				System.out.println("PTZ " + key + " cmd=" + q.get("cmd") + " param=" + q.get("param"));
				reply(ex, 200, "ok");
			} else {
				boolean on = "1".equals(q.get("on"));
				System.out.println("TALK " + key + (on ? " start" : " stop"));
				reply(ex, 200, on && flag(c, "talkbusy") ? "busy" : "ok");
			}
		}
	}

	/** user, password, maxStreams, rightsMask of the account, or null. */
	private String[] account(String user) throws IOException {
		for (String line : lines("accounts.txt")) {
			String[] a = line.split("\\s+");
			if (a.length >= 4 && a[0].equals(user)) {
				return a;
			}
		}
		return null;
	}

	private List<String[]> tree() throws IOException {
		List<String[]> list = new ArrayList<String[]>();
		for (String line : lines("tree.txt")) {
			list.add(line.split("\\|", -1));
		}
		return list;
	}

	private String[] camera(String key) throws IOException {
		for (String[] e : tree()) {
			if (e[0].equals("camera") && e.length >= 7 && e[1].equals(key)) {
				return e;
			}
		}
		return null;
	}

	private static boolean flag(String[] camera, String flag) {
		return camera.length > 7 && ("," + camera[7].replace(" ", "") + ",").contains("," + flag + ",");
	}

	/** The file's lines without blanks and # comments. */
	private List<String> lines(String name) throws IOException {
		List<String> list = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) {
				list.add(line);
			}
		}
		return list;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				if (i > 0) {
					q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		reply(ex, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
