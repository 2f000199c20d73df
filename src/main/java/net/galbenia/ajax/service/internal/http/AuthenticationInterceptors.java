package net.galbenia.ajax.service.internal.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpDateGenerator;

/**
 * An implementation of {@link HttpRequestInterceptor} and {@link HttpResponseInterceptor} that knows how to process authentication in the
 * face of 401s, etc.
 * 
 */
public class AuthenticationInterceptors implements HttpRequestInterceptor, HttpResponseInterceptor {
	// HTTP date format used for cookie expiry dates
	private final DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

	{
		dateFormat.setTimeZone(HttpDateGenerator.GMT);
	}

	/** Formatted date representing the beginning of time, used to delete cookies */
	private final String THE_PAST = dateFormat.format(new Date(0));

	/** Simple string representing a colon */
	private static final String COLON = ":"; //$NON-NLS-1$

	/** Authenticated user id. This value is set by requestInterceptor and is used by responseInterceptor. */
	private static final String CTX_USER_ID = "net.galbenia.ajax.service.context.user-name"; //$NON-NLS-1$

	/** Marks posted credentials as new. This value is set by requestInterceptor and is used by responseInterceptor. */
	private static final String CTX_CREDENTIALS_ARE_NEW = "net.galbenia.ajax.service.context.credentials-are-new"; //$NON-NLS-1$

	/** path suffix simply expresses that the cookie applies to all paths at that server */
	private static final String PATH_SUFFIX = "; path=/";

	private static final String UTF_8 = "UTF-8"; //$NON-NLS-1$ 

	/**
	 * Constructs a new instance of this object.
	 */
	public AuthenticationInterceptors() {
		super();
	}

	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		String credentials = null;

		final Header[] userId = request.getHeaders("X-com-ibm-team-userId"); //$NON-NLS-1$
		final Header[] password = request.getHeaders("X-com-ibm-team-password"); //$NON-NLS-1$
		if (userId != null && userId.length == 1 && password != null && password.length == 1) { // if POSTED credentials are present
			credentials = new String(Base64.encodeBase64(
					new StringBuilder(userId[0].getValue().trim()).append(COLON).append(password[0].getValue().trim()).toString().getBytes(UTF_8)));

			// 1. clear existing credentials
			doLogout(context, null);

			// 2. set temporary context variables for use by the responseInterceptor to store the cookie at login time.
			context.setAttribute(CTX_CREDENTIALS_ARE_NEW, new Boolean(true));
			context.setAttribute(CTX_USER_ID, userId[0].getValue());
		} else { // no posted credentials -> use those in the http session
			final HttpSession session = getSession(context);
			credentials = (String) session.getAttribute("net.galbenia.ajax.service.context.credentials"); //$NON-NLS-1$
		}
		if (credentials != null) { // if credentials are present
			context.setAttribute("net.galbenia.ajax.service.context.credentials", credentials); //$NON-NLS-1$
		}
	}

	public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) { // If 401 -> transform to 200 with a marker header
			doLogout(context, response); // Remove all existing credentials and expire the user name cookie

			// Set a 200 status code and set authentication message header 
			response.setStatusCode(HttpStatus.SC_OK);
			// Marker header telling the client that authentication is required
			response.addHeader("X-com-ibm-team-repository-web-auth-msg", "authrequired"); //$NON-NLS-1$ //$NON-NLS-2$
			final String authRequiredMsg = "Authentication required";
			response.setHeader("Content-Length", new Integer(authRequiredMsg.getBytes(UTF_8).length).toString());

			// Finally, set the response body with authentication required message
			final BasicHttpEntity entity = new BasicHttpEntity();
			response.setEntity(entity);
			entity.setContent(new ByteArrayInputStream(authRequiredMsg.getBytes(UTF_8)));
		} else { // handle credentials
			Boolean credentialsAreNew = (Boolean) context.getAttribute(CTX_CREDENTIALS_ARE_NEW);
			if (credentialsAreNew != null && credentialsAreNew.booleanValue()) {
				storeCredentials(context);

				String username = (String) context.getAttribute(CTX_USER_ID);
				response.addHeader("Set-Cookie", new StringBuilder("net-jazz-ajax-cookie-userName").append("=").append(URLEncoder.encode(username, UTF_8)).append(PATH_SUFFIX).toString()); //$NON-NLS-1$
			}
			Boolean doLogout = (Boolean) context.getAttribute("net.galbenia.ajax.service.context.do-logout"); //$NON-NLS-1$
			if ((doLogout != null && doLogout.booleanValue()))
				doLogout(context, response);
		}
	}

	private void doLogout(HttpContext context, HttpResponse response) {
		HttpSession session = getSession(context);
		session.removeAttribute(CTX_USER_ID);
		session.removeAttribute("net.galbenia.ajax.service.context.credentials"); //$NON-NLS-1$

		if (response != null)
			response.addHeader("Set-Cookie", new StringBuilder("net-jazz-ajax-cookie-userName").append("=; expires=").append(THE_PAST).append(PATH_SUFFIX).toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void storeCredentials(HttpContext context) {
		HttpSession session = getSession(context);
		session.setAttribute("net.galbenia.ajax.service.context.credentials", context.getAttribute("net.galbenia.ajax.service.context.credentials")); //$NON-NLS-1$ //$NON-NLS-2$
		session.setAttribute(CTX_USER_ID, context.getAttribute(CTX_USER_ID));
	}

	/**
	 * Return class:  javax.servlet.http.HttpSession 
	 */
	private HttpSession getSession(HttpContext context) {
		HttpServletRequest servletRequest = (HttpServletRequest) context.getAttribute("javax.servlet.servlet-request"); //$NON-NLS-1$
		return servletRequest.getSession();
	}
}
