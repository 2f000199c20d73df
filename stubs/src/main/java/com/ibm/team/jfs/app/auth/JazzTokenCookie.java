/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The cookie that carries a user's access token and secret for the team server. */
public class JazzTokenCookie {
    public static final String JAZZ_AUTH_TOKEN_COOKIE_NAME = "jazz_auth_token";

    private final String token;
    private final String secret;
    private final String realm;

    public JazzTokenCookie(String token, String secret, String realm) {
        this.token = token;
        this.secret = secret;
        this.realm = realm;
    }

    /** The cookie's value. */
    @Override
    public String toString() {
        String value = token + "&" + secret + (realm == null ? "" : "&" + realm);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
