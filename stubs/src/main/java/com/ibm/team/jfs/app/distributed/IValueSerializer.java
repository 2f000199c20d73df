/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.distributed;

/** Turns a shared value into text and back. */
public interface IValueSerializer<T> {
    String serialize(T value);

    T deserialize(String text);
}
