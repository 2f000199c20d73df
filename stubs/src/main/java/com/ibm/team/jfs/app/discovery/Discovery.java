/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.discovery;

/** Reads a discovery service. */
public class Discovery {
    public static IDiscoveryHelper getHelper(String discoveryUrl) {
        throw new UnsupportedOperationException("the banner endpoints (issue 8)");
    }
}
