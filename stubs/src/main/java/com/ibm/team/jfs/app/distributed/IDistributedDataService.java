/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.distributed;

/** Values shared by all nodes of a cluster. */
public interface IDistributedDataService {
    boolean isInCluster();

    <T> IDistributedValue<T, DistributedOperationException> getValueHolder(String name, IValueSerializer<T> serializer);
}
