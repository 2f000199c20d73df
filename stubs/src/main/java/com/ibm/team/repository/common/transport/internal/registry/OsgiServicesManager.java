/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.server.standin.PlatformServices;

/** Finds the platform's services by their type. */
public class OsgiServicesManager {
    public static final OsgiServicesManager INSTANCE = new OsgiServicesManager();

    public Object getServiceByClass(Class<?> type) throws TeamServiceRegistryException {
        Object service = PlatformServices.get(type);
        if (service == null) {
            throw new TeamServiceRegistryException("No service " + type.getName());
        }
        return service;
    }
}
