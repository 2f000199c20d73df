/*
 * Binds a discovery reply for application entries, giving one Application view per jd:Application
 * child element.
 */
package net.galbenia.ajax.service.internal.discovery.resource;

import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

import java.util.List;

@Namespace(prefix = "jd", uri = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/")
public interface ApplicationQuery {
	
	public static final String QUERY = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/Application";

	@XPathLocation(path="jd:Application")
	public List<Application> getApplications();

}
