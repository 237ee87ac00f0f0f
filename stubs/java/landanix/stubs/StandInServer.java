/*
 * start registers one handler per host name, loads the PKCS12 key pair into a TLS context, and
 * serves every path through a single context. That context strips any port from the Host header to
 * pick the handler, and turns a thrown exception into a 500. The handlers share body, form and
 * send for reading requests and writing replies.
 */
package landanix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app names (not the real services): one TLS server on
 * 127.0.0.1:443, with the key pair of stubs/standin.p12, answering each host by the Host header:
 * the sign-in (membership) server, the ACS token server and a SharePoint site. stubs/hosts maps
 * those hosts to this machine.
 */
public class StandInServer {

	public static final String MEMBERSHIP_HOST = "www.sharedfiles.example";
	public static final String ACS_HOST = "accounts.accesscontrol.windows.net";
	public static final String SHAREPOINT_HOST = "tenant.sharepoint.example";

	private static HttpsServer server = null;
	private static final Map<String, HttpHandler> hosts = new HashMap<String, HttpHandler>();

	/**
	 * Starts the server once; later calls do nothing while it runs.
	 */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		hosts.put(MEMBERSHIP_HOST, new SignInStandIn());
		hosts.put(ACS_HOST, new AcsStandIn());
		hosts.put(SHAREPOINT_HOST, new SharePointStandIn());
		char[] password = "standin".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/standin.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", exchange -> {
			try {
				String host = exchange.getRequestHeaders().getFirst("Host");
				HttpHandler handler = hosts.get(host != null ? host.replaceFirst(":\\d+$", "") : "");
				if (handler != null) {
					handler.handle(exchange);
				} else {
					send(exchange, 404, "text/plain", "unknown host " + host);
				}
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e));
			}
		});
		server.start();
	}

	/**
	 * Stops the server, closing its connections.
	 */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	static String body(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * @return the fields of an application/x-www-form-urlencoded body
	 */
	static Map<String, String> form(String body) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}
