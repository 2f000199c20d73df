/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.oauth;

public class OAuthAccessToken {
    public String token;
    public String secret;

    public OAuthAccessToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
