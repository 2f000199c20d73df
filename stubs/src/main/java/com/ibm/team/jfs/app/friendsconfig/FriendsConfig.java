/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.friendsconfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.ibm.team.server.standin.Settings;

/**
 * The configured friend servers, from the settings: friend.&lt;id&gt;.rootServices, .consumerKey,
 * .consumerSecret and .oauthDomains (comma-separated).
 */
public class FriendsConfig {
    private final List<IFriend> friends;

    private FriendsConfig(List<IFriend> friends) {
        this.friends = friends;
    }

    public static FriendsConfig getFriendsConfig() {
        List<IFriend> friends = new ArrayList<IFriend>();
        for (String id : Settings.names("friend.")) {
            friends.add(new Friend(id));
        }
        return new FriendsConfig(Collections.unmodifiableList(friends));
    }

    public List<IFriend> getFriends() {
        return friends;
    }

    public IFriend getFriendById(String id) {
        for (IFriend friend : friends) {
            if (friend.getId().equals(id)) {
                return friend;
            }
        }
        return null;
    }

    /** The friend one of whose OAuth domains the URL lies in, or null. */
    public IFriend getFriendMatchForOauthDomain(String url) {
        for (IFriend friend : friends) {
            for (String domain : friend.getOauthDomainURIs()) {
                if (url.equals(domain) || url.startsWith(domain.endsWith("/") ? domain : domain + "/")) {
                    return friend;
                }
            }
        }
        return null;
    }

    public IFriend getFriendMatchForOauthDomain(URI url) {
        return getFriendMatchForOauthDomain(url.toString());
    }

    static final class Friend implements IFriend {
        private final String id;

        Friend(String id) {
            this.id = id;
        }

        private String setting(String name) {
            return Settings.get("friend." + id + "." + name);
        }

        public String getId() {
            return id;
        }

        public URI getRootServicesLocation() {
            String location = setting("rootServices");
            return location == null ? null : URI.create(location);
        }

        public List<String> getOauthDomainURIs() {
            return Settings.list("friend." + id + ".oauthDomains");
        }

        public String getOauthConsumerKey() {
            return setting("consumerKey");
        }

        public String getOauthConsumerSecret() {
            return setting("consumerSecret");
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Friend && ((Friend) other).id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
}
