package net.galbenia.ajax.internal;

/** Framework-wide switches. */
public class AjaxFramework {
	/** In development mode web files are reread when they change; set by the system property net.galbenia.ajax.devMode. */
	public static final boolean DEV_MODE = Boolean.getBoolean("net.galbenia.ajax.devMode"); //$NON-NLS-1$
}
