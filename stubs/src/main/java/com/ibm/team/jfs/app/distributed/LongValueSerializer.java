/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.distributed;

public class LongValueSerializer implements IValueSerializer<Long> {
    public String serialize(Long value) {
        return value == null ? null : value.toString();
    }

    public Long deserialize(String text) {
        return text == null ? null : Long.valueOf(text);
    }
}
