package net.galbenia.ajax.service.internal.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;

public class RequestUtil {

	private static final String COLON = ":"; //$NON-NLS-1$

	private static final String QUESTION_MARK = "?"; //$NON-NLS-1$

	private static final String UTF_8 = "UTF-8"; //$NON-NLS-1$

	private static final String EQUALS = "="; //$NON-NLS-1$

	private static final String AMPERSAND = "&"; //$NON-NLS-1$

	private final static String EMPTY_STRING = ""; //$NON-NLS-1$

	/**
	 * Create URL query part from actual query parameters
	 */
	public static String getQueryString(Map<String, List<String>> queryParams) {
		// Values are URL-encoded but keys are appended as given, e.g. {a=[1, "x y"]} gives
		// "a=1&a=x+y". Pair order follows the map's iteration order, and an empty map gives "".
		String queryString = new String();
		for (String key : queryParams.keySet().toArray(
				new String[queryParams.keySet().size()])) {
			try {
				for (String curValue : queryParams.get(key).toArray(
						new String[queryParams.get(key).size()])) {
					if (!queryString.equals(EMPTY_STRING))
						queryString = queryString.concat(AMPERSAND);
					queryString = queryString.concat(key + EQUALS
							+ URLEncoder.encode(curValue, UTF_8));
				}
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is supported on every Java platform, so this branch is not reached in
				// practice.
				e.printStackTrace();
			}
		}
		return queryString;
	}

	/**
	 * Create URL query part from actual query parameters
	 */
	public static String getSingleValueQueryString(Map<String, String> queryParams) {
		String queryString = new String();
		for (String key : queryParams.keySet().toArray(
				new String[queryParams.keySet().size()])) {
			if (!queryString.equals(EMPTY_STRING))
				queryString = queryString.concat(AMPERSAND);
			try {
				queryString = queryString.concat(key + EQUALS
						+ URLEncoder.encode(queryParams.get(key), UTF_8));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return queryString;
	}

    public static String getEncodedURI(String secPage) {
    	String encoded;
    	try {
    		encoded = URLEncoder.encode(secPage,UTF_8);
		} catch (UnsupportedEncodingException e) {
			// Falls back to the unencoded input. This does not happen for UTF-8 on a standard JVM.
			encoded = secPage;
		}
		return encoded;
	}
	 
 
	/**
	 * Parse URL query part and fill the multi-value query parameters
	 * 
	 * @throws UnsupportedEncodingException
	 */
	public static Map<String, List<String>> getQueryParams(String queryPart)
			throws UnsupportedEncodingException {
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		// An empty query gives an empty map.
		if (!queryPart.equals(EMPTY_STRING)) {
			for (String curParam : queryPart.split(AMPERSAND)) {
				// A pair with no "=" gets an empty string as its value.
				String[] nameValue = curParam.split(EQUALS, 2);
				String name = URLDecoder.decode(nameValue[0], UTF_8);
				String value = new String();
				if (nameValue.length > 1)
					value = URLDecoder.decode(nameValue[1], UTF_8);
				// Repeated names collect their values in arrival order, so "a=1&a=2" maps a to [1,
				// 2].
				if (params.get(name) == null) {
					ArrayList<String> valueList = new ArrayList<String>();
					valueList.add(value);
					params.put(name, valueList);
				} else {
					params.get(name).add(value);
				}
			}
		}
		return params;
	}

	/**
	 * Parse query parameters of the request
	 * 
	 * @throws IOException
	 */
	public static Map<String, List<String>> getQueryParams(HttpRequest request) throws IOException {
		String queryPart = new String();
		// For requests with an entity, the body is parsed as the query and the URL's query string
		// is ignored.
		if (HttpEntityEnclosingRequest.class.isInstance(request)) {
			// Request with a body. We should extract parameters from request body
			byte[] buffer = new byte[8192];
			InputStream inStream = ((HttpEntityEnclosingRequest) request)
					.getEntity().getContent();
			int numBytes;
			// Reads until the stream reports end of input, then decodes all the bytes as UTF-8.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while ((numBytes = inStream.read(buffer)) > 0)
				bytes.write(buffer, 0, numBytes);
			queryPart = bytes.toString(UTF_8);
		} else {
			// Request without a body. We should extract parameters from request URL
			queryPart = request.getRequestLine().getUri();
			// Everything after the first "?" is the query. A URI without one yields no parameters.
			if (queryPart.indexOf(QUESTION_MARK) >= 0)
				queryPart = queryPart.substring(queryPart
						.indexOf(QUESTION_MARK) + 1);
			else
				queryPart = EMPTY_STRING;
		}
		return getQueryParams(queryPart);
	}




	/**
	 * Parse URL query part and fill the single-value query parameters
	 * 
	 * @throws UnsupportedEncodingException
	 */
	public static Map<String, String> getSingleValueQueryParams(String queryPart)
			throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		// Unlike the multi-value parser, null input gives an empty map here.
		if (queryPart == null)
			return params;
		if (!queryPart.equals(EMPTY_STRING)) {
			for (String curParam : queryPart.split(AMPERSAND)) {
				String[] nameValue = curParam.split(EQUALS, 2);
				String name = URLDecoder.decode(nameValue[0], UTF_8);
				String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8)
						: EMPTY_STRING;
				// A repeated name keeps only its last value: "a=1&a=2" maps a to "2".
				params.put(name, value);
			}
		}
		return params;
	}

	/**
	 * Parse query parameters of the request
	 * 
	 * @throws IOException
	 */
	public static Map<String, String> getSingleValueQueryParams(HttpRequest request)
			throws IOException {
		String queryPart = new String();
		if (HttpEntityEnclosingRequest.class.isInstance(request)) {
			// Request with a body. We should extract parameters from request body
			byte[] buffer = new byte[4096];
			InputStream inStream = ((HttpEntityEnclosingRequest) request)
					.getEntity().getContent();
			int numBytes;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while ((numBytes = inStream.read(buffer)) > 0)
				bytes.write(buffer, 0, numBytes);
			queryPart = bytes.toString(UTF_8);
		} else {
			// Request without a body. We should extract parameters from request URL
			queryPart = request.getRequestLine().getUri();
			if (queryPart.indexOf(QUESTION_MARK) >= 0)
				queryPart = queryPart.substring(queryPart
						.indexOf(QUESTION_MARK) + 1);
			else
				queryPart = EMPTY_STRING;
		}
		return getSingleValueQueryParams(queryPart);
	}



	public static String getAuthToken(String userId, String password)
			throws UnsupportedEncodingException {
		// Base64 of "userId:password" in UTF-8, the HTTP Basic credential form, e.g. "a" and "b"
		// give "YTpi".
		return new String(Base64.encodeBase64((userId + COLON + password)
				.getBytes(UTF_8)));
	}
}
