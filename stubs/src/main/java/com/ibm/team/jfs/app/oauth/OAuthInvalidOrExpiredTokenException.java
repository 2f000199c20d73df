/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.oauth;

/** The stored token was refused by the provider. */
public class OAuthInvalidOrExpiredTokenException extends Exception {
    private static final long serialVersionUID = 1L;

    public OAuthInvalidOrExpiredTokenException(String message) {
        super(message);
    }
}
