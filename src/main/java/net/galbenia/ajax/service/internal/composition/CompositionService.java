/*
 * Serves the banner, navbar, banner CSS and banner menu script for both GET and POST, choosing the
 * resource by the last path segment. getOrPost checks the path and dispatches to a handler. The
 * banner and navbar handlers gather links from IBannerDiscoveryService and from request
 * parameters, then render HTML through BannerTemplate or NavbarTemplate. They return it as
 * text/html or, when a callback parameter is given, as a script call that also carries a logged-in
 * flag. The CSS and menu script answers carry etags and reply not-modified when the client's etag
 * matches. Errors are written as plain text with a status code.
 */
package net.galbenia.ajax.service.internal.composition;

import com.ibm.sistdase.json.JSONSerializer;
import com.ibm.team.repository.common.AllowAnonymousAccess;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.ParameterizedTemplate;
import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.model.RenderContext;
import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.service.internal.nls.ClientMessages;

public class CompositionService extends TeamRawService {

	/**
	 * Name of the query parameter that turns HTML answers into a script call and appends a guarded
	 * call to the menu script.
	 */
	private static final String CALLBACK = "callback"; //$NON-NLS-1$

	// callback names are written into scripts, so only dotted identifiers are accepted
	private static final Pattern SAFE_CALLBACK = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*"); //$NON-NLS-1$

	@AllowAnonymousAccess
	public interface ICompositionService extends ITeamRestService {
		// marker interface
	}
	
