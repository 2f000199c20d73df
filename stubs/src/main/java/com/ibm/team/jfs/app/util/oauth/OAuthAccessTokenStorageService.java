/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.util.oauth;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

/** The OAuth access tokens the platform holds for each user and friend server. */
public class OAuthAccessTokenStorageService {
    private static final OAuthAccessTokenStorageService INSTANCE = new OAuthAccessTokenStorageService();
    private static final String FRIEND_JOB = "friend OAuth (issue 4)";

    /** user id → friend id → access token */
    private final Map<String, Map<String, OAuthAccessToken>> accessTokens = new ConcurrentHashMap<String, Map<String, OAuthAccessToken>>();

    public static OAuthAccessTokenStorageService instance() {
        return INSTANCE;
    }

    public String requestAuthenticationURL(IFriend friend, String userId, String context, String baseURL,
            String chainedCallback, boolean legacyClient) throws IOException {
        throw new UnsupportedOperationException(FRIEND_JOB);
    }

    public OAuthAccessToken getOAuthAccess(IFriend friend, String userId, String context, String requestToken) {
        Map<String, OAuthAccessToken> tokens = accessTokens.get(userId);
        return tokens == null ? null : tokens.get(friend.getId());
    }

    public OAuthAccessToken doExchange(String oauthToken, String oauthVerifier) {
        throw new UnsupportedOperationException(FRIEND_JOB);
    }

    /** Forgets every access token the user holds. */
    public void removeOauthAccess(String userId) {
        if (userId != null) {
            accessTokens.remove(userId);
        }
    }

    /** Keeps an access token of the user for the friend. */
    public void storeOauthAccess(String userId, IFriend friend, OAuthAccessToken token) {
        accessTokens.computeIfAbsent(userId, k -> new ConcurrentHashMap<String, OAuthAccessToken>()).put(friend.getId(), token);
    }
}
