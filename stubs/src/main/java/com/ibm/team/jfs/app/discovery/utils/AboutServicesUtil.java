/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.discovery.utils;

/** Reads a server's about-services document. Only the unregistered util/AboutServices calls it. */
public class AboutServicesUtil {
    public static AboutServicesUtil instance(String aboutServicesUrl) {
        throw new UnsupportedOperationException("the stand-in platform serves no about-services document");
    }

    public String getInstanceName() {
        throw new UnsupportedOperationException("the stand-in platform serves no about-services document");
    }
}
