/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.sdk.storage;

import com.ibm.team.jfs.sdk.common.JfsException;

import java.io.InputStream;
import java.util.Date;

/** One stored resource: its name, content and metadata. */
public interface IResource {
    String getName();

    InputStream getContent() throws JfsException;

    Date getModified();

    void setContent(InputStream content);

    void setContentLength(long length);

    void setCharacterEncoding(String encoding);

    void setContentType(String contentType);

    void setContextUri(String contextUri);
}
