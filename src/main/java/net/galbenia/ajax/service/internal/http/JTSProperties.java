/*
 * Lazily loads the JTS friend entry and the OAuth and service settings derived from it, then
 * caches them in static fields. Each getter is synchronized on the class and calls init first, so
 * the first caller does the loading and later callers get the cached values. init finds the friend
 * whose OAuth domain matches the discovery service URL, then reads the check-auth URL, the realm
 * and the OAuth endpoints from that friend's rootservices document.
 */
package net.galbenia.ajax.service.internal.http;

import net.galbenia.ajax.service.internal.util.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ajax.internal.util.TraceSupport;

class JTSProperties {
	static final TraceSupport LOG = TraceSupport.create("net.galbenia.ajax.service/auth.DelegatedAuthProvider"); //$NON-NLS-1$

	static String jtsProxy;
	static String jtsCheckAuth;
	static String jtsOAuthRealm;
	static OAuthConsumerProperties jtsConsumer;
	static OAuthProviderProperties jtsProvider;
	static IFriend jts;

	static synchronized String getJTSCheckAuth() {
		init();
		return jtsCheckAuth;
	}

	public static synchronized OAuthConsumerProperties getJTSConsumerProps() {
		init();
		return jtsConsumer;
	}

	static synchronized String getJTSOAuthRealm() {
		init();
		return jtsOAuthRealm;
	}

	public static synchronized OAuthProviderProperties getJTSProviderProps() {
		init();
		return jtsProvider;
	}

	public static synchronized IFriend getJTS() {
		init();
		return jts;
	}

	static synchronized String getJTSProxy() {
		init();
		return jtsProxy;
	}

	/**
	 * jtsConsumer is assigned last and serves as the loaded flag, so if any earlier step throws,
	 * the next call repeats the whole load. The getters here call init while holding the class
	 * lock.
	 */
	static void init() {
		if (jtsConsumer == null) {
			FriendsConfig config = FriendsConfig.getFriendsConfig();
			if (config != null) {
				jts = config.getFriendMatchForOauthDomain(BootstrapProperties.getDiscoveryServiceUrl());
			}

			// jts stays null when there is no FriendsConfig or no friend matches; throwing here
			// leaves jtsConsumer null so a later call tries again.
			if (jts == null) {
				LOG.error("Unable to find a friend entry for the JTS"); //$NON-NLS-1$
				throw new IllegalStateException("Unable to find a friend entry for the JTS"); //$NON-NLS-1$
			}

			jtsCheckAuth = RootServicesUtil.instance(jts.getRootServicesLocation().toString()).getService("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "jauthCheckAuthUrl"); //$NON-NLS-1$ //$NON-NLS-2$
			jtsOAuthRealm = RootServicesUtil.instance(jts.getRootServicesLocation().toString()).getOauthRealmName();
			jtsProxy = jts.getOauthDomainURIs().get(0) + "proxy?uri="; //$NON-NLS-1$

			String friendsRootservice = jts.getRootServicesLocation().toString();
			RootServicesUtil rootServicesUtil = RootServicesUtil.instance(friendsRootservice);
			jtsProvider = new OAuthProviderProperties(rootServicesUtil.getOauthRequestTokenUrl(), rootServicesUtil.getOauthUserAuthorizationUrl(), rootServicesUtil.getOauthAccessTokenUrl());

			jtsConsumer = new OAuthConsumerProperties(jts.getOauthConsumerKey(), jts.getOauthConsumerSecret());
		}
	}

}
