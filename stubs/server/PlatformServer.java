// Stand-in for the maker's platform server: answers the stand-in SDK's plain HTTP requests from a data folder,
// and plays the update server over HTTPS behind a CONNECT tunnel.
package com.renvivo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Endpoints (query values URL-encoded, answers plain UTF-8 text unless said):
 * /login?user=&pwd= "sessionId maxStreams rightsMask" (403 wrong user or password);
 * /tree?session= the tree.txt entries, one a line; /open?session=&key= "ok 1" or "ok 0" (audio),
 * "offline" or "forbidden" (404 unknown camera); /snap?session=&key= the JPEG (404 none);
 * /ptz?session=&key=&cmd=&param= and /talk?session=&key=&on=1|0 are printed, talk answers "ok" or "busy";
 * /logout?session=. An unknown session, or one whose account is gone, gets 403.
 * Any other path is the file at that path under the data folder (404 when missing).
 * The same answers come over TLS, as update.vendor.example with a self-signed certificate, through a
 * CONNECT update.vendor.example:443 to the tunnel port.
 */
public class PlatformServer {
	private static final String HOST = "update.vendor.example";
	private static final char[] PASS = "changeit".toCharArray();
	private static KeyStore keys;
	private final File dataDir;
	private final HttpServer server;
	private final HttpsServer tls;
	private final ServerSocket tunnel;
	private final Map<Integer, String> sessions = new ConcurrentHashMap<Integer, String>();
	private final SecureRandom random = new SecureRandom();

	private PlatformServer(File dataDir, int port) throws Exception {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.start();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys(), PASS);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
		tls.createContext("/", this::handle);
		tls.start();
		tunnel = new ServerSocket(0);
		new Thread(this::accept).start();
	}

	public static PlatformServer start(File dataDir, int port) throws Exception {
		return new PlatformServer(dataDir, port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The port that takes CONNECT update.vendor.example:443 (the https proxy port of the phone). */
	public int getTunnelPort() {
		return tunnel.getLocalPort();
	}

	/** An SSLContext that trusts this server's certificate and no other. */
	public static SSLContext trust() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		return ssl;
	}

	public void stop() {
		server.stop(0);
		tls.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
			// closed already
		}
	}

	public static void main(String[] args) throws Exception {
		PlatformServer s = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println(s.getPort() + " " + s.getTunnelPort());
	}

	/** The key and self-signed certificate for update.vendor.example, made once by the JDK's keytool. */
	private static synchronized KeyStore keys() throws Exception {
		if (keys == null) {
			File dir = Files.createTempDirectory("renvivo-tls").toFile();
			File f = new File(dir, "keys.p12");
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
					"-alias", HOST, "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-keystore", f.getPath(),
					"-storepass", new String(PASS)).inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			keys = KeyStore.getInstance(f, PASS);
			f.delete();
			dir.delete();
		}
		return keys;
	}

	private void accept() {
		while (!tunnel.isClosed()) {
			try {
				Socket client = tunnel.accept();
				new Thread(() -> connect(client)).start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** Answers one CONNECT to update.vendor.example:443 and pipes the bytes both ways to the TLS server. */
	private void connect(Socket client) {
		try (client; Socket tlsSide = new Socket(InetAddress.getLoopbackAddress(), tls.getAddress().getPort())) {
			InputStream in = client.getInputStream();
			String head = "";
			for (int b; !head.endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) {
				head += (char) b;
			}
			boolean ok = head.startsWith("CONNECT " + HOST + ":443 ");
			client.getOutputStream().write((ok ? "HTTP/1.1 200 Connection established\r\n\r\n" : "HTTP/1.1 403 Forbidden\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			if (ok) {
				new Thread(() -> pipe(client, tlsSide)).start();
				pipe(tlsSide, client);
			}
		} catch (IOException e) {
			// the other side closed
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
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
