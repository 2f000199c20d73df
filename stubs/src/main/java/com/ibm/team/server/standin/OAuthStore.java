/* Stand-in of the platform: the host's part, which starts and serves the bundle as the platform server would. */
package com.ibm.team.server.standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.SimpleOAuthValidator;

/**
 * The platform's OAuth 1.0a provider state: consumers (from the settings consumer.&lt;key&gt;.secret and
 * .functionalAdmin, and the implicit ones), request and access tokens, jauth tokens, and the check of a
 * signed request.
 */
class OAuthStore {
    static final OAuthStore INSTANCE = new OAuthStore();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final SimpleOAuthValidator VALIDATOR = new SimpleOAuthValidator();

    static final class Token {
        final String consumerKey;
        final String token;
        final String secret;
        final String callback;
        volatile String verifier;
        volatile String user;

        Token(String consumerKey, String token, String secret, String callback, String user) {
            this.consumerKey = consumerKey;
            this.token = token;
            this.secret = secret;
            this.callback = callback;
            this.user = user;
        }
    }

    /** Who signed a request: the user (a functional admin: the consumer), the token and its secret, the roles. */
    static final class Principal {
        final String user;
        final String token;
        final String secret;
        final List<String> roles;

        Principal(String user, String token, String secret, List<String> roles) {
            this.user = user;
            this.token = token;
            this.secret = secret;
            this.roles = roles;
        }
    }

    /** key → secret of the implicit consumers */
    private final Map<String, String> implicitConsumers = new ConcurrentHashMap<String, String>();
    private final Map<String, Token> requestTokens = new ConcurrentHashMap<String, Token>();
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<String, Token>();
    /** jauth user token → user */
    private final Map<String, String> userTokens = new ConcurrentHashMap<String, String>();

    static String random() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    String consumerSecret(String key) {
        String implicit = implicitConsumers.get(key);
        return implicit != null ? implicit : Settings.get("consumer." + key + ".secret");
    }

    void addImplicitConsumer(String key, String secret) {
        implicitConsumers.put(key, secret);
    }

    /** The access token an implicit consumer holds for the user; its secret is the consumer's. */
    String implicitToken(String consumerKey, String user) {
        for (Token token : accessTokens.values()) {
            if (token.consumerKey.equals(consumerKey) && user.equals(token.user)) {
                return token.token;
            }
        }
        Token token = new Token(consumerKey, UUID.randomUUID().toString(), consumerSecret(consumerKey), null, user);
        accessTokens.put(token.token, token);
        return token.token;
    }

    /** An access token of the consumer for the user, made now. */
    Token issueAccessToken(String consumerKey, String user) {
        Token token = new Token(consumerKey, UUID.randomUUID().toString(), random(), null, user);
        accessTokens.put(token.token, token);
        return token;
    }

    Token newRequestToken(String consumerKey, String callback) {
        Token token = new Token(consumerKey, UUID.randomUUID().toString(), random(), callback, null);
        requestTokens.put(token.token, token);
        return token;
    }

    /** @return the verifier, or null for an unknown request token */
    String authorize(String requestToken, String user) {
        Token token = requestTokens.get(requestToken);
        if (token == null) {
            return null;
        }
        token.user = user;
        token.verifier = random();
        return token.verifier;
    }

    Token requestToken(String token) {
        return requestTokens.get(token);
    }

    /** Exchanges an authorized request token, whose verifier matches, for an access token of its user. */
    Token exchange(Token requestToken, String verifier) throws OAuthProblemException {
        if (requestToken.user == null || !requestToken.verifier.equals(verifier) || requestTokens.remove(requestToken.token) == null) {
            throw new OAuthProblemException(OAuth.Problems.TOKEN_REJECTED);
        }
        return issueAccessToken(requestToken.consumerKey, requestToken.user);
    }

    String issueUserToken(String user) {
        String token = random();
        userTokens.put(token, user);
        return token;
    }

    String userOfToken(String userToken) {
        return userToken == null ? null : userTokens.get(userToken);
    }

    /** Checks the signature of a request signed by a consumer and, when given, the token; answers the token (null if none). */
    Token check(OAuthMessage message, Map<String, Token> tokens) throws IOException, OAuthException {
        String secret = consumerSecret(message.getConsumerKey());
        if (secret == null) {
            throw new OAuthProblemException(OAuth.Problems.CONSUMER_KEY_UNKNOWN);
        }
        OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, message.getConsumerKey(), secret, null));
        Token token = null;
        String tokenValue = message.getToken();
        if (tokenValue != null && !tokenValue.isEmpty()) {
            token = tokens.get(tokenValue);
            if (token == null || !token.consumerKey.equals(message.getConsumerKey())) {
                throw new OAuthProblemException(OAuth.Problems.TOKEN_REJECTED);
            }
            accessor.tokenSecret = token.secret;
        }
        try {
            VALIDATOR.validateMessage(message, accessor);
        } catch (java.net.URISyntaxException e) {
            throw new OAuthProblemException(OAuth.Problems.PARAMETER_REJECTED);
        }
        return token;
    }

    Token checkRequestTokenRequest(OAuthMessage message) throws IOException, OAuthException {
        return check(message, requestTokens);
    }

    /** Who signed the request with an access token; a consumer signing with no token is a functional admin, if so configured. */
    Principal verify(String method, String url, String authorization) throws IOException, OAuthException {
        OAuthMessage message = new OAuthMessage(method, url, OAuthMessage.decodeAuthorization(authorization));
        Token token = check(message, accessTokens);
        if (token != null) {
            return new Principal(token.user, token.token, token.secret, roles(token.user));
        }
        if (!Settings.flag("consumer." + message.getConsumerKey() + ".functionalAdmin")) {
            throw new OAuthProblemException(OAuth.Problems.PERMISSION_DENIED);
        }
        List<String> roles = new ArrayList<String>();
        roles.add("JazzAdmins");
        return new Principal(message.getConsumerKey(), "", "", roles);
    }

    /** The signed-in user of the request: the container's, the one whose access token signed it, or the one of its jauth token; null when none. */
    String identify(HttpServletRequest request) {
        String user = request.getRemoteUser();
        String authorization = request.getHeader("Authorization");
        if (user == null && authorization != null && authorization.startsWith("OAuth ")) {
            try {
                return verify(request.getMethod(), OAuthServlets.url(request), authorization).user;
            } catch (IOException | OAuthException e) {
                return null;
            }
        }
        if (user == null && authorization != null && authorization.startsWith("jauth user_token=")) {
            return userOfToken(authorization.substring("jauth user_token=".length()).trim());
        }
        return user;
    }

    /** The users file's entries, user: password,role,...: the password and roles of the user, or null. */
    static List<String> userEntry(String user) {
        try {
            for (String line : Files.readAllLines(Paths.get(Settings.get("users")))) {
                int colon = line.indexOf(':');
                if (!line.startsWith("#") && colon > 0 && line.substring(0, colon).trim().equals(user)) {
                    List<String> entry = new ArrayList<String>();
                    for (String part : line.substring(colon + 1).split(",")) {
                        entry.add(part.trim());
                    }
                    return entry;
                }
            }
            return null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<String> roles(String user) {
        List<String> entry = user == null ? null : userEntry(user);
        return entry == null ? new ArrayList<String>() : entry.subList(1, entry.size());
    }
}