	private static final Pattern SLASH = Pattern.compile("/"); //$NON-NLS-1$

	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		getOrPost(request, response);
	}

	public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		getOrPost(request, response);
	}

	private void getOrPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getPathInfo();
		// Splitting keeps the leading empty string and drops trailing ones, so
		// "/composition/banner.html" gives ["", "composition", "banner.html"]. A null path gives
		// zero parts and is rejected with 400, as is any path that does not yield exactly three
		// parts.
		String[] parts = path == null ? new String[0] : SLASH.split(path);
		if (parts.length != 3) {
			sendError(request, response, HttpServletResponse.SC_BAD_REQUEST,
					"did not request a resource in the path, e.g, '/banner-top.html'"); //$NON-NLS-1$
			return;
		}
		IServerDescriptionService serverDescription = getService(IServerDescriptionService.class);
		// Only the last segment selects the resource. The middle segment is not inspected.
		String resourceName = parts[parts.length - 1];
		try {
			if (resourceName.equals("banner.html") || resourceName.equals("banner-top.html")) { //$NON-NLS-1$ //$NON-NLS-2$
				sendBanner(request, response, serverDescription);
				return;
			}
			if (resourceName.equals("navbar.html") || resourceName.equals("banner-bottom.html")) { //$NON-NLS-1$ //$NON-NLS-2$
				sendNavbar(request, response);
				return;
			}
			// All three CSS names serve the same banner stylesheet resource.
			if (resourceName.equals("jaas.css") || resourceName.equals("jazzone-banner.css") || resourceName.equals("clmsaas.css")) { //$NON-NLS-1$ //$NON-NLS-2$
				RenderContext context = RenderContext.internal(request);
				Resource bannerCss = Resource.resolveKey("jazz/css!net.galbenia.ajax.service/jazzone/ui/jazzone-banner.css"); //$NON-NLS-1$
				// The resource is refreshed before its state is read, so the etag matches what
				// write will produce. The not-modified check must run before any header or body is
				// written.
				bannerCss.internalRefresh(context);
				String etag = bannerCss.getState(context).getETag();
				if (CacheAssist.trySendNotModified(request, response, etag))
					return;
				CacheAssist.addCacheResponseHeaders(response, etag);
				response.setContentType("text/css");
				Writer writer = ServletUtil.negotiateWriter(request, response);
				bannerCss.write(writer, context);
				writer.close();
				return;
			}
			if (resourceName.equals("Menu.js") || resourceName.equals("BannerMenu.js")) { //$NON-NLS-1$ //$NON-NLS-2$
				sendBannerMenuJs(request, response);
				return;
			}
			// Any other name ends in 404 with the name echoed in the body.
			sendError(request, response, HttpServletResponse.SC_NOT_FOUND,
					"unknown resource in path: " + resourceName); //$NON-NLS-1$
			return;
		} catch (URISyntaxException e) {
			sendError(request, response, HttpServletResponse.SC_BAD_REQUEST,
					"malformed URL in request"); //$NON-NLS-1$
			return;
		} catch (TeamRepositoryException e) {
			sendError(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					e.getMessage());
			return;
		}
	}



	private void sendBannerMenuJs(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// BANNER_MENU_JS is a template entry, so contentMasterTemplate is set here.
		CompositionFile.Info scriptInfo = CompositionFile.BANNER_MENU_JS.get();
		
		String callbackFunction = request.getParameter(CALLBACK);
		// The name is rejected before any other work, since it is spliced into script text below.
		if (callbackFunction != null && !SAFE_CALLBACK.matcher(callbackFunction).matches()) {
			sendError(request, response, HttpServletResponse.SC_BAD_REQUEST,
					"invalid callback function name"); //$NON-NLS-1$
			return;
		}
		
		IBannerDiscoveryService bannerDiscoveryService = getService(IBannerDiscoveryService.class);
		BannerEndpoints endpoints = bannerDiscoveryService.discoverAllUris(request);
		String infoCenterRoot = endpoints.infoCenterRoot; // may be null!
		
		RenderContext context = RenderContext.internal(request);
		// The etag mixes the file timestamp with the locale, the callback and the info center
		// root. Clients with different values therefore never match each other's cached copy.
		String localeEtag = scriptInfo.getLocaleEtag(context.locale, callbackFunction, infoCenterRoot);
		if (CacheAssist.trySendNotModified(request, response, localeEtag))
			return;
		
		// Each request fills its own instance created from the shared master template.
		ParameterizedTemplate template = scriptInfo.contentMasterTemplate.newInstance();
		template.getParameter("infoCenterRoot").append(infoCenterRoot == null ? "" : infoCenterRoot); //$NON-NLS-1$
		// Every template parameter, including infoCenterRoot, is looked up as
		// "TopBannerTemplate.<key>". A message starting with "!" marks a missing key and leaves
		// the parameter untouched.
		for (String key : template.getParameters()) {
			String message = ClientMessages.getString("TopBannerTemplate." + key, request);
			if (message.startsWith("!"))
				continue; // missing key
			template.getParameter(key).append(message);
		}
		
		// Cache headers are set only on a full response, after the not-modified check has passed.
		CacheAssist.addCacheResponseHeaders(response, localeEtag);
		
		String script = template.getResult();
		// With callback "app.ready" the script ends with "if (app.ready) app.ready();".
		if (callbackFunction != null)
			script += String.format("if (%s) %s();", callbackFunction, callbackFunction); //$NON-NLS-1$
		
		sendStaticJavaScript(request, response, script);
	}

	/**
	 * Returns null when the parameter is absent, otherwise the parsed URI as a string. Relative
	 * values with no scheme pass, as do http and https in any letter case. Any other scheme or
	 * unparsable text throws URISyntaxException carrying the input and the parameter name, which
	 * getOrPost turns into 400. For example "/jts/reports" passes and "ftp:x" throws.
	 */
	private static String optionalUrlParam(HttpServletRequest request, String paramName) throws URISyntaxException {
		String urlString = request.getParameter(paramName);
		if (urlString == null)
			return null;
		try {
			URI url = new URI(urlString);
			String scheme = url.getScheme();
			if (scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) //$NON-NLS-1$ //$NON-NLS-2$
				throw new URISyntaxException(urlString, paramName);
			return url.toString();
		} catch(URISyntaxException e) {
			throw new URISyntaxException(urlString, paramName);
		}
	}

	private void sendBanner(HttpServletRequest request,
			HttpServletResponse response,
			IServerDescriptionService serverDescription)
			throws IOException, URISyntaxException, TeamRepositoryException {
		
		String username = request.getParameter("username");
		if (username == null)
			username = ClientMessages.getString("TopBannerTemplate.userMenu", request);
		String logoutUrl = request.getParameter("logoutUrl"); // no default value
		String selected = request.getParameter("selected"); // no default value

		// Without selected the MY_STUFF link is highlighted. Otherwise the name is resolved among
		// BannerTemplate.ALL_LINKS.
		BannerLink selectedLink = selected == null ? BannerTemplate.MY_STUFF : BannerLink.forBaseName(selected, BannerTemplate.ALL_LINKS);
		
		IBannerDiscoveryService bannerDiscoveryService = getService(IBannerDiscoveryService.class);
		BannerEndpoints uris = bannerDiscoveryService.discoverAllUris(request);
		
		TeamServiceContext context = TeamServiceContext.getCurrent();
		// Admin status comes from the JazzAdmins role in the current service context.
		boolean isAdmin = context.isUserInRole("JazzAdmins"); //$NON-NLS-1$
		
		BannerTemplate.Options options = new BannerTemplate.Options();
		options.selectedLink = selectedLink;
		options.uris = uris;
		options.username = username;
		options.logoutUrl = logoutUrl;
		options.isAdmin = isAdmin;
		options.useDojoMessageReplacement = false;
		String html = BannerTemplate.render(request, options);
		
		// The banner sends no state beyond the isLoggedIn flag.
		sendHtmlOrJsonp(request, response, html, mergeLoggedInState(request, null));
	}

	/**
	 * With a null state the result is an immutable one-entry map holding isLoggedIn. Otherwise
	 * isLoggedIn is put into the caller's map, which must be mutable, and that same map is
	 * returned; {noTAP: true} becomes {noTAP: true, isLoggedIn: false}.
	 */
	private Map<String, Object> mergeLoggedInState(HttpServletRequest request, Map<String, Object> state) {
		Map<String, Object> loggedInState = Collections.singletonMap("isLoggedIn", isLoggedIn(request) );
		if (state == null)
			return loggedInState;
		state.putAll(loggedInState);
		return state;
	}

	/**
	 * A request counts as logged in only when it has a remote user and the authenticated
	 * contributor is not the guest contributor.
	 */
	private boolean isLoggedIn(HttpServletRequest request) {
		if (request.getRemoteUser() == null)
			return false;
		if (getAuthenticatedContributor().getItemId().equals(Contributor.GUEST_UUID))
			return false;
		return true;
	}

	private void sendNavbar(HttpServletRequest request,
			HttpServletResponse response) throws IOException, URISyntaxException {
		IServerDescriptionService server = getService(IServerDescriptionService.class);

		IBannerDiscoveryService bannerDiscoveryService = getService(IBannerDiscoveryService.class);
		
		String trackAndPlanHref = optionalUrlParam(request, "trackAndPlanHref");
		
		String reportsHref = optionalUrlParam(request, "reportsHref");
		
		// Discovery runs only when at least one of the two links was not supplied, and it fills
		// only the missing ones.
		if (trackAndPlanHref == null || reportsHref == null) {
			BannerEndpoints uris = bannerDiscoveryService.discoverAllUris(request);
			if (trackAndPlanHref == null)
				trackAndPlanHref = uris.myStuffTrackPlan;
			
			if (reportsHref == null)
				reportsHref = uris.reports;
		}
		
		String dashboardsHref = optionalUrlParam(request, "dashboardsHref");
		if (dashboardsHref == null) {
			// The text "dashboards" is appended directly to the server URI with no separator
			// added.
			String personalDashboardsHref = server.getJazzTeamServerURI() + "dashboards"; //$NON-NLS-1$
			dashboardsHref = personalDashboardsHref;
		}

		String title = request.getParameter("navbarTitle"); // no default value
		// navbarTitle takes precedence, and bannerBottomTitle is the fallback.
		if (title == null)
			title = request.getParameter("bannerBottomTitle"); // no default value

		// selected should also correspond to one of the options in the master template
		String selected = request.getParameter("selected"); // no default value
		// Without selected no link is marked. Names are resolved among NavbarTemplate.ALL_LINKS.
		BannerLink selectedLink = selected == null ? null : BannerLink.forBaseName(selected, NavbarTemplate.ALL_LINKS);
		
		NavbarTemplate.Options options = new NavbarTemplate.Options();
		options.title = title;
		options.selectedLink = selectedLink;
		options.trackAndPlanHref = trackAndPlanHref;
		options.dashboardsHref = dashboardsHref;
		options.reportsHref = reportsHref;
		String html = NavbarTemplate.render(request, options);
		// render may add noTAP to options.state, so rendering has to happen before that state is
		// merged and sent.
		sendHtmlOrJsonp(request, response, html, mergeLoggedInState(request, options.state));
	}

	/**
	 * A valid callback yields a script call with the HTML and state. An invalid one yields 400.
	 * Without a callback only the HTML is sent and the state is not sent.
	 */
	private static void sendHtmlOrJsonp(HttpServletRequest request,
			HttpServletResponse response, CharSequence html,
			Map<String, ?> state) throws IOException {

		String callback = request.getParameter(CALLBACK); // no default value

		if (callback != null) {
			if (!SAFE_CALLBACK.matcher(callback).matches()) {
				sendError(request, response, HttpServletResponse.SC_BAD_REQUEST,
						"invalid callback function name"); //$NON-NLS-1$
				return;
			}
			sendLikeJsonp(request, response, callback, html, state);
		}
		else {
			sendHtml(request, response, html);
		}
	}

	/**
	 * Writes the script as application/javascript through the negotiated writer and closes it.
	 */
	private static void sendStaticJavaScript(HttpServletRequest request,
			HttpServletResponse response, CharSequence script)
			throws IOException {
		response.setContentType("application/javascript"); //$NON-NLS-1$
		Writer out = ServletUtil.negotiateWriter(request, response);
		out.write(script.toString());
		out.close();
	}

	/**
	 * Serializes json through JSONSerializer as application/json and closes the writer.
	 */
	public static void sendJsonObject(HttpServletRequest request,
			HttpServletResponse response, Object json) throws IOException {
		response.setContentType("application/json"); //$NON-NLS-1$
		Writer out = ServletUtil.negotiateWriter(request, response);
		JSONSerializer.serialize(out, json);
		out.close();
	}

	private static void sendHtml(HttpServletRequest request,
			HttpServletResponse response, CharSequence html) throws IOException {
		response.setContentType("text/html"); //$NON-NLS-1$
		Writer out = ServletUtil.negotiateWriter(request, response);
		out.write(html.toString());
		out.close();
	}

	/**
	 * Output has the form cb("<div>…</div>", {"isLoggedIn":true}); and the second argument is left
	 * out when state is null.
	 */
	private static void sendLikeJsonp(HttpServletRequest request,
			HttpServletResponse response, String callbackFunction,
			CharSequence html, Map<String, ?> state) throws IOException {

		Writer out = ServletUtil.negotiateWriter(request, response);
		response.setContentType("application/javascript"); //$NON-NLS-1$
		out.write(callbackFunction);
		out.write("(");
		writeJavaScriptString(html, out);
		if (state != null) {
			out.write(", ");
			JSONSerializer.serialize(out, state);
		}
		out.write(");");
		out.close();
	}

	/**
	 * Wraps the text in double quotes and puts a backslash before each newline, carriage return,
	 * double quote and backslash. For example a"b\c becomes "a\"b\\c".
	 */
	private static void writeJavaScriptString(CharSequence script, Writer out)
			throws IOException {
		//This is the minimum escape needed to terminate the JavaScript string successfully.
		//We don't try to cope with (invalid) U+2028 or U+2029,
		//if that situation arises, a more heavy duty encoding would be necessary.
		
		out.write('"');
		for (int i = 0; i < script.length(); i++) {
			char c = script.charAt(i);
			switch (c) {
			case '\n':
			case '\r':
			case '"':
			case '\\':

				// The backslash goes before the character, and the character itself is still
				// written on the next line.
				out.write('\\');
				break;
			}
			out.write(c);
		}
		out.write('"');
	}
	
	/**
	 * The status and content type are set before the body is written. The message goes out as
	 * plain text.
	 */
	private static void sendError(HttpServletRequest request, HttpServletResponse response,
			int statusCode, String errorMessage) throws IOException {
		
		response.setContentType("text/plain");
		response.setStatus(statusCode);
		Writer out = ServletUtil.negotiateWriter(request, response);
		out.write(errorMessage);
		out.close();
	}
}
