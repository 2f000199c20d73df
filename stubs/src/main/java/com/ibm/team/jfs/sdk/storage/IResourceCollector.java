/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.sdk.storage;

public interface IResourceCollector {
    /** @return true to go on with the next resource */
    boolean acceptResource(String name);
}
