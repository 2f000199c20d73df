package net.galbenia.ajax.internal.util;

import java.net.URI;

public class URIUtil {
	/** @return the decoded value of the query parameter of the URI, or null (also for a null or bad URI) */
	public static String queryParam(String uri, String name) {
		if (uri == null) {
			return null;
		}
		try {
			return ServletUtil.param(URI.create(uri).getRawQuery(), name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
