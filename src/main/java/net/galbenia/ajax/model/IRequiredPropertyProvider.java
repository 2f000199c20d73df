package net.galbenia.ajax.model;

import org.osgi.framework.BundleContext;

/** Gives the value of a property that the page bootstrap needs. */
public interface IRequiredPropertyProvider {
	char[] getRequiredProperty(String id, IAjaxModuleHttpRequest httpRequest);

	void start(BundleContext context) throws Exception;

	void stop(BundleContext context) throws Exception;
}
