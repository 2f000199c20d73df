package net.galbenia.ajax.internal.util;

public class JavaScriptUtil {
	/** Drops indentation, blank lines and whole-line // comments; the code itself is left as it is. */
	public static String minify(String script) {
		StringBuilder result = new StringBuilder(script.length());
		for (String line : script.split("\r?\n")) { //$NON-NLS-1$
			String trimmed = line.trim();
			if (trimmed.length() > 0 && !trimmed.startsWith("//")) { //$NON-NLS-1$
				result.append(trimmed).append('\n');
			}
		}
		return result.toString();
	}
}
