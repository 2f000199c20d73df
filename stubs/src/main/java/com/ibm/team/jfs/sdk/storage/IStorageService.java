/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.sdk.storage;

import com.ibm.team.jfs.sdk.common.JfsException;

/** The platform's in-process storage service. */
public interface IStorageService {
    void findStorageAreas(String contextUri, IResourceCollector collector) throws JfsException;

    void findResources(String areaName, String contextUri, IResourceCollector collector) throws JfsException;

    /** @param areaName null for a top-level storage area */
    IResource fetch(String areaName, String name) throws JfsException;

    IResource newResource(String areaName, String name);

    IStorageArea newStorageArea(String name);

    void save(IResource resource) throws JfsException;

    void delete(IResource resource) throws JfsException;
}
