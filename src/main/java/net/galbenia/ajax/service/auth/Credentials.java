package net.galbenia.ajax.service.auth;

/**
 * Identifies authentication credentials of a remote user against a remote service. 
 */
public abstract class Credentials {

	/**
	 * Credentials object standing for the absence of credentials.
	 */
	static final Credentials NONE = new MissingCredentials();
	
	/**
	 * Holds no state, so the single NONE instance serves every use.
	 */
	static class MissingCredentials extends Credentials {}
	
}
