package net.galbenia.ajax;

/** The X-Frame-Options the administrator set for the application and for its web modules. */
public interface IXFrameOptionsService {
	/** @return the normalized option, or null when not set or not valid */
	String getApplicationXFrameOption();

	/** @return the normalized option, or null when not set or not valid */
	String getModuleXFrameOption();
}
