/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.auth;

import java.util.Set;

/** A user identified by the platform's identity pool. */
public class Identity {
    private final String userId;
    private final Set<String> roles;
    private final String authToken;
    private final String authSecret;

    public Identity(String userId, Set<String> roles, String authToken, String authSecret) {
        this.userId = userId;
        this.roles = roles;
        this.authToken = authToken;
        this.authSecret = authSecret;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getAuthSecret() {
        return authSecret;
    }
}
