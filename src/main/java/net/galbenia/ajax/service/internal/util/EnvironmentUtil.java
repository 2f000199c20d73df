package net.galbenia.ajax.service.internal.util;

import com.ibm.team.jfs.app.AppModeUtil;

import org.eclipse.core.runtime.Platform;

/** Utility class to support building code that will run in different
 * applications.
 *
 * In order to run in a non-repository application, hooks or code
 * that would otherwise fail at runtime must be excluded or otherwise
 * guarded from running in the non-repository application.
 *
 * To support this, utility methods are provided to determine at runtime
 * the type of application being run.
 *
 */
public class EnvironmentUtil {
	private static Boolean repoServiceExists = null;
	private static Boolean legacyMode = null;
	
	public static boolean hasLocalRepository() {
		Boolean result = repoServiceExists;
		if (result == null) {
			result = checkIfRepoServiceExists();
			// Only a true result is cached, so while the bundle is absent every call repeats the
			// bundle lookup.
			if (result.booleanValue()) {
				repoServiceExists = result;
			}
		}
		return result.booleanValue();
	}

	private static Boolean checkIfRepoServiceExists() {
		// A local repository counts as present only when the repository service bundle is
		// installed.
		if (Platform.getBundle("com.ibm.team.repository.service") != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return <code>true</code> only when the proxy runs in its legacy mode, which nothing turns on
	 */
	public static boolean isProxyLegacyMode() {
		return legacyMode != null && legacyMode.booleanValue();
	}

	/**
	 * @return <code>false</code> if a local repository is present and delegated authentication is not used. Otherwise, returns <code>true</code>
	 */
	public static boolean isDelegatingAuthentication() {
		// Without a local repository this always returns true.
		if (hasLocalRepository() && !AppModeUtil.useDelegatedAuthentication())
			return false;
		else
			return true;
	}
}
