/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.discovery;

/** One service the discovery document lists: its type and its properties. */
public interface IServiceResource {
    String getType();

    /** @return null when the service has no such property */
    IServiceResourceProperty getProperty(String propertyUri);
}
