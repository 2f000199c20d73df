/*
 * Binds a discovery reply for authentication entries, giving one Jauth view per jfs:JAuth child
 * element, bound by QUERY's type URI.
 */
package net.galbenia.ajax.service.internal.discovery.resource;

import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.Namespaces;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

import java.util.List;

@Namespaces({ @Namespace(prefix = "jfs", uri = "http://galbenia.net/xmlns/foundation/1.0/")})
public interface JauthQuery {
	
	public static final String QUERY = "http://galbenia.net/xmlns/foundation/1.0/JAuth";

	@XPathLocation(path="jfs:JAuth")
	public List<Jauth> getJauths();

}
