package net.galbenia.ajax;

/**
 * Values the hosting server gives the framework at start: the system properties
 * net.galbenia.ajax.discoveryServiceUrl and net.galbenia.ajax.frontsideUrl.
 */
public class BootstrapProperties {
	public static final String DISCOVERY_SERVICE_URL = "net.galbenia.ajax.discoveryServiceUrl"; //$NON-NLS-1$
	public static final String FRONTSIDE_URL = "net.galbenia.ajax.frontsideUrl"; //$NON-NLS-1$

	/** @return the team server's discovery service, or null when not configured */
	public static String getDiscoveryServiceUrl() {
		return get(DISCOVERY_SERVICE_URL);
	}

	/** @return this server's public base URL, or null when not configured */
	public static String getFrontsideUrl() {
		return get(FRONTSIDE_URL);
	}

	private static String get(String name) {
		String value = System.getProperty(name);
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}
}
