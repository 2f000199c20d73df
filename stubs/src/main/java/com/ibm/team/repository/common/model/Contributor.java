/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.repository.common.model;

import java.util.UUID;

/** A user of the platform. */
public class Contributor {
    public static final UUID GUEST_UUID = UUID.nameUUIDFromBytes("guest".getBytes());
    public static final Contributor GUEST = new Contributor(GUEST_UUID, "guest");

    private final UUID itemId;
    private final String userId;

    public Contributor(UUID itemId, String userId) {
        this.itemId = itemId;
        this.userId = userId;
    }

    public UUID getItemId() {
        return itemId;
    }

    public String getUserId() {
        return userId;
    }
}
