/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.http.client;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/** The platform's HTTP client: a thread-safe, pooled client shared by request threads. */
@SuppressWarnings("deprecation")
public class JazzHttpClient extends DefaultHttpClient {
    public JazzHttpClient() {
        super(pooled());
    }

    private static PoolingClientConnectionManager pooled() {
        PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
        manager.setDefaultMaxPerRoute(20);
        manager.setMaxTotal(100);
        return manager;
    }

    /** A new context as the client makes for each execution. */
    public HttpContext createDefaultHttpContext() {
        return createHttpContext();
    }
}
