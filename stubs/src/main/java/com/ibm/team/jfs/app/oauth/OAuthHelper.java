/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.oauth;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;

import com.ibm.team.jfs.app.http.JfsHttpException;

/** OAuth 1.0a as the platform does it: signing, token cookies, challenges and token exchange. */
public class OAuthHelper {
    public static final String JAF_OAUTH_CHAINED_CALLBACK_PARM = "jaf_oauth_chained_callback";
    public static final String JAF_REQUEST_TOKEN_COOKIE_PREFIX = "jaf_oauth_rt_";
    public static final String JAF_ACCESS_TOKEN = "jaf_oauth_token";
    public static final String JAF_ACCESS_TOKEN_SECRET = "jaf_oauth_token_secret";

    private static final String FRIEND_JOB = "friend OAuth and the delegating mode (issue 4)";

    /** The identity of an OAuth-signed caller, as the check-auth service answers it. */
    public static class OAuthPrincipal {
        private final String name;
        private final String accessToken;
        private final String tokenSecret;
        private final String[] roles;

        public OAuthPrincipal(String name, String accessToken, String tokenSecret, String[] roles) {
            this.name = name;
            this.accessToken = accessToken;
            this.tokenSecret = tokenSecret;
            this.roles = roles;
        }

        public String getName() {
            return name;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getTokenSecret() {
            return tokenSecret;
        }

        public String[] getRoles() {
            return roles;
        }
    }

    public static boolean shouldUseSecureModeForCookies() {
        throw new UnsupportedOperationException(FRIEND_JOB);
    }

    public static void addAuthorizationHeader(HttpRequest request, HttpHost target, OAuthConsumerProperties consumer,
            OAuthAccessToken token, boolean useHeader) throws URISyntaxException, IOException {
        throw new UnsupportedOperationException(FRIEND_JOB);
    }

    public static void addAuthorizationHeader(HttpRequest request, OAuthConsumerProperties consumer,
            OAuthAccessToken token, boolean useHeader) throws URISyntaxException, IOException {
        addAuthorizationHeader(request, null, consumer, token, useHeader);
    }

    public static void addAuthorizationHeader(HttpRequest request, OAuthConsumerProperties consumer,
            OAuthAccessToken token) throws URISyntaxException, IOException, net.oauth.OAuthException {
        addAuthorizationHeader(request, null, consumer, token, true);
    }

    public static void updateResponseForAuthentication(OAuthConsumerProperties consumer,
            OAuthProviderProperties provider, HttpServletRequest request, HttpServletResponse response,
            Object requestToken, boolean legacy) throws IOException {
        throw new UnsupportedOperationException(FRIEND_JOB);
    }

    public static OAuthAccessToken getAccessTokenFromRequest(HttpServletRequest request) {
        throw new UnsupportedOperationException(FRIEND_JOB);
    }

    public static OAuthPrincipal getPrincipalFromServletRequest(HttpServletRequest request, String checkAuthUrl,
            String consumerKey) throws IOException {
        throw new UnsupportedOperationException(FRIEND_JOB);
    }

    public static OAuthAccessToken exchangeRequestTokenForAccessToken(OAuthProviderProperties provider,
            OAuthConsumerProperties consumer, OAuthRequestToken requestToken)
            throws IOException, URISyntaxException, JfsHttpException, OAuthInvalidOrExpiredTokenException {
        throw new UnsupportedOperationException(FRIEND_JOB);
    }

    public static boolean hasAccessToken(HttpRequest request, String tokenCookieName, String secretCookieName) {
        throw new UnsupportedOperationException(FRIEND_JOB);
    }

    public static OAuthAccessToken getAccessTokenFromRequest(HttpRequest request, String tokenCookieName,
            String secretCookieName) {
        throw new UnsupportedOperationException(FRIEND_JOB);
    }

    public static boolean hasAuthorizedRequestToken(HttpRequest request) {
        throw new UnsupportedOperationException(FRIEND_JOB);
    }

    public static OAuthRequestToken getAuthorizedRequestTokenFromRequest(HttpRequest request) {
        throw new UnsupportedOperationException(FRIEND_JOB);
    }

    public static OAuthRequestToken getNewRequestTokenFromProvider(OAuthProviderProperties provider,
            OAuthConsumerProperties consumer) throws URISyntaxException, JfsHttpException, IOException {
        throw new UnsupportedOperationException(FRIEND_JOB);
    }

    public static String buildAuthorizationRedirectURL(OAuthProviderProperties provider, String callbackUri,
            OAuthRequestToken requestToken) {
        throw new UnsupportedOperationException(FRIEND_JOB);
    }
}
