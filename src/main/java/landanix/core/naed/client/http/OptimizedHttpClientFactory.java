/*
 * Keeps one process-wide factory that, on the first getClient call, builds a single
 * DefaultHttpClient over a pooling connection manager; both accessors are synchronized, so
 * concurrent first calls still create one instance each.
 */
package landanix.core.naed.client.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * One shared HTTP client with a thread-safe connection pool.
 */
public class OptimizedHttpClientFactory {

	private static OptimizedHttpClientFactory instance = null;

	private DefaultHttpClient client = null;

	public static synchronized OptimizedHttpClientFactory getInstance() {
		if (instance == null) {
			instance = new OptimizedHttpClientFactory();
		}
		return instance;
	}

	public synchronized DefaultHttpClient getClient() {
		if (client == null) {
			PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
			// The pool allows at most 200 open connections in all and 100 to any single route.
			manager.setMaxTotal(200);
			manager.setDefaultMaxPerRoute(100);
			client = new DefaultHttpClient(manager);
		}
		return client;
	}
}
