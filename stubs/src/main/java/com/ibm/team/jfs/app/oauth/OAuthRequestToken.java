/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.oauth;

public class OAuthRequestToken {
    public String token;
    public String secret;
    public String verifier;

    public OAuthRequestToken(String token, String secret, String verifier) {
        this.token = token;
        this.secret = secret;
        this.verifier = verifier;
    }
}
