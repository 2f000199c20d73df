/*
 * Binds a discovery reply for OpenSocial data. getEntries gives one OpenSocialEntry per
 * jfs:OpenSocial child, and each entry then looks one level further down for its providers
 * element. getPublisher reads the dc:publisher text at the reply's own level, apart from the
 * entries.
 */
package net.galbenia.ajax.service.internal.discovery.resource;

import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.Namespaces;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

import java.util.List;

@Namespaces({ @Namespace(prefix = "jd", uri = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/"),
              @Namespace(prefix = "dc", uri = "http://purl.org/dc/terms/"),
              @Namespace(prefix = "rdf", uri = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"),
              @Namespace(prefix = "jfs", uri = "http://galbenia.net/xmlns/foundation/1.0/")})
public interface OpenSocialQuery {

    public static final String QUERY = "http://galbenia.net/xmlns/foundation/1.0/OpenSocial";

    @XPathLocation(path = "jfs:OpenSocial")
    public List<OpenSocialEntry> getEntries();

    @XPathLocation(path = "dc:publisher")
    public String getPublisher();

}
