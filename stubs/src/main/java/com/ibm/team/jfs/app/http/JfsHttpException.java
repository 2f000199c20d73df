/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.http;

/** A remote platform service answered with an error status. */
public class JfsHttpException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int status;

    public JfsHttpException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
