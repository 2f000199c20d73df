package net.galbenia.ajax.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class ServletUtil {
	/** @return the decoded value of the parameter in the query string alone (a form body is not read), or null */
	public static String queryParam(HttpServletRequest request, String name) {
		return param(request.getQueryString(), name);
	}

	static String param(String rawQuery, String name) {
		MultiValueMap<String, String, List<String>> params = parseEncoded(rawQuery);
		List<String> values = params.get(name);
		return values == null ? null : values.get(0);
	}

	/** @return the absolute URL of the request's context root, as the caller addressed it, without a trailing slash */
	public static String externalContext(HttpServletRequest request) {
		StringBuffer url = request.getRequestURL();
		String path = request.getRequestURI();
		return url.substring(0, url.length() - path.length()) + request.getContextPath();
	}

	/** Parses a form-encoded answer's body. */
	public static MultiValueMap<String, String, List<String>> parseEncodedForm(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		return parseEncoded(entity == null ? null : read(entity.getContent()));
	}

	/** Parses the request's form-encoded body, or its query string when it has no such body. */
	public static MultiValueMap<String, String, List<String>> parseEncodedForm(HttpServletRequest request) throws IOException {
		String contentType = request.getContentType();
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) { //$NON-NLS-1$
			return parseEncoded(read(request.getInputStream()));
		}
		return parseEncoded(request.getQueryString());
	}

	private static String read(InputStream input) throws IOException {
		return StreamUtil.toString(new InputStreamReader(input, StandardCharsets.UTF_8));
	}

	static MultiValueMap<String, String, List<String>> parseEncoded(String text) {
		MultiValueMap<String, String, List<String>> result = new MultiValueMap<String, String, List<String>>();
		if (text != null) {
			for (String pair : text.split("&")) { //$NON-NLS-1$
				if (pair.length() > 0) {
					int eq = pair.indexOf('=');
					String key = eq < 0 ? pair : pair.substring(0, eq);
					String value = eq < 0 ? "" : pair.substring(eq + 1); //$NON-NLS-1$
					result.addValue(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
				}
			}
		}
		return result;
	}

	/** A UTF-8 writer of the response body, gzip-compressed when the caller accepts it; the caller closes it. */
	public static Writer negotiateWriter(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
		OutputStream output = response.getOutputStream();
		String accepted = request.getHeader("Accept-Encoding"); //$NON-NLS-1$
		if (accepted != null && accepted.toLowerCase().contains("gzip")) { //$NON-NLS-1$
			response.setHeader("Content-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
			output = new GZIPOutputStream(output);
		}
		return new OutputStreamWriter(output, StandardCharsets.UTF_8);
	}

	public static void clearCookie(HttpServletResponse response, String name, String path, boolean secure) {
		Cookie cookie = new Cookie(name, ""); //$NON-NLS-1$
		cookie.setPath(path);
		cookie.setMaxAge(0);
		cookie.setSecure(secure);
		response.addCookie(cookie);
	}

	public static void setCookie(HttpServletResponse response, String path, String name, String value, boolean secure) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath(path);
		cookie.setSecure(secure);
		cookie.setHttpOnly(true);
		response.addCookie(cookie);
	}
}
