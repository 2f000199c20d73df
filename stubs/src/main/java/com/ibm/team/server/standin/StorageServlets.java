/* Stand-in of the platform: the host's part, which starts and serves the bundle as the platform server would. */
package com.ibm.team.server.standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jena.query.Query;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.QuerySolution;
import org.apache.jena.query.ResultSet;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFParser;

import com.ibm.juno.core.xml.XmlUtils;
import com.ibm.team.jfs.sdk.common.JfsException;

/**
 * The platform's storage service over HTTP (/storage, /storage/&lt;area&gt;, /storage/&lt;area&gt;/&lt;name&gt;)
 * and its query service (/query?query=&lt;SPARQL&gt;), which runs the query over the stored RDF.
 * Both take signed-in or OAuth-signed callers only.
 */
class StorageServlets {

    static String base() {
        return Settings.get("publicUrl") + "/storage";
    }

    /** Refuses a caller who is neither signed in nor OAuth-signed. */
    static boolean refused(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (OAuthStore.INSTANCE.identify(request) != null) {
            return false;
        }
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        return true;
    }

    static String url(Storage.Item item) {
        return base() + "/" + (item.area == null ? item.name : item.area + "/" + item.name);
    }

    static class StorageService extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private final Storage storage;

        StorageService(Storage storage) {
            this.storage = storage;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if (refused(request, response)) {
                return;
            }
            String path = request.getPathInfo() == null ? "" : request.getPathInfo().replaceFirst("^/", "");
            String[] parts = path.isEmpty() ? new String[0] : path.split("/", 2);
            String method = request.getMethod();
            String ifMatch = request.getHeader("If-Match");
            synchronized (storage) {
                Storage.Item area = parts.length == 0 ? null : storage.area(parts[0]);
                Storage.Item item = parts.length < 2 || area == null ? area : area.resources.get(parts[1]);
                if (method.equals("POST") && parts.length < 2 && (parts.length == 0 || area != null)) {
                    create(request, response, parts.length == 0 ? null : parts[0]);
                } else if (item == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                } else if (method.equals("GET") || method.equals("HEAD")) {
                    send(response, item);
                    response.getOutputStream().write(item.content);
                } else if (!method.equals("PUT") && !method.equals("DELETE")) {
                    response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                } else if (ifMatch != null && !ifMatch.trim().isEmpty() && !ifMatch.equals(item.etag())) {
                    response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
                } else if (method.equals("PUT")) {
                    item.setContent(request.getInputStream());
                    if (request.getContentType() != null) {
                        item.setContentType(request.getContentType());
                    }
                    save(item);
                    send(response, item);
                } else {
                    try {
                        storage.delete(item);
                    } catch (JfsException e) {
                        throw new IOException(e);
                    }
                }
            }
        }

        /** POST to the storage: a new area; to an area: a new resource, named by the Name header or not. */
        private void create(HttpServletRequest request, HttpServletResponse response, String areaName) throws IOException {
            String name = request.getHeader("Name") == null ? UUID.randomUUID().toString()
                    : URLDecoder.decode(request.getHeader("Name"), StandardCharsets.UTF_8);
            if (areaName == null ? storage.area(name) != null : storage.area(areaName).resources.containsKey(name)) {
                response.sendError(HttpServletResponse.SC_CONFLICT);
                return;
            }
            Storage.Item item = (Storage.Item) (areaName == null ? storage.newStorageArea(name) : storage.newResource(areaName, name));
            item.setContent(request.getInputStream());
            item.setContentType(request.getContentType() == null ? "application/octet-stream" : request.getContentType());
            save(item);
            response.setStatus(HttpServletResponse.SC_CREATED);
            response.setHeader("Location", url(item));
            response.setHeader("ETag", item.etag());
        }

        private void save(Storage.Item item) throws IOException {
            try {
                storage.save(item);
            } catch (JfsException e) {
                throw new IOException(e);
            }
        }

        private static void send(HttpServletResponse response, Storage.Item item) {
            response.setHeader("ETag", item.etag());
            response.setDateHeader("Last-Modified", item.modified);
            response.setContentType(item.contentType);
        }
    }

    /** Runs a SPARQL SELECT over every stored RDF document, each read with its URL as base, and answers an Atom feed of the results. */
    static class QueryService extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private final Storage storage;

        QueryService(Storage storage) {
            this.storage = storage;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if (refused(request, response)) {
                return;
            }
            Query query;
            try {
                query = QueryFactory.create(request.getParameter("query"));
            } catch (RuntimeException e) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
                return;
            }
            Model model = ModelFactory.createDefaultModel();
            synchronized (storage) {
                for (Storage.Item area : storage.areas()) {
                    read(model, area);
                    for (Storage.Item item : area.resources.values()) {
                        read(model, item);
                    }
                }
            }
            StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">\n");
            try (QueryExecution execution = QueryExecutionFactory.create(query, model)) {
                ResultSet results = execution.execSelect();
                while (results.hasNext()) {
                    QuerySolution solution = results.next();
                    feed.append(" <entry><content type=\"application/xml\"><result xmlns=\"http://www.w3.org/2005/sparql-results#\">");
                    for (String variable : results.getResultVars()) {
                        RDFNode node = solution.get(variable);
                        if (node != null) {
                            String element = node.isLiteral() ? "literal" : node.isURIResource() ? "uri" : "bnode";
                            String value = node.isLiteral() ? node.asLiteral().getLexicalForm() : node.isURIResource() ? node.asResource().getURI()
                                    : node.asResource().getId().toString();
                            feed.append("<binding name=\"").append(variable).append("\"><").append(element).append('>')
                                    .append(XmlUtils.encodeText(value)).append("</").append(element).append("></binding>");
                        }
                    }
                    feed.append("</result></content></entry>\n");
                }
            }
            feed.append("</feed>\n");
            response.setContentType("application/atom+xml;charset=UTF-8");
            response.getWriter().write(feed.toString());
        }

        private static void read(Model model, Storage.Item item) {
            if (item.contentType.startsWith("application/rdf+xml")) {
                try {
                    RDFParser.create().source(new ByteArrayInputStream(item.content)).lang(Lang.RDFXML).base(url(item)).parse(model);
                } catch (RuntimeException e) {
                    System.err.println("Stored RDF not read: " + url(item) + ": " + e.getMessage());
                }
            }
        }
    }
}
