/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.distributed;

public class StringValueSerializer implements IValueSerializer<String> {
    public String serialize(String value) {
        return value;
    }

    public String deserialize(String text) {
        return text;
    }
}
