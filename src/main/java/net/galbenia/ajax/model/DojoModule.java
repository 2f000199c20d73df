/*
 * Scans script text for dojo.requireLocalization calls and turns each one into a dependency on the
 * localization bundle it names.
 */
package net.galbenia.ajax.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DojoModule {
	private static final Pattern REQUIRE_LOCALIZATION = Pattern.compile(
			"dojo\\.requireLocalization\\(\\s*[\"']([\\w.]+)[\"']\\s*,\\s*[\"'](\\w+)[\"']"); //$NON-NLS-1$

	/** @return a dependency on &lt;package&gt;.nls.&lt;bundle&gt; for each dojo.requireLocalization call in the script */
	public static List<Dependency> findLocalizationDependencies(String scriptText) {
		List<Dependency> result = new ArrayList<Dependency>();
		Matcher matcher = REQUIRE_LOCALIZATION.matcher(scriptText);
		while (matcher.find()) {
			// For dojo.requireLocalization('my.app', 'strings') this adds my.app.nls.strings; only
			// quoted literal arguments match, and repeated calls add repeated entries.
			result.add(new WebBundleDependency(matcher.group(1) + ".nls." + matcher.group(2))); //$NON-NLS-1$
		}
		return result;
	}
}
