/*
 * Accepts a POSTed form carrying one or more "uri" values, resolves the caller's remote user, and
 * groups the URIs by the auth provider found for each one. Each URI is then fetched with a GET
 * that accepts either of two compact-rendering XML media types. The result is written back as one
 * JSON object keyed by URI. Each entry holds the fields extracted from the XML, an oauthRequired
 * marker, or an "_err" object. Response handling runs inside a ResponseHandler callback, where
 * processResponse picks a parser by content type and the parse methods fill nested maps through
 * the static XPath extractors, which all instances share.
 */
package net.galbenia.ajax.service.internal.http;

import com.ibm.sistdase.json.JSONSerializer;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.NamespaceContext;

import net.galbenia.ajax.internal.util.MultiValueMap;
import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.internal.util.TraceSupport;
import net.galbenia.ajax.internal.util.XmlExtractor;
import net.galbenia.ajax.internal.util.XmlNamespaceContext;
import net.galbenia.ajax.service.auth.AuthProvider;
import net.galbenia.ajax.service.auth.AuthenticatingClientService;
import net.galbenia.ajax.service.auth.RemoteUser;
import net.galbenia.ajax.service.auth.RemoteUserException;
import net.galbenia.ajax.service.internal.util.XmlUtil;
import net.galbenia.ajax.servlets.LoggingHttpServlet;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CompactRenderingServlet extends LoggingHttpServlet {

  /** The ever-present logger */
  static final TraceSupport logger = TraceSupport.create(CompactRenderingServlet.class.toString());
  
  /** The OSLC compact MIME type */
  static final String OSLC_COMPACT_XML = "application/x-oslc-compact+xml";
  
  /** The RDF compact MIME type */
  static final String JAZZ_COMPACT_RENDERING = "application/x-jazz-compact-rendering";
  
  /** The RDF + OSLC accept header */
  static final String ACCEPT_EITHER = OSLC_COMPACT_XML + ", " + JAZZ_COMPACT_RENDERING + "; q=0.5";

  
  /** The namespaces that we'll be providing. */
  static final XmlNamespaceContext NAMESPACES =
    new XmlNamespaceContext("dc", "http://purl.org/dc/terms/",
                            "rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#",
                            "oslc", "http://open-services.net/ns/core#",
                            "jp", "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/");
  
  /**
   * Paths in this group are evaluated against the parsed document and resolve their prefixes
   * through NAMESPACES; the "jp" forms apply to the application/x-jazz-compact-rendering body.
   */
  static final XmlExtractor<String> TITLE =
    XmlExtractor.stringExtractor("jp:CompactRendering/dc:title", NAMESPACES);
  
  static final XmlExtractor<String> ABBREVIATION =
    XmlExtractor.stringExtractor("jp:CompactRendering/jp:abbreviation", NAMESPACES);
  
  static final XmlExtractor<URI> ICON =
    XmlExtractor.uriExtractor("jp:CompactRendering/jp:icon/@rdf:resource", NAMESPACES);
  
  /**
   * Relative to a preview element returned by PREVIEW_SMALL or PREVIEW_LARGE, not to the document.
   */
  static final XmlExtractor<URI> PREVIEW_URI =
    XmlExtractor.uriExtractor("@rdf:resource", NAMESPACES);
  static final XmlExtractor<Element> PREVIEW_SMALL =
    XmlExtractor.nodeExtractor("jp:CompactRendering/jp:smallPreview", NAMESPACES);
  static final XmlExtractor<Element> PREVIEW_LARGE =
    XmlExtractor.nodeExtractor("jp:CompactRendering/jp:largePreview", NAMESPACES);
  
  /**
   * The leading "//" searches all descendants, so the oslc:Compact element need not be the
   * document root.
   */
  static final XmlExtractor<Element> OSLC_SMALL =
    XmlExtractor.nodeExtractor("//oslc:Compact/oslc:smallPreview/oslc:Preview", NAMESPACES);
  static final XmlExtractor<Element> OSLC_LARGE =
    XmlExtractor.nodeExtractor("//oslc:Compact/oslc:largePreview/oslc:Preview", NAMESPACES);
  
  /**
   * Attribute paths, applied to the same preview element as PREVIEW_URI; they yield Integer values
   * for the width and height keys.
   */
  static final XmlExtractor<Integer> PREVIEW_HEIGHT =
    XmlExtractor.integerExtractor("@jp:preferred_height", NAMESPACES);
  
  static final XmlExtractor<Integer> PREVIEW_WIDTH =
    XmlExtractor.integerExtractor("@jp:preferred_width", NAMESPACES);
  
  static final XmlExtractor<String> OSLC_TITLE =
    XmlExtractor.stringExtractor("//oslc:Compact/dc:title", NAMESPACES);
  
  static final XmlExtractor<String> OSLC_SHORT_TITLE =
    XmlExtractor.stringExtractor("//oslc:Compact/oslc:shortTitle", NAMESPACES);
  
  static final XmlExtractor<String> OSLC_ICON =
    XmlExtractor.stringExtractor("//oslc:Compact/oslc:icon/@rdf:resource", NAMESPACES);
  
  /**
   * This and the following hint extractors are relative to an oslc:Preview element found by
   * OSLC_SMALL or OSLC_LARGE.
   */
  static final XmlExtractor<String> OSLC_DOCUMENT =
    XmlExtractor.stringExtractor("oslc:document/@rdf:resource", NAMESPACES);
  
  static final XmlExtractor<String> OSLC_HINT_WIDTH =
    XmlExtractor.stringExtractor("oslc:hintWidth", NAMESPACES);
  
  static final XmlExtractor<String> OSLC_HINT_HEIGHT =
    XmlExtractor.stringExtractor("oslc:hintHeight", NAMESPACES);
  
  /**
   * Reads the oslc:initialHeight element; parseCompactXMLPreview stores it under the
   * "initialHeight" key.
   */
  static final XmlExtractor<String> OSLC_INITIAL_WIDTH =
    XmlExtractor.stringExtractor("oslc:initialHeight", NAMESPACES);
  
  /**
   * Sets the entry for url to {"_err": {"code": 500, "message": ...}} whatever the failure was;
   * the message is null when the exception carries none.
   */
  void addErrorResponse(String url, Exception x, Map<String, Object> json) {
    Map<String, Object> err = new HashMap<String, Object>();
    Map<String, Object> result = new HashMap<String, Object>();
    err.put("code", 500);
    err.put("message", x.getMessage());
    result.put("_err", err);
    json.put(url, result);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    HttpServletRequest request = AuthenticatingClientService.wrapIfNecessary(req);
    RemoteUser remoteUser;
    try {
      // A RemoteUserException means the response was already completed, for example with a
      // redirect to login, so nothing more may be written here.
      remoteUser = AuthenticatingClientService.instance().getRemoteUser(request, resp);
    }
    catch (RemoteUserException x) {
      return;
    }
    
    // A missing or empty "uri" parameter ends the request with 400 before any remote call is made.
    List<String> uris = ServletUtil.parseEncodedForm(request).get("uri");
    if (uris == null || uris.size() == 0) {
      resp.sendError(400);
      return;
    }
    
    AuthenticatingClientService service = AuthenticatingClientService.instance();
    
    // build a map of AuthProvider->[uri]
    MultiValueMap<AuthProvider, String, List<String>> providerMap =
      new MultiValueMap<AuthProvider, String, List<String>>();
    Map<String, Object> json = new HashMap<String, Object>();

    // batch up the URLs by AuthProvider so that we can get them 
    // all with the same access privs
    for (String uri : uris) {
      AuthProvider authProvider;
      try {
        // A failed lookup is recorded under a null provider rather than dropped, so the URL still
        // reaches getCompactRendering, which throws "Unknown Provider" and yields an "_err" entry
        // for it.
        authProvider = service.authProviderForURL(remoteUser, uri);
      }
      catch (Exception x) {
        authProvider = null;
      }
      providerMap.addValue(authProvider, uri);
    }

    // now grab the compact rendering
    for (AuthProvider provider : providerMap.keySet()) {
      List<String> list = providerMap.get(provider);
      for (String url : list) {
        try {
          // json keeps one entry per distinct URL; if a URL appears more than once, the last
          // result or error written for it is the one returned.
          json.put(url, getCompactRendering(provider, remoteUser, url));
        }
        catch (HttpException x) {
          addErrorResponse(url, x, json);
        }
        catch (IOException x) {
          addErrorResponse(url, x, json);
        }
        catch (ThreadDeath td) {
          throw td; // never swallow ThreadDeath
        }
        catch (Exception x) {
          addErrorResponse(url, x, json);
        }
      }
    }
    
    // The writer comes from ServletUtil.negotiateWriter and is closed in the finally block even
    // when serialization fails.
    resp.setContentType("text/json");
    Writer writer = ServletUtil.negotiateWriter(request, resp);
    try {
      JSONSerializer.serialize(writer, json);
    }
    finally {
      writer.close();
    }
  }
  
  /**
   * Fill out a JSON object with the compact rendering of the given uri.
   * @throws HttpException
   * @throws IOException
   */
  @SuppressWarnings("unchecked")
  Map<String, Object> getCompactRendering(final AuthProvider provider, final RemoteUser remoteUser, final String url) throws IOException, HttpException {
    final Map<String, Object> json = new HashMap<String, Object>();

    // ACCEPT_EITHER gives the OSLC type the default quality of 1 and the other type q=0.5, so a
    // server that offers both should return the OSLC form.
    HttpUriRequest httpRequest = new HttpGet(url);
    httpRequest.setHeader("Accept", ACCEPT_EITHER);
    
    AuthenticatingClientService client = AuthenticatingClientService.instance();
    // A null provider comes from a failed lookup in doPost; it is reported as an HttpException so
    // the caller records an error for this URL.
    if (provider == null)
      throw new HttpException("Unknown Provider");

    // Credentials must be attached before execute, because the handler only inspects the response.
    provider.authenticate(httpRequest, remoteUser);
    ResponseHandler<Boolean> handler = new ResponseHandler<Boolean>() {
      @Override
      public Boolean handleResponse(HttpResponse response)
          throws ClientProtocolException, IOException {
        if (provider.wasNotAuthenticated(response)
              || response.containsHeader("X-jazz-web-oauth-url")) {
          json.put("oauthRequired", true);
          json.put("token", URI.create(url).getAuthority());
          return true;
        }
        return processResponse(response, json);
      }
    };

    // A false result from the handler (non-200 status or an unsupported content type) becomes an
    // "Invalid Response" HttpException, which doPost turns into an "_err" entry.
    boolean success = client.execute(httpRequest, handler);
    if (!success)
      throw new HttpException("Invalid Response");
    return json;
  }
  
  /**
   * Use the response to fill out the given JSON object
   * @param response the HTTP response to a compact rendering request
   * @param json the JSON object to fill
   * @throws IOException
   */
  boolean processResponse(HttpResponse response, Map<String, Object> json) throws IOException {
    String contentType = getContentType(response);
    // Any status other than 200, including redirects and 204, leaves json untouched and reports
    // failure.
    if (response.getStatusLine().getStatusCode() != 200)
      return false;

    if (JAZZ_COMPACT_RENDERING.equals(contentType) ||
         OSLC_COMPACT_XML.equals(contentType)) {
      try {
        // Any failure in parsing or extraction is rethrown as an IOException with the original as
        // its cause, so doPost records it through its IOException branch.
        Document xmlDoc = XmlUtil.parse(response.getEntity().getContent());
        if (JAZZ_COMPACT_RENDERING.equals(contentType)) {
          parseCompactRendering(xmlDoc, json);
        }
        else {
          parseCompactXML(xmlDoc, json);
        }
      }
      catch (Exception x) {
        IOException iox = new IOException();
        iox.initCause(x);
        throw iox;
      }
      return true;
    }
    // Reached for a missing Content-Type too, since getContentType then returns null, which
    // matches neither type.
    return false; // we don't know how to handle the passed content type
  }
  
  void parseCompactXML(Document xmlDoc, Map<String, Object> json) {
    
    Map<String, Object> out = new HashMap<String, Object>();
    // The OSLC results are nested under "oslcCompact", which keeps them apart from
    // "compactRendering" in the same per-URL object.
    json.put("oslcCompact", out);
    // get the title
    out.put("title", OSLC_TITLE.extract(xmlDoc));
    
    // get the short title
    out.put("shortTitle", OSLC_SHORT_TITLE.extract(xmlDoc));
    
    // get the icon
    out.put("icon", OSLC_ICON.extract(xmlDoc));
    
    // get the small and large previews
    Element preview = OSLC_SMALL.extract(xmlDoc);
    // Preview keys are added only when the matching element exists, so clients must expect them to
    // be absent.
    if (preview != null) {
      out.put("smallPreview", parseCompactXMLPreview(preview));
    }
    preview = OSLC_LARGE.extract(xmlDoc);
    if (preview != null) {
      out.put("largePreview", parseCompactXMLPreview(preview));
    }
  }
  
  /**
   * Every hint is kept as the extracted string; no numeric conversion is done here, unlike the
   * integer extractors used for the other format.
   */
  Map<String, Object> parseCompactXMLPreview(Element preview) {
    Map<String, Object> out = new HashMap<String, Object>();
    out.put("document", OSLC_DOCUMENT.extract(preview));
    out.put("hintWidth", OSLC_HINT_WIDTH.extract(preview));
    out.put("hintHeight", OSLC_HINT_HEIGHT.extract(preview));
    out.put("initialHeight", OSLC_INITIAL_WIDTH.extract(preview));
    return out;
  }
  
  void parseCompactRendering(Document xmlDoc, Map<String, Object> json) {
    Map<String, Object> out = new HashMap<String, Object>();
    json.put("compactRendering", out);

    // get the title
    out.put("title", TITLE.extract(xmlDoc));
    // get the abbreviation
    out.put("abbreviation", ABBREVIATION.extract(xmlDoc));
    // get the icon
    URI icon = ICON.extract(xmlDoc);
    // The icon key is added only when an icon URI was found, and it is stored as a string so it
    // serializes as plain JSON text.
    if (icon != null) out.put("icon", icon.toString());
    // get the small and large previews
    Element preview = PREVIEW_SMALL.extract(xmlDoc);
    if (preview != null) {
      // Width and height are stored as the Integer values produced by the attribute extractors;
      // the preview URI is converted to a string for JSON.
      out.put("smallPreview", PREVIEW_URI.extract(preview).toString());
      out.put("smallWidth", PREVIEW_WIDTH.extract(preview));
      out.put("smallHeight", PREVIEW_HEIGHT.extract(preview));
    }
    preview = PREVIEW_LARGE.extract(xmlDoc);
    if (preview != null) {
      out.put("largePreview", PREVIEW_URI.extract(preview).toString());
      out.put("largeWidth", PREVIEW_WIDTH.extract(preview));
      out.put("largeHeight", PREVIEW_HEIGHT.extract(preview));
    }
  }
  
  /**
   * Return the content-type of the body of the given response, without parameters.
   */
  static String getContentType(HttpResponse response) {
    // Only the first Content-Type header is considered.
    Header contentType = response.getFirstHeader("Content-Type");
    if (contentType != null && contentType.getValue() != null) {
      // Appending ";" guarantees indexOf finds one, so "application/x-oslc-compact+xml;
      // charset=UTF-8" gives "application/x-oslc-compact+xml" and "text/xml" gives "text/xml"; the
      // result is neither trimmed nor lower-cased, so the exact-match equals checks in
      // processResponse are case-sensitive.
      String val = contentType.getValue() + ";";
      int end = val.indexOf(";");
      return val.substring(0, end);
    }
    return null;
  }
}
