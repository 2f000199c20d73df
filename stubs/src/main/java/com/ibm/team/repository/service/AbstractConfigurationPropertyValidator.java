/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.repository.service;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/** Checks a service's configuration properties before the host applies them. */
public abstract class AbstractConfigurationPropertyValidator {
    public abstract Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean startup);
}
