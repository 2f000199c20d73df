/*
 * Builds an HTML page that echoes the incoming HTTP request back to the client. The page lists the
 * request line, every header, and the body text inside a textarea when the request carries an
 * entity. Text taken from the request goes through escapeHtml before it is appended, but the
 * protocol version is appended as it is. The page is then encoded to UTF-8 bytes, and their count
 * is sent as the Content-Length header.
 */
package net.galbenia.ajax.service.internal.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EncodingUtils;

public class RequestEchoHandler implements HttpRequestHandler {

	
	/**
	 * Number of chars read from the body reader on each pass.
	 */
	private final static int BUFFER_SIZE = 8192;

	
	public RequestEchoHandler() {
	}
	
	public void handle(HttpRequest request, HttpResponse response,
					   HttpContext context) throws HttpException, IOException {
		StringBuffer out = new StringBuffer("<html>\n<body>\n");
		
		out.append("<h1>Request Information</h1>\n");
		RequestLine requestLine = request.getRequestLine();
		out.append("<p>- " + escapeHtml(requestLine.getMethod()) + " " + escapeHtml(requestLine.getUri()) + " " +
				  requestLine.getProtocolVersion().toString() + "</p>\n");
		
		out.append("<h2>Header Information</h2>\n");
 		
		for(Header header : request.getAllHeaders()) {
			out.append("<p>- " + escapeHtml(header.getName()) + ": " + escapeHtml(header.getValue()) + "</p>\n");
		}
		
		out.append("<h2>Request Body</h2>\n");
		if(request instanceof HttpEntityEnclosingRequest) {
			HttpEntity inEntity = ((HttpEntityEnclosingRequest)request).getEntity();
			Reader requestEntityReader = new InputStreamReader(inEntity.getContent());
			char[] buffer = new char[BUFFER_SIZE];
			int len = 0;
			out.append("<textarea rows='40' cols='120'>");
			// read returns -1 at end of stream. Each chunk is escaped on its own, which works
			// because escaping looks at one character at a time.
			while((len = requestEntityReader.read(buffer)) != -1) {
				out.append(escapeHtml(new String(buffer, 0, len)));
			}
			out.append("</textarea>\n");
		}
		else {
			out.append("<p><em>None</em></p>\n");
		}
		
		
		out.append("<p></p>\n");
		out.append("</body>\n</html>");
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		// Content-Length must count bytes, not chars. For example, "é" is one char but two UTF-8
		// bytes, so the length comes from this array.
		byte [] bytes = EncodingUtils.getBytes(out.toString(), HTTP.UTF_8);
		response.setHeader(new BasicHeader(HTTP.CONTENT_LEN, new Integer(bytes.length).toString()));
		response.setHeader(new BasicHeader(HTTP.CONTENT_TYPE, "text/html"));
		outEntity.setContent(new ByteArrayInputStream(bytes));
	}
	
	// Escapes request data before it is echoed into the HTML page.
	private static String escapeHtml(String text) {
		// A null input returns null, so string concatenation in the callers would print "null".
		if(text == null) {
			return null;
		}
		// The starting capacity grows as entities expand the text. For example, "<a>" (3 chars)
		// becomes "&lt;a&gt;" (9 chars).
		StringBuilder escaped = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '&': escaped.append("&amp;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&#39;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
