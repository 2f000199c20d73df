/*
 * Answers GET requests with the banner navigation URIs as a JSON object. The URIs come from
 * IBannerDiscoveryService, and the map is written by CompositionService.sendJsonObject.
 */
package net.galbenia.ajax.service.internal.composition;

import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An endpoint that returns the Banner URIs as a JSON object.
 */
public class BannerEndpointService extends TeamRawService {
	/**
	 * Marker interface that identifies this REST service; it declares no methods.
	 */
	public interface IBannerEndpointService extends ITeamRestService {
		
	}
	
	public BannerEndpointService() {
	}

	@Override
	public void perform_GET(String method, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		IBannerDiscoveryService bannerDiscovery = (IBannerDiscoveryService) getService(IBannerDiscoveryService.class);
		BannerEndpoints uris = bannerDiscovery.discoverAllUris(req);
		// Five keys are written, and URIs that discovery did not find go in as null values.
		// publicRootUri and infoCenterRoot are left out of the response.
		Map<String,String> jsonObject = new HashMap<String, String>(3);
		jsonObject.put("allProjects", uris.allProjects); //$NON-NLS-1$
		jsonObject.put("myStuff", uris.myStuff); //$NON-NLS-1$
		jsonObject.put("reports", uris.reports);		 //$NON-NLS-1$
		jsonObject.put("cmServerAdmin", uris.cmServerAdmin); //$NON-NLS-1$
		jsonObject.put("myStuffTrackPlan", uris.myStuffTrackPlan); //$NON-NLS-1$
		CompositionService.sendJsonObject(req, resp, jsonObject);
	}
}
