/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.distributed;

public class DistributedOperationException extends Exception {
    private static final long serialVersionUID = 1L;

    public DistributedOperationException(String message) {
        super(message);
    }
}
