/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.oauth;

/** Server-internal OAuth consumers with pre-authorized access tokens. */
public interface IOAuthImplicitKeyService {
    /** The consumer key and secret of an implicit consumer, made on first use. */
    KeyAndSecret getKeyAndSecret(String consumerName, String userId);

    /** The access token that consumer holds for that user. */
    String getAccessToken(String consumerKey, String userId);

    public static class KeyAndSecret {
        public final String key;
        public final String secret;

        public KeyAndSecret(String key, String secret) {
            this.key = key;
            this.secret = secret;
        }
    }
}
