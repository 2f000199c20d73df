/*
 * Keeps the running activator and its bundle context in fields from OSGi start to stop, so other
 * framework code can reach the bundle.
 */
package net.galbenia.ajax.internal;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** The framework bundle's activator; keeps the running instance. */
public class Activator implements BundleActivator {
	private static volatile Activator instance;

	private BundleContext context;

	public static Activator instance() {
		return instance;
	}

	public void start(BundleContext context) throws Exception {
		this.context = context;
		instance = this;
	}

	public void stop(BundleContext context) throws Exception {
		instance = null;
		this.context = null;
	}

	/**
	 * Valid only between start and stop; after stop the context is null.
	 */
	public Bundle getBundle() {
		return context.getBundle();
	}
}
