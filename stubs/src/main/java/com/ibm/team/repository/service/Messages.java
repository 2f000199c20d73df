/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.repository.service;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The messages of a service: the file messages.properties in the package of the class asked for. */
public class Messages {
    private final ResourceBundle bundle;

    private Messages(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public static Messages getMessages(Class<?> type) {
        return new Messages(ResourceBundle.getBundle(type.getPackage().getName() + ".messages", Locale.ENGLISH,
                type.getClassLoader()));
    }

    public String getClientString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    public String getClientString(String key, Object[] args) {
        return MessageFormat.format(getClientString(key), args);
    }
}
