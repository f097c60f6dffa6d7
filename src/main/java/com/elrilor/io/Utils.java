package com.elrilor.io;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

public class Utils {

	private static HttpClient client;

	/** One client for all tasks; its pooled connection manager lets parallel downloads share it. */
	@SuppressWarnings("deprecation")
	public static synchronized HttpClient getHTTPClient() {
		if (client == null) {
			PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
			// At most 32 open connections in all and 16 to any one host.
			manager.setMaxTotal(32);
			manager.setDefaultMaxPerRoute(16);
			client = new DefaultHttpClient(manager);
		}
		return client;
	}
}
