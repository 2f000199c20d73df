/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.server.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The settings of the running stand-in platform (one settings file). */
public class Settings {
    private static volatile Properties current = new Properties();

    static void set(Properties properties) {
        current = properties;
    }

    public static String get(String key) {
        String value = current.getProperty(key);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    public static String get(String key, String fallback) {
        String value = get(key);
        return value == null ? fallback : value;
    }

    public static boolean flag(String key) {
        return Boolean.parseBoolean(get(key, "false"));
    }

    /** A comma-separated setting as a list; empty when unset. */
    public static List<String> list(String key) {
        List<String> result = new ArrayList<String>();
        String value = get(key);
        if (value != null) {
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    result.add(part.trim());
                }
            }
        }
        return result;
    }

    /** The names of the keys that start with the prefix, the prefix left off, up to the next dot. */
    public static List<String> names(String prefix) {
        List<String> result = new ArrayList<String>();
        for (String key : current.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                String name = key.substring(prefix.length()).split("\\.")[0];
                if (!result.contains(name)) {
                    result.add(name);
                }
            }
        }
        return result;
    }
}
