/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.util.oauth;

/** Keeps of a Cookie header only what may go to another host of the SSO realm. */
public interface ICookieFilter {
    String filter(String host, String cookieHeader);

    void resetCache();

    String filterGadget(String host, String cookies);

    boolean isGadgetWhitelisted(String gadgetURI);
}
