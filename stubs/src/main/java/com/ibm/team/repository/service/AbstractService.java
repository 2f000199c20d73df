/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.repository.service;

import java.util.HashMap;
import java.util.Map;

import com.ibm.team.server.standin.PlatformServices;

/** Base of the platform's services: configuration properties and the service registry. */
public abstract class AbstractService {
    private final Map<String, Object> configuration = new HashMap<String, Object>();

    /** Called by the host once the configuration is set. */
    protected void activate() {
    }

    public Object getConfigurationProperty(String name) {
        return configuration.get(name);
    }

    public <T> T getService(Class<T> type) {
        return PlatformServices.get(type);
    }

    /** Host side: sets the configuration and activates the service. */
    public void activate(Map<String, ?> properties) {
        configuration.putAll(properties);
        activate();
    }
}
