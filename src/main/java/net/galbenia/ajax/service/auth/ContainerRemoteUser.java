package net.galbenia.ajax.service.auth;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.service.internal.util.EnvironmentUtil;

import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

/**
 * {@link RemoteUser} subtype for users that have been authenticated by the servlet container.
 */
class ContainerRemoteUser extends RemoteUser {
		
	final String id;
	final String auth;
	
	/**
	 * User id and Authorization header are captured once, at construction.
	 */
	ContainerRemoteUser(HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
		this.id = request.getRemoteUser();
		this.auth = request.getHeader("Authorization");
	}
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean isUserInRole(String role) {
		return request.isUserInRole(role);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	void processLocalRequest(HttpRequest httpRequest, HttpContext context) {
		// Authorization is forwarded only when the original request carried one.
		if(auth != null) {
			httpRequest.setHeader("Authorization", auth);
		}
		
		 // The outgoing Cookie headers are replaced, not merged, by the original request's. Each
		 // is kept as its own header.
		 Enumeration<String> cookies = request.getHeaders("Cookie");
		 
		 // Remove all the cookies we had.
		 httpRequest.removeHeaders("Cookie");
		 
		 // Add all the cookies from the original request.
		 while(cookies.hasMoreElements()) {
			 httpRequest.addHeader("Cookie", cookies.nextElement());
		 }
	}
	
	/**
	 * Returns null when the container has no authenticated user or authentication is delegated.
	 * Callers must handle null.
	 */
	static RemoteUser create(HttpServletRequest request, HttpServletResponse response) {
		// Not used when authentication is delegated.
		if(request.getRemoteUser() != null && !EnvironmentUtil.isDelegatingAuthentication()) {
			return new ContainerRemoteUser(request, response);
		}
		return null;
	}
}
