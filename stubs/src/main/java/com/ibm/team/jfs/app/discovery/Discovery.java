/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.discovery;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.client.methods.JfsGet;

/**
 * Reads a discovery service: ?type=&lt;type URI&gt; answers jd:Service elements, each with an rdf:type
 * and properties whose URI is the element's namespace and name and whose value is its rdf:resource.
 */
public class Discovery {
    static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    static final String JD = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/";
    private static final JazzHttpClient CLIENT = new JazzHttpClient();

    public static IDiscoveryHelper getHelper(final String discoveryUrl) {
        return new IDiscoveryHelper() {
            public IServiceResource[] getServices(String[] typeUris, Object context) throws IOException {
                List<IServiceResource> result = new ArrayList<IServiceResource>();
                for (String type : typeUris) {
                    HttpResponse response = CLIENT.execute(new JfsGet(discoveryUrl + "?type="
                            + URLEncoder.encode(type, StandardCharsets.UTF_8), "application/xml"));
                    try {
                        if (response.getStatusLine().getStatusCode() != 200) {
                            throw new IOException(discoveryUrl + ": " + response.getStatusLine());
                        }
                        try (InputStream input = response.getEntity().getContent()) {
                            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                            factory.setNamespaceAware(true);
                            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                            NodeList services = factory.newDocumentBuilder().parse(input).getElementsByTagNameNS(JD, "Service");
                            for (int i = 0; i < services.getLength(); i++) {
                                result.add(service((Element) services.item(i)));
                            }
                        } catch (IOException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new IOException(e);
                        }
                    } finally {
                        EntityUtils.consumeQuietly(response.getEntity());
                    }
                }
                return result.toArray(new IServiceResource[0]);
            }
        };
    }

    private static IServiceResource service(Element element) {
        final Map<String, String> properties = new HashMap<String, String>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                properties.put(child.getNamespaceURI() + child.getLocalName(), ((Element) child).getAttributeNS(RDF, "resource"));
            }
        }
        return new IServiceResource() {
            public String getType() {
                return properties.get(RDF + "type");
            }

            public IServiceResourceProperty getProperty(String propertyUri) {
                final String value = properties.get(propertyUri);
                return value == null ? null : new IServiceResourceProperty() {
                    public String getResourceURI() {
                        return value;
                    }
                };
            }
        };
    }
}
