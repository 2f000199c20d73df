package net.galbenia.ajax.service.internal;

import java.net.URI;

/**
 * Indicates that OAuth authorization is required before the request
 * to the given URI can be completed.
 */
public class OAuthRequiredException extends Exception {
	
	private static final long serialVersionUID = 1L;
	private URI requestUri = null;
	
	public OAuthRequiredException(URI requestUri) {
		this.requestUri = requestUri;
	}
	
	public URI getUri() {
		return requestUri;
	}
}
