/*
 * Stand-in for the two outside servers the app talks to, which can't be had here:
 * - the product server http://api.downloader.example/dpb/current_product (FragmentDownloads.getProduct), answered
 *   from stubs/data/product.json;
 * - the notification server http://api.notify.example (gcm/ServerUtilities): /auth_app/ (https only) checks app_id and password
 *   against stubs/data/notify.properties (or the file the stubserver.notify property names) and opens a session (cookie), /register/ and /unregister keep and drop the
 *   devices of a logged-in app. Answers are {"status":"success"} or {"status":"failure","content":...}.
 * It listens on port 80 (and 443 for https, with the self-signed key and certificate for api.notify.example in
 * stubs/data/notify.p12, password "stubserver", which the tests' JVM trusts) of the address the JVM hosts file gives
 * api.downloader.example (both names map to it).
 * Data files are read relative to the working directory. Run standalone: java stubserver.StubServer
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	private static HttpServer server;
	/** Registered devices: phone_id to registration_id. */
	private static final Map<String, String> devices = new HashMap<String, String>();
	/** Sessions opened by a successful /auth_app/. */
	private static final Set<String> sessions = new HashSet<String>();

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		InetAddress address = InetAddress.getByName("api.downloader.example");
		server = HttpServer.create(new InetSocketAddress(address, 80), 0);
		server.createContext("/dpb/current_product", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String product = new String(Files.readAllBytes(Paths.get("stubs/data/product.json")), "UTF-8").trim();
				answer(ex, "{\"status\":\"success\",\"product\":" + product + "}", null);
			}
		});
		HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/auth_app/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> p = form(ex);
				Properties conf = new Properties();
				InputStream in = new FileInputStream(System.getProperty("stubserver.notify", "stubs/data/notify.properties"));
				try {
					conf.load(in);
				} finally {
					in.close();
				}
				if (conf.getProperty("app_id").equals(p.get("app_id")) && conf.getProperty("password").equals(p.get("password"))) {
					String session = UUID.randomUUID().toString();
					synchronized (StubServer.class) {
						sessions.add(session);
					}
					answer(ex, success(), "session=" + session + "; Path=/");
				} else {
					answer(ex, failure("wrong app id or password"), null);
				}
			}
		});
		server.createContext("/register/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> p = form(ex);
				if (!loggedIn(ex)) {
					answer(ex, failure("not logged in"), null);
				} else if (p.get("registration_id") == null || p.get("phone_id") == null) {
					answer(ex, failure("registration_id and phone_id are required"), null);
				} else {
					synchronized (StubServer.class) {
						devices.put(p.get("phone_id"), p.get("registration_id"));
					}
					answer(ex, success(), null);
				}
			}
		});
		server.createContext("/unregister", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> p = form(ex);
				if (!loggedIn(ex)) {
					answer(ex, failure("not logged in"), null);
					return;
				}
				boolean removed;
				synchronized (StubServer.class) {
					removed = devices.remove(p.get("phone_id")) != null;
				}
				answer(ex, removed ? success() : failure("unknown device"), null);
			}
		});
		server.start();
		https.start();
		System.out.println("StubServer listening on " + address.getHostAddress() + ":80 and :443");
	}

	private static SSLContext sslContext() throws IOException {
		char[] password = "stubserver".toCharArray();
		try {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream("stubs/data/notify.p12");
			try {
				keys.load(in, password);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			return ssl;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** The registered devices (phone_id to registration_id), for tests. */
	public static synchronized Map<String, String> getDevices() {
		return new HashMap<String, String>(devices);
	}

	private static synchronized boolean loggedIn(HttpExchange ex) {
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String c : cookies.split(";")) {
				c = c.trim();
				if (c.startsWith("session=") && sessions.contains(c.substring(8)))
					return true;
			}
		}
		return false;
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0)
			buf.write(b, 0, n);
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : buf.toString("UTF-8").split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static String success() {
		return "{\"status\":\"success\"}";
	}

	private static String failure(String content) {
		return "{\"status\":\"failure\",\"content\":\"" + content + "\"}";
	}

	private static void answer(HttpExchange ex, String json, String cookie) throws IOException {
		byte[] body = json.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		if (cookie != null)
			ex.getResponseHeaders().set("Set-Cookie", cookie);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		start();
	}
}
