/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.util.oauth;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;

import net.galbenia.ajax.service.internal.util.RootServicesUtil;

/**
 * The OAuth dance with friend servers on behalf of this server's users: the request tokens under way
 * and the access tokens the platform holds for each user, friend and context.
 */
public class OAuthAccessTokenStorageService {
    private static final OAuthAccessTokenStorageService INSTANCE = new OAuthAccessTokenStorageService();

    /** A request token waiting for the user's authorization. */
    private static final class Pending {
        final IFriend friend;
        final String userId;
        final String context;
        final OAuthRequestToken token;

        Pending(IFriend friend, String userId, String context, OAuthRequestToken token) {
            this.friend = friend;
            this.userId = userId;
            this.context = context;
            this.token = token;
        }
    }

    private final Map<String, Pending> pending = new ConcurrentHashMap<String, Pending>();
    /** user id → friend id and context → access token */
    private final Map<String, Map<String, OAuthAccessToken>> accessTokens = new ConcurrentHashMap<String, Map<String, OAuthAccessToken>>();

    public static OAuthAccessTokenStorageService instance() {
        return INSTANCE;
    }

    private static OAuthProviderProperties provider(IFriend friend) {
        RootServicesUtil rootServices = RootServicesUtil.instance(friend.getRootServicesLocation().toString());
        return new OAuthProviderProperties(rootServices.getOauthRequestTokenUrl(),
                rootServices.getOauthUserAuthorizationUrl(), rootServices.getOauthAccessTokenUrl());
    }

    private static OAuthConsumerProperties consumer(IFriend friend) {
        return new OAuthConsumerProperties(friend.getOauthConsumerKey(), friend.getOauthConsumerSecret());
    }

    /**
     * Gets a request token of the friend for the user and answers the friend's page where the user
     * authorizes it; the friend then calls back to baseURL/oauthCallback (with the chained callback).
     *
     * @param legacyClient true to name the callback on the authorization page too, as OAuth 1.0 clients expect
     */
    public String requestAuthenticationURL(IFriend friend, String userId, String context, String baseURL,
            String chainedCallback, boolean legacyClient) throws IOException {
        String callback = baseURL + "/oauthCallback";
        if (chainedCallback != null) {
            callback += "?" + OAuthHelper.JAF_OAUTH_CHAINED_CALLBACK_PARM + "=" + URLEncoder.encode(chainedCallback, StandardCharsets.UTF_8);
        }
        OAuthProviderProperties provider = provider(friend);
        try {
            OAuthRequestToken token = OAuthHelper.getNewRequestToken(provider, consumer(friend), callback);
            pending.put(token.token, new Pending(friend, userId, context, token));
            return OAuthHelper.buildAuthorizationRedirectURL(provider, legacyClient ? callback : null, token);
        } catch (URISyntaxException | JfsHttpException e) {
            throw new IOException(e);
        }
    }

    private static String key(IFriend friend, String context) {
        return friend.getId() + '\n' + context;
    }

    /** The access token the user holds for the friend in the context, or null. */
    public OAuthAccessToken getOAuthAccess(IFriend friend, String userId, String context, String requestToken) {
        Map<String, OAuthAccessToken> tokens = userId == null ? null : accessTokens.get(userId);
        return tokens == null ? null : tokens.get(key(friend, context));
    }

    /** Exchanges an authorized request token for an access token and keeps it; null when that fails. */
    public OAuthAccessToken doExchange(String oauthToken, String oauthVerifier) {
        Pending request = pending.remove(oauthToken);
        if (request == null) {
            return null;
        }
        try {
            OAuthAccessToken token = OAuthHelper.exchangeRequestTokenForAccessToken(provider(request.friend),
                    consumer(request.friend), new OAuthRequestToken(request.token.token, request.token.secret, oauthVerifier));
            storeOauthAccess(request.userId, request.friend, request.context, token);
            return token;
        } catch (IOException | URISyntaxException | JfsHttpException | OAuthInvalidOrExpiredTokenException e) {
            return null;
        }
    }

    /** Forgets every access token the user holds. */
    public void removeOauthAccess(String userId) {
        if (userId != null) {
            accessTokens.remove(userId);
        }
    }

    /** Keeps an access token of the user for the friend in the context. */
    public void storeOauthAccess(String userId, IFriend friend, String context, OAuthAccessToken token) {
        accessTokens.computeIfAbsent(userId, k -> new ConcurrentHashMap<String, OAuthAccessToken>()).put(key(friend, context), token);
    }
}
