package net.galbenia.ajax.model;

/** Where the web files of the bundles are served. */
public class WebBundle {
	/** The folder, relative to the public root, under which web files are served. */
	public static final String WEB_ROOT = "web/"; //$NON-NLS-1$

	/** @param bundlePath &lt;bundle&gt;/&lt;path in its web files&gt; */
	public static String resourceUrl(String bundlePath) {
		return WEB_ROOT + bundlePath;
	}
}
