/* Stand-in of the platform: the host's part, which starts and serves the bundle as the platform server would. */
package com.ibm.team.server.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

import net.galbenia.ajax.IXFrameOptionsService;
import net.galbenia.ajax.model.RenderContext;
import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.model.ResourceProvider;

/** The page framework's part: web modules by id (/modules/&lt;id&gt;) and the bundles' web files (/web/&lt;bundle&gt;/&lt;path&gt;). */
class WebModules {

    static class Modules extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private final List<ResourceProvider> providers = new CopyOnWriteArrayList<ResourceProvider>();

        void add(ResourceProvider provider) {
            providers.add(provider);
        }

        private Resource find(String id) {
            for (ResourceProvider provider : providers) {
                try {
                    Resource resource = provider.provide(id);
                    if (resource != null && id.equals(resource.getId())) {
                        return resource;
                    }
                } catch (IllegalArgumentException unknown) {
                    // not one of this provider's modules
                }
            }
            return null;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            Resource resource = request.getPathInfo() == null ? null : find(request.getPathInfo().substring(1));
            if (resource == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            RenderContext context = RenderContext.internal(request);
            resource.internalRefresh(context);
            String etag = resource.getState(context).getETag();
            IXFrameOptionsService frameOptions = PlatformServices.get(IXFrameOptionsService.class);
            if (frameOptions != null && frameOptions.getModuleXFrameOption() != null) {
                response.setHeader("X-Frame-Options", frameOptions.getModuleXFrameOption());
            }
            response.setHeader("ETag", etag);
            if (etag.equals(request.getHeader("If-None-Match"))) {
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }
            response.setContentType(resource.getType().getContentType() + ";charset=UTF-8");
            Writer writer = response.getWriter();
            resource.write(writer, context);
            writer.flush();
        }
    }

    /** The web files of the bundle, read from it. */
    static class Files extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getPathInfo() == null ? "" : request.getPathInfo();
            int slash = path.indexOf('/', 1);
            Bundle bundle = slash < 0 ? null : Platform.getBundle(path.substring(1, slash));
            URL file = bundle == null || !PlatformServer.BUNDLE.equals(bundle.getSymbolicName()) || path.contains("..")
                    ? null : bundle.getEntry(path.substring(slash + 1));
            if (file == null || path.endsWith("/") || path.endsWith(".class")) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            IXFrameOptionsService frameOptions = PlatformServices.get(IXFrameOptionsService.class);
            if (frameOptions != null && frameOptions.getApplicationXFrameOption() != null) {
                response.setHeader("X-Frame-Options", frameOptions.getApplicationXFrameOption());
            }
            String type = getServletContext().getMimeType(path);
            response.setContentType(type == null ? "application/octet-stream" : type);
            if (type != null && (type.startsWith("text/") || type.endsWith("javascript"))) {
                response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            }
            try (InputStream input = file.openStream()) {
                input.transferTo(response.getOutputStream());
            }
        }
    }
}
