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

    /** /whoami: the signed-in user's id, or 401 with a BASIC challenge. */
    static class WhoAmI extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String user = request.getRemoteUser();
            if (user == null) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"" + PlatformServer.REALM + "\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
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

        private static void resource(StringBuilder xml, String element, String url) {
            if (url != null) {
                xml.append("  <").append(element).append(" rdf:resource=\"").append(XmlUtils.encodeText(url)).append("\"/>\n");
            }
        }
    }
}
