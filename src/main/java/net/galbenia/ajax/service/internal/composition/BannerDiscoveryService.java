/*
 * Finds the banner's navigation URIs (all projects, my stuff, reports, CM server admin,
 * track-and-plan). It queries the Jazz Team Server discovery service for five resource types and
 * reads links off their properties. The result is a BannerEndpoints that also carries the public
 * root URI and the info-center root from the remote root services. With no discovery URL
 * configured, every field but publicRootUri is null. An IOException during discovery is absorbed,
 * so callers get whatever was found before it.
 */
package net.galbenia.ajax.service.internal.composition;

import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;
import com.ibm.team.jfs.app.discovery.IServiceResource;
import com.ibm.team.jfs.app.discovery.IServiceResourceProperty;
import net.galbenia.ajax.service.internal.util.RootServicesUtil;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.service.internal.util.RootServices;

public class BannerDiscoveryService extends AbstractService implements IBannerDiscoveryService {
	private static final String OSLC_CM2_NAMESPACE = "http://open-services.net/ns/cm#";
	private static final String JD_SERVICE_PROPERTY = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/service";

	private static final String ALL_PROJECTS_RESOURCE = "http://galbenia.net/ns/ui#AllProjects";
	private static final String MYSTUFF_TRACK_PLAN_RESOURCE = "http://galbenia.net/ns/ui#MyStuffTrackPlan";
	private static final String SERVER_ADMIN_RESOURCE = "http://galbenia.net/ns/ui#ServerAdmin";
	private static final String SAAS_PROVIDERS_RESOURCES = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/Providers";
	private static final String DOMAIN_PROPERTY = "http://open-services.net/ns/core#domain";
	private static final String LINK_PROPERTY = "http://galbenia.net/ns/ui#link";
	private static final String MY_STUFF_PROPERTY = "http://galbenia.net/ns/ui#myStuff";
	private static final String REPORTS_PROPERTY = "http://galbenia.net/ns/ui#reportsUI";
	private static final String PERSONAL_DASHBOARDS_RESOURCE = "http://galbenia.net/ns/ui/entry#PersonalDashboards";

	@Override
	public BannerEndpoints discoverAllUris(HttpServletRequest request) {
		IServerDescriptionService server = (IServerDescriptionService) getService(IServerDescriptionService.class);
		String discoveryUrl = server.getJazzTeamServerDiscoveryService();
		// Without a discovery service nothing can be looked up. Setting publicRootUri after
		// construction works only because that field is not final.
		if (discoveryUrl == null) {
			BannerEndpoints endpoints = BannerEndpoints.nullEndpoints();
			endpoints.publicRootUri = server.getPublicUriRoot();
			return endpoints;
		}

		IDiscoveryHelper helper = Discovery.getHelper(discoveryUrl);
		// The remote root services for this request supply the info-center root, which is read
		// after the loop.
		RootServicesUtil rootServicesUtil = RootServices.remote(request);

		String allProjectsUri = null;
		String myStuffUri = null;
		String myStuffTrackPlanUri = null;
		String reportsUri = null;
		String serverAdminUri = null;

		try {
			IServiceResource[] resources = helper
					.getServices(new String[] { ALL_PROJECTS_RESOURCE,
							MYSTUFF_TRACK_PLAN_RESOURCE,
							SAAS_PROVIDERS_RESOURCES,
							PERSONAL_DASHBOARDS_RESOURCE,
							SERVER_ADMIN_RESOURCE }, null);
			// For most types the null checks keep only the first usable resource. myStuff from a
			// providers resource is the exception: it overwrites any earlier value, so a providers
			// link beats a personal-dashboards link whatever order they arrive in.
			for (IServiceResource resource : resources) {
				String type = resource.getType();
				if (ALL_PROJECTS_RESOURCE.equals(type)) {
					if (allProjectsUri == null)
						allProjectsUri = getCmDomainLink(resource);
				} else if (SERVER_ADMIN_RESOURCE.equals(type)) {
					if (serverAdminUri == null)
						serverAdminUri = getCmDomainLink(resource);	
				} else if (PERSONAL_DASHBOARDS_RESOURCE.equals(type)) {
					IServiceResourceProperty property = resource
							.getProperty(JD_SERVICE_PROPERTY);
					if (property != null) {
						if (myStuffUri == null)
							myStuffUri = property.getResourceURI();
					}
				} else if (SAAS_PROVIDERS_RESOURCES.equals(type)) {
					IServiceResourceProperty myStuffProperty = resource
							.getProperty(MY_STUFF_PROPERTY);
					if (myStuffProperty != null) {
						myStuffUri = myStuffProperty.getResourceURI();
					}
					if (reportsUri == null) {
						IServiceResourceProperty reportsProperty = resource
								.getProperty(REPORTS_PROPERTY);
						if (reportsProperty != null) {
							reportsUri = reportsProperty.getResourceURI();
						}
					}
				} else if (MYSTUFF_TRACK_PLAN_RESOURCE.equals(type)) {
					if (myStuffTrackPlanUri == null)
						myStuffTrackPlanUri = getCmDomainLink(resource);
				}
			}
		} catch (IOException e) {
			// discovery failures leave the remaining URIs unset
		}

		String publicRootUri = server.getPublicUriRoot();
		String infoCenterRoot = rootServicesUtil.getInfoCenterRoot();
		return new BannerEndpoints(allProjectsUri, myStuffUri, reportsUri,
				publicRootUri, serverAdminUri, myStuffTrackPlanUri,
				infoCenterRoot);
	}

	/**
	 * Returns the resource's link only when its domain property is the OSLC CM 2 namespace. A
	 * missing domain, another domain or a missing link all give null, which lets a later resource
	 * of the same type fill the slot.
	 */
	private static String getCmDomainLink(final IServiceResource resource) {
		IServiceResourceProperty domain = resource
				.getProperty(DOMAIN_PROPERTY);
		if (domain == null)
			return null;
		if (!OSLC_CM2_NAMESPACE.equals(domain.getResourceURI()))
			return null;
		IServiceResourceProperty linkProperty = resource
				.getProperty(LINK_PROPERTY);
		if (linkProperty != null)
			return linkProperty.getResourceURI();
		return null;
	}
}
