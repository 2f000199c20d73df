/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.repository.common.model;

import java.util.UUID;

/** A user of the platform. */
public class Contributor {
    public static final UUID GUEST_UUID = UUID.nameUUIDFromBytes("guest".getBytes());
    public static final Contributor GUEST = new Contributor(GUEST_UUID);

    private final UUID itemId;

    public Contributor(UUID itemId) {
        this.itemId = itemId;
    }

    public UUID getItemId() {
        return itemId;
    }
}
