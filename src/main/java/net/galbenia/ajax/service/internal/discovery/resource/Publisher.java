/*
 * Exposes the publisher block of a discovery document as typed getters. Each method is bound by an
 * XPath under oslc:Publisher, and its prefixes resolve through the namespace table declared on the
 * interface. All six values come back as strings.
 */
package net.galbenia.ajax.service.internal.discovery.resource;

import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.Namespaces;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

@Namespaces({ 
	@Namespace(prefix = "jd", uri = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/"),
	@Namespace(prefix = "jfs", uri = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/"),
	@Namespace(prefix = "dcterms", uri = "http://purl.org/dc/terms/"),
	@Namespace(prefix = "oslc", uri = "http://open-services.net/ns/core#"),
	@Namespace(prefix = "rdf", uri = "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
 })
public interface Publisher {

	@XPathLocation(path="oslc:Publisher/dcterms:title")
	public String getTitle();

	@XPathLocation(path="oslc:Publisher/dcterms:description")
	public String getDescription();

	@XPathLocation(path="oslc:Publisher/dcterms:identifier")
	public String getIdentifier();

	@XPathLocation(path="oslc:Publisher/jfs:version")
	public String getVersion();

	// Unlike the other getters, this reads an attribute, the rdf:resource reference on the icon
	// element, rather than element text.
	@XPathLocation(path="oslc:Publisher/oslc:icon/@rdf:resource")
	public String getIcon();

	@XPathLocation(path="oslc:Publisher/jfs:instanceName")
	public String getInstanceName();	
}
