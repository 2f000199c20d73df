/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.http.util;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;

public class HostUtil {
    public static HttpHost uriToHost(String uri) throws URISyntaxException {
        URI parsed = new URI(uri);
        if (parsed.getHost() == null) {
            throw new URISyntaxException(uri, "No host");
        }
        return new HttpHost(parsed.getHost(), effectivePort(parsed), parsed.getScheme());
    }

    /** Same scheme, host and port, default ports counted. */
    public static boolean authorityEquiv(URI a, URI b) {
        return a.getHost() != null && b.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
                && String.valueOf(a.getScheme()).equalsIgnoreCase(String.valueOf(b.getScheme()))
                && effectivePort(a) == effectivePort(b);
    }

    private static int effectivePort(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
