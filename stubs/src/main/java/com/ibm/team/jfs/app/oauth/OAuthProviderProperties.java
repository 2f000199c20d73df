/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.oauth;

public class OAuthProviderProperties {
    public String requestTokenURL;
    public String userAuthorizationURL;
    public String accessTokenURL;

    public OAuthProviderProperties(String requestTokenURL, String userAuthorizationURL, String accessTokenURL) {
        this.requestTokenURL = requestTokenURL;
        this.userAuthorizationURL = userAuthorizationURL;
        this.accessTokenURL = accessTokenURL;
    }
}
