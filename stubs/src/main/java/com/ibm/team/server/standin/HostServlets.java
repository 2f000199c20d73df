/* Stand-in of the platform: the host's part, which starts and serves the bundle as the platform server would. */
package com.ibm.team.server.standin;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.juno.core.xml.XmlUtils;

/** The platform's own documents and services that the bundle calls over HTTP. */
class HostServlets {
    static final String JFS = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/";
    static final String JD = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/";
    static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    /** 401 with the platform's BASIC challenge. */
    static void challenge(HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + PlatformServer.REALM + "\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    static void resource(StringBuilder xml, String element, String url) {
        if (url != null) {
            xml.append("  <").append(element).append(" rdf:resource=\"").append(XmlUtils.encodeText(url)).append("\"/>\n");
        }
    }

    /** /whoami: the id of the signed-in or OAuth-signed user, or 401 with a BASIC challenge. */
    static class WhoAmI extends HttpServlet {
        private static final long serialVersionUID = 1L;

        /** Any method: the bundle forwards its callers' requests here to have them challenged. */
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String user = OAuthStore.INSTANCE.identify(request);
            if (user == null) {
                challenge(response);
                return;
            }
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().write(user);
        }
    }

    /** /rootservices: where the platform's services are, built from the settings. */
    static class RootServices extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String base = Settings.get("publicUrl");
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml.append("<rdf:Description xmlns:rdf=\"").append(RDF).append("\" xmlns:jfs=\"").append(JFS)
                    .append("\" xmlns:jd=\"").append(JD).append("\" rdf:about=\"").append(base).append("/rootservices\">\n");
            resource(xml, "jd:infocenterRoot", Settings.get("infocenterRoot"));
            if (Settings.flag("localRepository")) {
                resource(xml, "jfs:storage", base + "/storage");
                resource(xml, "jfs:query", base + "/query");
            }
            resource(xml, "jfs:oauthRequestTokenUrl", base + "/oauth-request-token");
            resource(xml, "jfs:oauthUserAuthorizationUrl", base + "/oauth-authorize");
            resource(xml, "jfs:oauthAccessTokenUrl", base + "/oauth-access-token");
            resource(xml, "jfs:jauthCheckAuthUrl", base + "/jauth-check-auth");
            resource(xml, "jfs:jauthCheckTokenUrl", base + "/jauth-check-token");
            resource(xml, "jfs:viewletServiceRoot", Settings.get("viewletServiceRoot"));
            resource(xml, "jfs:viewletWebUIRoot", Settings.get("viewletWebUIRoot"));
            xml.append("  <jfs:oauthRealmName>").append(XmlUtils.encodeText(Settings.get("oauthRealmName", "Jazz")))
                    .append("</jfs:oauthRealmName>\n");
            for (String domain : Settings.list("oauthDomains").isEmpty() ? java.util.Collections.singletonList(base)
                    : Settings.list("oauthDomains")) {
                xml.append("  <jfs:oauthDomain>").append(XmlUtils.encodeText(domain)).append("</jfs:oauthDomain>\n");
            }
            xml.append("</rdf:Description>\n");
            response.setContentType("application/rdf+xml;charset=UTF-8");
            response.getWriter().write(xml.toString());
        }
    }

    /**
     * The team server's discovery service: ?type=&lt;type URI&gt; answers the services of that type. It
     * knows the JAuth service (with the SSO realm service) and the OpenSocial gadget providers.
     */
    static class Discovery extends HttpServlet {
        private static final long serialVersionUID = 1L;
        static final String FOUNDATION = "http://galbenia.net/xmlns/foundation/1.0/";

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String base = Settings.get("publicUrl");
            String type = request.getParameter("type");
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml.append("<rdf:RDF xmlns:rdf=\"").append(RDF).append("\" xmlns:jfs=\"").append(FOUNDATION)
                    .append("\" xmlns:dc=\"http://purl.org/dc/terms/\">\n");
            if ((FOUNDATION + "JAuth").equals(type)) {
                xml.append(" <jfs:JAuth>\n");
                resource(xml, "jfs:jauthCheckAuthUrl", base + "/jauth-check-auth");
                resource(xml, "jfs:jauthCheckTokenUrl", base + "/jauth-check-token");
                resource(xml, "jfs:jauthIssueTokenUrl", base + "/jauth-issue-token");
                resource(xml, "jfs:jauthSSORealmMembers", base + "/sso-realm");
                resource(xml, "jfs:jauthProxyUrl", base + "/proxy");
                xml.append("  <dc:publisher>").append(XmlUtils.encodeText(base)).append("</dc:publisher>\n </jfs:JAuth>\n");
            } else if ((FOUNDATION + "OpenSocial").equals(type)) {
                xml.append(" <jfs:OpenSocial>\n");
                resource(xml, "jfs:openSocialGadgetProviders", base + "/gadget-providers");
                xml.append(" </jfs:OpenSocial>\n");
            } else if (Settings.get("discovery.services") != null) {
                services(xml, type);
            }
            xml.append("</rdf:RDF>\n");
            response.setContentType("application/xml;charset=UTF-8");
            response.getWriter().write(xml.toString());
        }
    }

    /** Copies the jd:Service elements of the type from the file the setting discovery.services names. */
    static void services(StringBuilder xml, String type) throws IOException {
        try {
            javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
            org.w3c.dom.NodeList services = factory.newDocumentBuilder().parse(new java.io.File(Settings.get("discovery.services")))
                    .getElementsByTagNameNS(JD, "Service");
            javax.xml.transform.Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (int i = 0; i < services.getLength(); i++) {
                org.w3c.dom.Element service = (org.w3c.dom.Element) services.item(i);
                org.w3c.dom.NodeList types = service.getElementsByTagNameNS(RDF, "type");
                if (types.getLength() > 0 && ((org.w3c.dom.Element) types.item(0)).getAttributeNS(RDF, "resource").equals(type)) {
                    java.io.StringWriter text = new java.io.StringWriter();
                    transformer.transform(new javax.xml.transform.dom.DOMSource(service), new javax.xml.transform.stream.StreamResult(text));
                    xml.append(text).append('\n');
                }
            }
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException | javax.xml.transform.TransformerException e) {
            throw new IOException(e);
        }
    }

    /** A form-encoded answer of settings: each key of the answer from the setting named beside it. */
    static class FormOfSettings extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private final String[] keysAndSettings;

        FormOfSettings(String... keysAndSettings) {
            this.keysAndSettings = keysAndSettings;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String[] namesAndValues = new String[keysAndSettings.length];
            for (int i = 0; i + 1 < keysAndSettings.length; i += 2) {
                namesAndValues[i] = keysAndSettings[i];
                namesAndValues[i + 1] = Settings.get(keysAndSettings[i + 1], "");
            }
            OAuthServlets.form(response, namesAndValues);
        }
    }

    /** A small Information Center: context?id=&lt;id&gt; answers the file &lt;id&gt;.xml of the folder infocenter.dir. */
    static class InfoCenter extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String id = request.getParameter("id");
            java.nio.file.Path file = id == null || !id.matches("[\\w.-]+") ? null
                    : java.nio.file.Paths.get(Settings.get("infocenter.dir", "infocenter"), id + ".xml");
            if (!"/context".equals(request.getPathInfo()) || file == null || !java.nio.file.Files.isRegularFile(file)) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            response.setContentType("application/xml;charset=UTF-8");
            response.getOutputStream().write(java.nio.file.Files.readAllBytes(file));
        }
    }
}
