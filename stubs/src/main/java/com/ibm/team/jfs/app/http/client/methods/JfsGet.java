/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.http.client.methods;

import org.apache.http.client.methods.HttpGet;

/** A GET that asks for the given content type. */
public class JfsGet extends HttpGet {
    public JfsGet(String uri, String contentType) {
        super(uri);
        if (contentType != null) {
            setHeader("Accept", contentType);
        }
    }
}
