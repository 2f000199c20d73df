package net.galbenia.ajax.service.internal.composition;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class CacheAssist {
	/**
	 * This method checks to see if the client has a cached version of this content. If so a "Not
	 * Modified" response is sent and true is returned.
	 */
	public static boolean trySendNotModified(HttpServletRequest req, HttpServletResponse resp, CompositionFile.Info info) {
		return trySendNotModified(req, resp, info.etag);
	}
	
	/**
	 * This method checks to see if the client has a cached version of this content. If so a "Not
	 * Modified" response is sent and true is returned.
	 */
	public static boolean trySendNotModified(HttpServletRequest req, HttpServletResponse resp, String serverETag) {
		String clientETag = req.getHeader("If-None-Match");
		if (clientETag == null) return false;
		if (!clientETag.equals(serverETag)) return false;
		resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		return true;
	}
	
	public static void addCacheResponseHeaders(HttpServletResponse resp, CompositionFile.Info info) {
		String etag = info.etag;
		addCacheResponseHeaders(resp, etag);
	}
	
	public static void addCacheResponseHeaders(HttpServletResponse resp, String etag) {
		resp.addHeader("ETag", etag);
	}
}
