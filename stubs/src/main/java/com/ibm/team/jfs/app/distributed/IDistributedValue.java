/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.distributed;

/** One named value shared by all nodes. */
public interface IDistributedValue<V, E extends Exception> {
    V get() throws E;

    boolean compareAndSet(V expect, V update) throws E;
}
