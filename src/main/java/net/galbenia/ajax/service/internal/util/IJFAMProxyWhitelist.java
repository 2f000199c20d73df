package net.galbenia.ajax.service.internal.util;

/**
 * This interface is used to map request url
 * to white list entries.
 * 
 */
public interface IJFAMProxyWhitelist {
	/**
	 * Get list of white list entries
	 * 
	 * @return List of white list entries
	 */
	public String[] getProxyWhiteListUrls();

	/**
	 * Check whether request url is in whitelist or not.
	 * 
	 * @param requestUrl Request url/path to be checked for in white list
	 * 
	 * @return True if whitelisted
	 */
	public boolean isWhitelisted(String requestUrl);
}
