/*
 * Read-only binding for one OpenSocial entry. All three getters read attributes of the same
 * jfs:openSocialGadgetProviders child: the resource URL, the publisher and the scope, so an entry
 * without that child yields no values.
 */
package net.galbenia.ajax.service.internal.discovery.resource;

import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.Namespaces;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

@Namespaces({ @Namespace(prefix = "jd", uri = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/"),
	  @Namespace(prefix = "dc", uri = "http://purl.org/dc/terms/"),
	  @Namespace(prefix = "rdf", uri = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"),
	  @Namespace(prefix = "jfs", uri = "http://galbenia.net/xmlns/foundation/1.0/")})
public interface OpenSocialEntry {
	
	@XPathLocation(path="jfs:openSocialGadgetProviders/@rdf:resource")
	public String getOpenSocialGadgetProviders();

	@XPathLocation(path="jfs:openSocialGadgetProviders/@dc:publisher")
	public String getPublisher();

	@XPathLocation(path="jfs:openSocialGadgetProviders/@jd:scope")
	public String getScope();

}
