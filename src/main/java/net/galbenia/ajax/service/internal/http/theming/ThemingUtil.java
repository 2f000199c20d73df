package net.galbenia.ajax.service.internal.http.theming;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.service.internal.nls.Messages;

import org.apache.http.HttpVersion;
import org.eclipse.osgi.util.NLS;

public class ThemingUtil {
	public static final HttpVersion SERVER_HTTP_PROTOCOL = HttpVersion.HTTP_1_1;

	/**
	 * Only these four status codes have a message key, so any other code makes setStatusLine look
	 * up a null key.
	 */
	private static Map<Integer, String> statusNLSKeyMap = new HashMap<Integer, String>();

	static {
		statusNLSKeyMap.put(400, "HttpStatus.badRequest");
		statusNLSKeyMap.put(500, "HttpStatus.internalServerError");
		statusNLSKeyMap.put(404, "HttpStatus.notFound");
		statusNLSKeyMap.put(200, "HttpStatus.ok");
	}

	public static class Server {

		public static String nlsify(String key, Object... objects) {
			String nlsString = Messages.getServerString(key);
			// One or two arguments use the fixed-arity NLS.bind overloads; any other count,
			// including none, binds the whole array.
			if (objects.length == 1) {
				return NLS.bind(nlsString, objects[0]);
			} else if (objects.length == 2) {
				return NLS.bind(nlsString, objects[0], objects[1]);
			}
			return NLS.bind(nlsString, objects);
		}

		/**
		 * Use this method if NLS message does not have
		 * placeholders(parameters)
		 * 
		 * @param key
		 *            the key to the NLS string
		 * @return the server NLS string for the key
		 */
		public static String nlsify(String key) {
			return Messages.getServerString(key);
		}
	}

	public static class Client {
		public static String nlsify(String key, HttpServletRequest request) {
			return Messages.getClientString(key, request);
		}
	}

	/**
	 * Uses NLS to set an HTTP status line based on client language.
	 * 
	 * @param context
	 *            InvocationContext of the HTTP request.
	 * @param statusCode
	 *            int representing HTTP status.
	 */
	public static void setStatusLine(InvocationContext context, int statusCode) {
		// The reason phrase is localized for the requesting client, while the protocol is always
		// HTTP/1.1.
		String clientString = Messages.getClientString(statusNLSKeyMap
				.get(statusCode), context.getServletRequest());
		context.getResponse().setStatusLine(SERVER_HTTP_PROTOCOL, statusCode,
				clientString);
	}
}
