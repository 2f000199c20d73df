/*
 * Read-only binding for one application entry in a discovery response; each getter is filled from
 * the XPath on it, evaluated relative to the entry, with the prefixes bound by the namespace
 * annotations.
 */
package net.galbenia.ajax.service.internal.discovery.resource;

import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.Namespaces;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

@Namespaces({ @Namespace(prefix = "jd", uri = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/"),
	      @Namespace(prefix = "dc", uri = "http://purl.org/dc/terms/"),
	      @Namespace(prefix = "rdf", uri = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"),
	      @Namespace(prefix = "oslc", uri = "http://open-services.net/ns/core#")})
public interface Application {
	@XPathLocation(path="oslc:publisher/@rdf:resource")
	public String getPublisher();
        
	@XPathLocation(path="jd:contextRoot")
	public String getContextRoot();
        
	@XPathLocation(path="jd:scope")
	public String getScope();
        
	// Unlike getPublisher, which reads an rdf:resource attribute of oslc:publisher, this reads the
	// text of the dc:publisher element.
	@XPathLocation(path="dc:publisher")
	public String getInstanceName();
        
}
