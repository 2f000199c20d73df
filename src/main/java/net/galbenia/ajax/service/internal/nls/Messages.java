/*
 * Resolves message keys: client strings go to ClientMessages with the request's locales, while
 * server strings come from one bundle loaded once for the default locale.
 */
package net.galbenia.ajax.service.internal.nls;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class Messages {
	private static final String BUNDLE_NAME = "net.galbenia.ajax.service.internal.nls.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	
	private Messages() {
	}

	public static String getClientString(String key, HttpServletRequest servletRequest) {
		return ClientMessages.getString(key, servletRequest);
	}

	public static String getServerString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back wrapped in exclamation marks, so "abc" yields "!abc!".
			return '!' + key + '!';
		}
	}
}
