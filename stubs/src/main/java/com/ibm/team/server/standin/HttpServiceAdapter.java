/* Stand-in of the platform: the host's part, which starts and serves the bundle as the platform server would. */
package com.ibm.team.server.standin;

import java.io.IOException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * The OSGi HttpService over the servlet container: one servlet at /* of the context hands each
 * request to the servlet registered at the longest alias that covers its path.
 */
public class HttpServiceAdapter extends HttpServlet implements HttpService {
    private static final long serialVersionUID = 1L;

    private final Map<String, Servlet> servlets = new ConcurrentHashMap<String, Servlet>();
    private volatile ServletContext context;

    void setContext(ServletContext context) {
        this.context = context;
    }

    /**
     * This stub ignores httpContext and checks neither the alias's form nor whether the servlet is
     * already registered at another alias, unlike the OSGi HttpService, which uses the context for
     * security and MIME types and rejects both an ill-formed alias and a servlet registered twice.
     */
    public void registerServlet(final String alias, Servlet servlet, final Dictionary initparams, HttpContext httpContext)
            throws ServletException, NamespaceException {
        if (servlets.containsKey(alias)) {
            throw new NamespaceException("Alias already registered: " + alias);
        }
        servlet.init(new ServletConfig() {
            public String getServletName() {
                return alias;
            }

            public ServletContext getServletContext() {
                return context;
            }

            public String getInitParameter(String name) {
                Object value = initparams == null ? null : initparams.get(name);
                return value != null ? value.toString() : context.getInitParameter(name);
            }

            @SuppressWarnings("unchecked")
            public Enumeration<String> getInitParameterNames() {
                return initparams == null ? context.getInitParameterNames() : initparams.keys();
            }
        });
        servlets.put(alias, servlet);
    }

    public void registerResources(String alias, String name, HttpContext httpContext) {
        throw new UnsupportedOperationException("The bundle registers no resources");
    }

    public void unregister(String alias) {
        Servlet servlet = servlets.remove(alias);
        if (servlet == null) {
            throw new IllegalArgumentException("Alias not registered: " + alias);
        }
        servlet.destroy();
    }

    public HttpContext createDefaultHttpContext() {
        // Null in this stub, unlike the OSGi HttpService, which returns a default HttpContext.
        return null;
    }

    /** The aliases registered now. */
    public java.util.Set<String> getAliases() {
        return Collections.unmodifiableSet(servlets.keySet());
    }

    /** The request's path within the context. */
    private static String pathOf(HttpServletRequest request) {
        return request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        final String path = pathOf(request);
        String alias = null;
        for (String candidate : servlets.keySet()) {
            // An alias of / matches only the path / itself here, unlike the OSGi HttpService,
            // where the alias / covers every request path.
            if ((path.equals(candidate) || path.startsWith(candidate + "/")) && (alias == null || candidate.length() > alias.length())) {
                alias = candidate;
            }
        }
        if (alias == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        final String servletPath = alias;
        final String pathInfo = path.length() > alias.length() ? path.substring(alias.length()) : null;
        servlets.get(alias).service(new HttpServletRequestWrapper(request) {
            /** Whether a forward has since moved the request to another path of the context. */
            private boolean forwarded() {
                return !path.equals(pathOf((HttpServletRequest) getRequest()));
            }

            @Override
            public String getServletPath() {
                return forwarded() ? super.getServletPath() : servletPath;
            }

            @Override
            public String getPathInfo() {
                return forwarded() ? super.getPathInfo() : pathInfo;
            }
        }, response);
    }
}
