/*
 * Publishes the one shared CookieFilter instance as an OSGi ICookieFilter service when the bundle
 * starts, and withdraws it on stop through the registration handle kept between the two calls.
 */
package net.galbenia.ajax.service.internal;

import com.ibm.team.jfs.app.util.oauth.ICookieFilter;

import net.galbenia.ajax.service.sso.CookieFilter;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
	
	/**
	 * Set by start and used by stop, so start must run before stop.
	 */
	private ServiceRegistration cookieFilterRegistration;

	public void start(BundleContext context) throws Exception {
		cookieFilterRegistration = context.registerService(ICookieFilter.class.getName(), CookieFilter.getInstance(), null);
	}

	public void stop(BundleContext context) throws Exception {
		cookieFilterRegistration.unregister();
		cookieFilterRegistration = null;
	}

}
