// Backend stand-in: one small HTTP(S) server on 127.0.0.1 for every host name the app calls (see README).
package backend;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Reads raw HTTP/1.1 requests (a URL that the app builds by hand may hold raw values, which the
 * JDK's HttpServer refuses), routes index.php calls by m/a to {@link Api}, keeps what is PUT (the
 * OSS replacement's uploads) and serves it back, serves every other image path as the
 * placeholder PNG, and the web pages that the seed links to as small HTML pages.
 */
public class BackendServer {

	public static final String DIR = "stubs/server/";
	private static BackendServer running;

	public final Api api;
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, String> fileTypes = new HashMap<>();
	private final Gson gson = new Gson();
	private final java.util.concurrent.atomic.AtomicInteger busy = new java.util.concurrent.atomic.AtomicInteger();
	private volatile long lastRequest;
	private volatile boolean down;
	/** Every request, as "METHOD host target" (an index.php GET's values decoded) with the form body after a space for a POST. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	private BackendServer() throws IOException {
		api = new Api(Store.load(DIR));
	}

	/** Starts the server once per JVM, on port 80 and, for the one https call, on 443. */
	public static synchronized BackendServer start() throws Exception {
		if (running != null) {
			return running;
		}
		BackendServer server = new BackendServer();
		InetAddress local = InetAddress.getByName("127.0.0.1");
		server.listen(new ServerSocket(80, 50, local));
		server.listen(sslContext().getServerSocketFactory().createServerSocket(443, 50, local));
		running = server;
		return server;
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore keys = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(DIR + "keystore.jks")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void listen(ServerSocket socket) {
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket client = socket.accept();
					Thread worker = new Thread(() -> serve(client), "backend-client");
					worker.setDaemon(true);
					worker.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "backend-accept-" + socket.getLocalPort());
		accept.setDaemon(true);
		accept.start();
	}

	private void serve(Socket client) {
		try (Socket socket = client) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			while (true) {
				String requestLine = readLine(in);
				if (requestLine == null || requestLine.isEmpty()) {
					return;
				}
				Map<String, String> headers = new HashMap<>();
				for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
					int colon = line.indexOf(':');
					if (colon > 0) {
						headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
					}
				}
				byte[] body = new byte[0];
				if (headers.containsKey("content-length")) {
					body = in.readNBytes(Integer.parseInt(headers.get("content-length")));
				}
				String[] parts = requestLine.split(" ");
				if (down) {
					return;
				}
				requests.add(parts[0] + " " + headers.getOrDefault("host", "") + logged(parts[0], parts[1])
						+ (parts[0].equals("POST") ? " " + new String(body, StandardCharsets.UTF_8) : ""));
				busy.incrementAndGet();
				try {
					respond(out, parts[0], headers.getOrDefault("host", "").replaceAll(":\\d+$", ""), parts[1], headers, body);
				} finally {
					lastRequest = System.currentTimeMillis();
					busy.decrementAndGet();
				}
				if ("close".equalsIgnoreCase(headers.get("connection"))) {
					return;
				}
			}
		} catch (IOException ignored) {
			// the client went away
		}
	}

	private void respond(OutputStream out, String method, String host, String target, Map<String, String> headers,
			byte[] body) throws IOException {
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		String key = host + path;
		if (method.equals("PUT")) {
			files.put(key, body);
			fileTypes.put(key, headers.getOrDefault("content-type", "application/octet-stream"));
			send(out, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith("index.php")) {
			Map<String, String> params = parseQuery(q < 0 ? "" : target.substring(q + 1), true);
			if (method.equals("POST")) {
				params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8), true));
			}
			Api.Reply reply = api.call(params, headers.get("msession"));
			byte[] json = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
			send(out, 200, "application/json; charset=utf-8", json,
					reply.session == null ? "" : "msession: " + reply.session + "\r\n");
		} else if (path.startsWith("/api/kuaidi/")) {
			Map<String, String> params = parseQuery(q < 0 ? "" : target.substring(q + 1), false);
			send(out, 200, "text/html; charset=utf-8", api.logistics(params).getBytes(StandardCharsets.UTF_8));
		} else if (files.containsKey(key)) {
			send(out, 200, fileTypes.get(key), files.get(key));
		} else if (path.endsWith(".apk")) {
			send(out, 200, "application/vnd.android.package-archive", readFile(DIR + "update.apk"));
		} else if (path.matches("(?i).*\\.(png|jpg|jpeg|gif)$")) {
			send(out, 200, "image/png", readFile(DIR + "placeholder.png"));
		} else {
			String page = api.webPage("http://" + host + target);
			if (page != null) {
				send(out, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
			} else {
				send(out, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** A call's target as the log keeps it: its GET values decoded, as the app gave them. */
	private static String logged(String method, String target) {
		return method.equals("GET") && target.contains("index.php?") ? URLDecoder.decode(target, StandardCharsets.UTF_8) : target;
	}

	private static byte[] readFile(String name) throws IOException {
		try (InputStream in = new FileInputStream(name)) {
			return in.readAllBytes();
		}
	}

	/** The app's GET values and POST form values arrive URL-encoded; a tracking page's query comes raw. */
	static Map<String, String> parseQuery(String query, boolean decode) {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			if (decode) {
				name = URLDecoder.decode(name, StandardCharsets.UTF_8);
				value = URLDecoder.decode(value, StandardCharsets.UTF_8);
			}
			params.put(name, value);
		}
		return params;
	}

	private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
		send(out, status, type, body, "");
	}

	private static void send(OutputStream out, int status, String type, byte[] body, String extraHeaders)
			throws IOException {
		String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.length + "\r\n" + extraHeaders + "\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	/** True when no request is being answered and none was for the given time. */
	public boolean quietFor(long millis) {
		return busy.get() == 0 && System.currentTimeMillis() - lastRequest >= millis;
	}

	/** Back to the seed, with no sessions and no uploads: each start of the device begins here. */
	public void reset() throws IOException {
		api.reset();
		files.clear();
		requests.clear();
		down = false;
	}

	/** A network that is down: connections close unanswered. */
	public void setDown(boolean down) {
		this.down = down;
	}

	/** The code of the last SMS the server sent. */
	public String lastSmsCode() {
		return api.lastSmsCode;
	}

	/** What the server holds for a URL. */
	public byte[] file(String host, String path) {
		return files.get(host + path);
	}
}
