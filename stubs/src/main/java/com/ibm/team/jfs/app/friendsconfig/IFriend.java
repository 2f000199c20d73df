/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.friendsconfig;

import java.net.URI;
import java.util.List;

/** A server this one is friends with: OAuth consumer key and secret, and its root services. */
public interface IFriend {
    String getId();

    URI getRootServicesLocation();

    List<String> getOauthDomainURIs();

    String getOauthConsumerKey();

    String getOauthConsumerSecret();
}
