/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.sdk.storage;

/** A named area that holds resources. */
public interface IStorageArea extends IResource {
    enum HistoryMode { NONE, ALL }

    void setHistoryMode(HistoryMode mode);
}
