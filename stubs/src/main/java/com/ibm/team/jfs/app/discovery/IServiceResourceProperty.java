/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.discovery;

public interface IServiceResourceProperty {
    String getResourceURI();
}
