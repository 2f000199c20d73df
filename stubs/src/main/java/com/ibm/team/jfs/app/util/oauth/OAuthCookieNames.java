/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.util.oauth;

import java.util.Set;

import org.apache.http.HttpRequest;

import com.ibm.team.jfs.app.friendsconfig.IFriend;

/** The names of the cookies that hold a friend's OAuth access token in the browser. */
public class OAuthCookieNames {
    private final IFriend friend;
    private final String contextPath;

    public OAuthCookieNames(HttpRequest request, IFriend friend, String contextPath, Set<IFriend> allFriends) {
        this.friend = friend;
        this.contextPath = contextPath;
    }

    public String getAccessTokenName() {
        return "jazzOAuthToken_" + friend.getId();
    }

    public String getAccessTokenSecretName() {
        return "jazzOAuthTokenSecret_" + friend.getId();
    }

    public String getCookiePath() {
        return contextPath == null || contextPath.isEmpty() ? "/" : contextPath;
    }

    /** A whole Set-Cookie value that maps the friend's realm to these cookie names. */
    public String getRealmMappingCookie() {
        return "jazzOAuthRealm_" + friend.getId() + "=" + friend.getId() + "; Path=" + getCookiePath();
    }
}
