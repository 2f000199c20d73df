/*
 * Keeps named boolean flags in a map; the constructor presets both known keys to false so that
 * is() can read them, and is() throws for any key never set.
 */
package net.galbenia.ajax.service.internal.http;

import java.util.HashMap;

public class ThemeHandlerState extends HashMap<String, Object> {

	public static final String MISSING_OAUTH_IMPLICIT_KEY_SERVICE = "missing.oauth.implicit.key.service";
	public static final String FORBIDDEN_STORAGE_ACCESS = "forbidden.storage.access";

	public ThemeHandlerState() {
		put(MISSING_OAUTH_IMPLICIT_KEY_SERVICE, false);
		put(FORBIDDEN_STORAGE_ACCESS, false);
	}

	/**
	 * A stored null counts as unset, so it throws an Error.
	 */
	public boolean is(String key) {
		if (get(key) != null)
			return (Boolean) get(key);
		throw new Error("Unexpected");
	}
}
