/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.sdk.common;

/** Base of the storage service's errors. */
public class JfsException extends Exception {
    private static final long serialVersionUID = 1L;

    public JfsException(String message) {
        super(message);
    }
}
