package net.galbenia.ajax.service.internal.composition;

import javax.servlet.http.HttpServletRequest;

/** Discovers all the banner uris for a request. */

public interface IBannerDiscoveryService {
	/**
	 * Returns the endpoints for one request; the field infoCenterRoot may be null.
	 */
	public BannerEndpoints discoverAllUris(HttpServletRequest request);
}
