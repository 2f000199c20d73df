/*
 * Read-only binding for one authentication entry in a discovery response. Each URL getter reads
 * the rdf:resource attribute of its jfs element, so an element with only text content gives no
 * URL. getPublisher instead reads the text of dc:publisher.
 */
package net.galbenia.ajax.service.internal.discovery.resource;

import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.Namespaces;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

@Namespaces({ @Namespace(prefix = "jd", uri = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/"),
	  @Namespace(prefix = "dc", uri = "http://purl.org/dc/terms/"),
	  @Namespace(prefix = "rdf", uri = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"),
	  @Namespace(prefix = "jfs", uri = "http://galbenia.net/xmlns/foundation/1.0/")})
public interface Jauth {
	
	@XPathLocation(path="jfs:jauthIssueTokenUrl/@rdf:resource")
	public String getIssueTokenUrl();

	@XPathLocation(path="jfs:jauthCheckTokenUrl/@rdf:resource")
	public String getCheckTokenUrl();
	
	@XPathLocation(path="jfs:jauthRevokeTokenUrl/@rdf:resource")
	public String getRevokeTokenUrl();
	
	@XPathLocation(path="jfs:jauthCheckAuthUrl/@rdf:resource")
	public String getCheckAuthUrl();

	@XPathLocation(path="jfs:jauthSSORealmMembers/@rdf:resource")
	public String getSsoAuthRealm();

	@XPathLocation(path="jfs:jauthProxyUrl/@rdf:resource")
	public String getProxyUrl();

	@XPathLocation(path="dc:publisher")
	public String getPublisher();

}
