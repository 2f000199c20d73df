/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.sdk.common;

public class ConcurrentCreationException extends JfsException {
    private static final long serialVersionUID = 1L;

    public ConcurrentCreationException(String message) {
        super(message);
    }
}
