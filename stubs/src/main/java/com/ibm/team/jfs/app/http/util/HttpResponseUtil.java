/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.http.util;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class HttpResponseUtil {
    /** Consumes the entity so that the connection goes back to its pool; the status and headers stay. */
    public static void finalize(HttpResponse response) {
        if (response != null) {
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }
}
