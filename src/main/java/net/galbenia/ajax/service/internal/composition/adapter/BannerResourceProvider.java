/*
 * Resolves three fixed module ids to resources for the bundle's dependency setup and throws
 * IllegalArgumentException for any other id. The banner widget is a composition script resource
 * that, on every refresh that finds its file changed, rebuilds its own dependencies and then also
 * depends on the rendered HTML template, an endpoints module and the menu script. The HTML
 * resource renders the banner template once per change of its composition file, caches the markup
 * under the instance lock, and writes it as a single-line dojo.cache call. getState folds the
 * cached content's hash into the ETag, so a re-render that changes the markup also changes the
 * tag.
 */
package net.galbenia.ajax.service.internal.composition.adapter;

import java.io.IOException;

import net.galbenia.ajax.model.JavaScriptResource;
import net.galbenia.ajax.model.RenderContext;
import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.model.ResourceProvider;
import net.galbenia.ajax.model.WebBundleDependency;
import net.galbenia.ajax.service.internal.composition.BannerEndpoints;
import net.galbenia.ajax.service.internal.composition.BannerTemplate;
import net.galbenia.ajax.service.internal.composition.CompositionFile;

/**
 * Finds a banner/composition related module identifier and creates a {@link Resource}
 * out of it. The returned resource can be used for dependency configuration, which
 * is used to generate the dojo bundle.
 */
public class BannerResourceProvider extends ResourceProvider {
    /**
     * Module ids that provide accepts; the HTML id is also the id the HTML resource registers
     * itself under.
     */
    private static final String BANNER_MENU_JS_ID = "jazzone.ui.BannerMenu";
    private static final String BANNER_WIDGET_ID = "jazzone.ui.Banner";
    private static final String BANNER_HTML_ID = "jazzone.ui.Banner.html";
    
    public @Override Resource provide(String id) {
        if (BANNER_WIDGET_ID.equals(id)) {
            // The parent's updateDependencies clears the list and re-adds binding and localization
            // dependencies, so the three extra ones must be added after the super call or they
            // would be wiped on every change of the file.
            Resource bannerWidget = new CompositionJavaScriptResource(BANNER_WIDGET_ID, CompositionFile.BANNER_WIDGET) {
                protected @Override void updateDependencies(CompositionFile.Info info) {
                    super.updateDependencies(info);
                    
                    // Each refresh creates a fresh HTML resource and menu resource, separate from
                    // the instances provide returns for their own ids, so each keeps its own
                    // cached render.
                    addDependency(new WebBundleDependency(new JazzOneBannerHtmlResource()));
                    addDependency(new WebBundleDependency("jazz.app.internal.util.JazzOneBannerEndpoints"));
                    addDependency(new WebBundleDependency(newStaticMenuJsResource()));
                }
            };

            return bannerWidget;
        } else if (BANNER_HTML_ID.equals(id)) {
            return new JazzOneBannerHtmlResource();
        } else if (BANNER_MENU_JS_ID.equals(id)) {
            return newStaticMenuJsResource();
        }
        // Lookup is an exact, case-sensitive string match against the three ids.
        throw new IllegalArgumentException("unknown dynamic module: " + id);
    }
    
    /**
     * Returns a new instance on each call, so nothing is shared between callers.
     */
    private static Resource newStaticMenuJsResource() {
        return new CompositionJavaScriptResource(BANNER_MENU_JS_ID, CompositionFile.BANNER_MENU_JS);
    }
    
    /**
     * The JazzOne banner HTML template, rendered and wrapped in a dojo.cache call.
     */
    private static class JazzOneBannerHtmlResource extends Resource {
        /**
         * The file info the markup was last rendered from; null until the first refresh, and read
         * and written under the instance lock.
         */
        private CompositionFile.Info lastInfo;
        private String renderedHtml;
        
        protected JazzOneBannerHtmlResource() {
            super(JavaScriptResource.TYPE, BANNER_HTML_ID);
        }
        
        /**
         * Before the first refresh nothing is merged, so the state carries no contribution from
         * this resource.
         */
        public @Override void getState(RenderContext context, State state) {
            if (lastInfo != null)
                state.mergeETag(lastInfo.content.hashCode());
        }

        public @Override boolean internalRefresh(RenderContext context) {
            // The file is read outside the lock; only the compare-and-render step is serialized.
            CompositionFile.Info info = CompositionFile.BANNER_HTML.get();
            
            synchronized (this) {
                // An unchanged file returns false and keeps the cached markup, so the template is
                // not rendered again.
                if (info.equals(lastInfo))
                    return false;
                
                // Renders a view with no user, no selected link, no logout URL and no admin
                // rights; every endpoint comes from nullEndpoints except the public root, e.g. a
                // base of "/app" gives "/app/".
                BannerTemplate.Options opts = new BannerTemplate.Options();
                opts.selectedLink = null;
                opts.uris = BannerEndpoints.nullEndpoints();
                opts.uris.publicRootUri = context.base + "/";
                opts.username = null;
                opts.logoutUrl = null;
                opts.isAdmin = false;
                opts.useDojoMessageReplacement = true;
                
                renderedHtml = BannerTemplate.render(context.request, opts);
                // Stored only after render returns, so if render throws, the old info stays and
                // the next refresh tries again.
                lastInfo = info;
                return true;
            }
        }

        public @Override void write(Appendable output, RenderContext context) throws IOException {
            StringBuilder temp = new StringBuilder();
            
            String unwrappedContent;
            synchronized (this) {
                // Takes the reference under the same lock that refresh writes it with, so the loop
                // works on one consistent string even if a refresh runs meanwhile.
                unwrappedContent = this.renderedHtml;
            }
            
            // Output has the form dojo.cache("jazzone.ui", "Banner.html", "...");, keyed by the
            // same module name and file name as the HTML id.
            temp.append("\n;dojo.cache(\"jazzone.ui\", \"Banner.html\", \"");
            // Escapes only quotes and backslashes and drops line breaks, e.g. <a href="x">\r\nHi
            // becomes <a href=\"x\">Hi; text on either side of a dropped break is joined with no
            // space.
            for (int i=0; i < unwrappedContent.length(); i++) {
                char c = unwrappedContent.charAt(i);
                switch (c) {
                    // A double quote or a backslash gets a backslash written before it and then falls
                    // through, so the character itself is still appended.
                    case '\\':
                    case '"':
                        temp.append('\\');
                    default:
                        // fall-through from above
                        temp.append(c);
                        break;
                    case '\r':
                    case '\n':
                        // Ignore new-lines so the markup ends up on a single line in the JS.
                        break;
                }
            }
            temp.append("\");\n");
            
            // The call is built in a buffer and handed to output in one append.
            output.append(temp);
        }
    }
}
