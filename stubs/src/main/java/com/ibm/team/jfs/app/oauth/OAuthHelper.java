/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.oauth;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.server.standin.Settings;

/** OAuth 1.0a as the platform does it (HMAC-SHA1 through net.oauth): signing, token exchange, token cookies and challenges. */
@SuppressWarnings("deprecation")
public class OAuthHelper {
    public static final String JAF_OAUTH_CHAINED_CALLBACK_PARM = "jaf_oauth_chained_callback";
    public static final String JAF_REQUEST_TOKEN_COOKIE_PREFIX = "jaf_oauth_rt_";
    public static final String JAF_ACCESS_TOKEN = "jaf_oauth_token";
    public static final String JAF_ACCESS_TOKEN_SECRET = "jaf_oauth_token_secret";

    private static final JazzHttpClient CLIENT = new JazzHttpClient();

    /** The identity of a caller, as the check-auth service answers it. */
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

    /** The setting secureCookies. */
    public static boolean shouldUseSecureModeForCookies() {
        return Settings.flag("secureCookies");
    }

    /** The Authorization header value that signs a request to the URL; extra oauth_ parameters go into it too. */
    public static String authorization(String method, String url, String consumerKey, String consumerSecret, String token,
            String tokenSecret, String... extra) throws IOException, URISyntaxException {
        OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, consumerKey, consumerSecret, null));
        accessor.accessToken = token;
        accessor.tokenSecret = tokenSecret;
        OAuthMessage message = new OAuthMessage(method, url, OAuth.newList(extra));
        try {
            message.addRequiredParameters(accessor);
        } catch (OAuthException e) {
            throw new IOException(e);
        }
        return message.getAuthorizationHeader(null);
    }

    /** The absolute URL of an outgoing request, also when a client has made its request line relative. */
    private static String absoluteUrl(HttpRequest request, HttpHost target) {
        String uri = request.getRequestLine().getUri();
        if (URI.create(uri).isAbsolute()) {
            return uri;
        }
        if (request instanceof RequestWrapper) {
            return absoluteUrl(((RequestWrapper) request).getOriginal(), target);
        }
        if (target == null) {
            throw new IllegalArgumentException("No target for the relative request " + uri);
        }
        return target.toURI() + uri;
    }

    /** Signs the request with the consumer and the access token. */
    public static void addAuthorizationHeader(HttpRequest request, HttpHost target, OAuthConsumerProperties consumer,
            OAuthAccessToken token, boolean useHeader) throws URISyntaxException, IOException {
        request.setHeader("Authorization", authorization(request.getRequestLine().getMethod(), absoluteUrl(request, target),
                consumer.consumerKey, consumer.consumerSecret, token.token, token.secret));
    }

    public static void addAuthorizationHeader(HttpRequest request, OAuthConsumerProperties consumer,
            OAuthAccessToken token, boolean useHeader) throws URISyntaxException, IOException {
        addAuthorizationHeader(request, null, consumer, token, useHeader);
    }

    public static void addAuthorizationHeader(HttpRequest request, OAuthConsumerProperties consumer,
            OAuthAccessToken token) throws URISyntaxException, IOException, OAuthException {
        addAuthorizationHeader(request, null, consumer, token, true);
    }

    /** POSTs the signed request and reads the form it answers; a status other than 200 is a JfsHttpException. */
    static Map<String, String> postSigned(String url, String authorization, List<NameValuePair> form)
            throws IOException, JfsHttpException {
        HttpPost post = new HttpPost(url);
        if (authorization != null) {
            post.setHeader("Authorization", authorization);
        }
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        HttpResponse response = CLIENT.execute(post);
        try {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new JfsHttpException(response.getStatusLine().getStatusCode(), url + ": " + response.getStatusLine());
            }
            Map<String, String> result = new HashMap<String, String>();
            for (NameValuePair pair : URLEncodedUtils.parse(body, StandardCharsets.UTF_8)) {
                result.put(pair.getName(), pair.getValue());
            }
            return result;
        } finally {
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }

    /** Asks the provider for a request token that calls back to the URL given (oob when null). */
    public static OAuthRequestToken getNewRequestToken(OAuthProviderProperties provider, OAuthConsumerProperties consumer,
            String callback) throws URISyntaxException, JfsHttpException, IOException {
        String authorization = authorization("POST", provider.requestTokenURL, consumer.consumerKey, consumer.consumerSecret,
                null, null, OAuth.OAUTH_CALLBACK, callback == null ? "oob" : callback);
        Map<String, String> answer = postSigned(provider.requestTokenURL, authorization, new ArrayList<NameValuePair>());
        return new OAuthRequestToken(answer.get(OAuth.OAUTH_TOKEN), answer.get(OAuth.OAUTH_TOKEN_SECRET), null);
    }

    public static OAuthRequestToken getNewRequestTokenFromProvider(OAuthProviderProperties provider,
            OAuthConsumerProperties consumer) throws URISyntaxException, JfsHttpException, IOException {
        return getNewRequestToken(provider, consumer, null);
    }

    /** The provider's page where the user authorizes the request token. */
    public static String buildAuthorizationRedirectURL(OAuthProviderProperties provider, String callbackUri,
            OAuthRequestToken requestToken) throws IOException {
        String url = OAuth.addParameters(provider.userAuthorizationURL, OAuth.OAUTH_TOKEN, requestToken.token);
        return callbackUri == null ? url : OAuth.addParameters(url, OAuth.OAUTH_CALLBACK, callbackUri);
    }

    public static OAuthAccessToken exchangeRequestTokenForAccessToken(OAuthProviderProperties provider,
            OAuthConsumerProperties consumer, OAuthRequestToken requestToken)
            throws IOException, URISyntaxException, JfsHttpException, OAuthInvalidOrExpiredTokenException {
        String authorization = authorization("POST", provider.accessTokenURL, consumer.consumerKey, consumer.consumerSecret,
                requestToken.token, requestToken.secret, OAuth.OAUTH_VERIFIER, requestToken.verifier == null ? "" : requestToken.verifier);
        Map<String, String> answer;
        try {
            answer = postSigned(provider.accessTokenURL, authorization, new ArrayList<NameValuePair>());
        } catch (JfsHttpException e) {
            if (e.getStatus() == HttpServletResponse.SC_UNAUTHORIZED) {
                throw new OAuthInvalidOrExpiredTokenException(e.getMessage());
            }
            throw e;
        }
        return new OAuthAccessToken(answer.get(OAuth.OAUTH_TOKEN), answer.get(OAuth.OAUTH_TOKEN_SECRET));
    }

    /**
     * Challenges the caller: a new request token, kept in a cookie, and a 401 that names the page where the
     * user authorizes it, calling back to this application's /oauthCallback.
     */
    public static void updateResponseForAuthentication(OAuthConsumerProperties consumer,
            OAuthProviderProperties provider, HttpServletRequest request, HttpServletResponse response,
            Object requestToken, boolean legacy) throws IOException {
        String context = request.getRequestURL().toString();
        context = context.substring(0, context.length() - request.getRequestURI().length()) + request.getContextPath();
        try {
            OAuthRequestToken token = getNewRequestToken(provider, consumer, context + "/oauthCallback");
            Cookie cookie = new Cookie(JAF_REQUEST_TOKEN_COOKIE_PREFIX + token.token, token.secret);
            cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
            cookie.setSecure(shouldUseSecureModeForCookies());
            response.addCookie(cookie);
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setHeader("X-jazz-web-oauth-url", buildAuthorizationRedirectURL(provider, null, token));
            response.setHeader("WWW-Authenticate", "OAuth realm=\"" + provider.userAuthorizationURL + "\"");
        } catch (URISyntaxException | JfsHttpException e) {
            throw new IOException(e);
        }
    }

    /** The access token of the token cookies, or null. */
    public static OAuthAccessToken getAccessTokenFromRequest(HttpServletRequest request) {
        String token = null;
        String secret = null;
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().equals(JAF_ACCESS_TOKEN)) {
                    token = cookie.getValue();
                } else if (cookie.getName().equals(JAF_ACCESS_TOKEN_SECRET)) {
                    secret = cookie.getValue();
                }
            }
        }
        return token == null || secret == null ? null : new OAuthAccessToken(token, secret);
    }

    /**
     * Asks the check-auth service who made the request: it checks an OAuth signature of the request, or
     * other credentials of it; with a consumer key it also answers an access token of that consumer for the user.
     */
    public static OAuthPrincipal getPrincipalFromServletRequest(HttpServletRequest request, String checkAuthUrl,
            String consumerKey) throws IOException {
        if (checkAuthUrl == null) {
            throw new IOException("No check-auth service");
        }
        String url = request.getRequestURL() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("method", request.getMethod()));
        form.add(new BasicNameValuePair("url", url));
        form.add(new BasicNameValuePair("authorization", String.valueOf(request.getHeader("Authorization"))));
        if (consumerKey != null) {
            form.add(new BasicNameValuePair("consumer_key", consumerKey));
        }
        try {
            Map<String, String> answer = postSigned(checkAuthUrl, null, form);
            String roles = answer.get("roles");
            return new OAuthPrincipal(answer.get("user_principal"), answer.get("token"), answer.get("token_secret"),
                    roles == null || roles.isEmpty() ? new String[0] : roles.split(","));
        } catch (JfsHttpException e) {
            throw new IOException(e);
        }
    }

    /** Reads a cookie of an outgoing request's Cookie headers. */
    private static String cookie(HttpRequest request, String name) {
        for (Header header : request.getHeaders("Cookie")) {
            for (String pair : header.getValue().split(";\\s*")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    public static boolean hasAccessToken(HttpRequest request, String tokenCookieName, String secretCookieName) {
        return getAccessTokenFromRequest(request, tokenCookieName, secretCookieName) != null;
    }

    public static OAuthAccessToken getAccessTokenFromRequest(HttpRequest request, String tokenCookieName,
            String secretCookieName) {
        String token = cookie(request, tokenCookieName);
        String secret = cookie(request, secretCookieName);
        return token == null || secret == null ? null : new OAuthAccessToken(token, secret);
    }

    /** Whether the request is the callback of an authorized request token: oauth_token and oauth_verifier, with the token's cookie. */
    public static boolean hasAuthorizedRequestToken(HttpRequest request) {
        return getAuthorizedRequestTokenFromRequest(request) != null;
    }

    public static OAuthRequestToken getAuthorizedRequestTokenFromRequest(HttpRequest request) {
        Map<String, String> query = new HashMap<String, String>();
        for (NameValuePair pair : URLEncodedUtils.parse(URI.create(request.getRequestLine().getUri()), StandardCharsets.UTF_8)) {
            query.put(pair.getName(), pair.getValue());
        }
        String token = query.get(OAuth.OAUTH_TOKEN);
        String secret = token == null ? null : cookie(request, JAF_REQUEST_TOKEN_COOKIE_PREFIX + token);
        return secret == null || query.get(OAuth.OAUTH_VERIFIER) == null ? null
                : new OAuthRequestToken(token, secret, query.get(OAuth.OAUTH_VERIFIER));
    }
}
