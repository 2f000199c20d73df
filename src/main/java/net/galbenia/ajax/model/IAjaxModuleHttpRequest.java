package net.galbenia.ajax.model;

/** The parts of the request for a module that a property provider reads. */
public interface IAjaxModuleHttpRequest {
	String getScheme();

	String getLocalAddr();

	int getLocalPort();

	String getContextPath();

	String getServerName();

	int getServerPort();
}
