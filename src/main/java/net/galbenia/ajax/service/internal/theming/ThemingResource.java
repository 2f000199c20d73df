/*
 * Serves the active theme as a generated JavaScript resource. internalRefresh fills a template
 * with the flags of `ThemingService.current` whenever that theme's timestamp differs from the one
 * last rendered, and write emits the cached text. getState merges the theme's timestamp into the
 * render state. The text and timestamp are volatile so that a refresh on one thread is visible to
 * writes on others.
 */
package net.galbenia.ajax.service.internal.theming;

import java.io.IOException;
import java.util.Date;

import net.galbenia.ajax.internal.util.MasterTemplate;
import net.galbenia.ajax.internal.util.ParameterizedTemplate;
import net.galbenia.ajax.model.JavaScriptResource;
import net.galbenia.ajax.model.RenderContext;
import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.model.ResourceProvider;

public class ThemingResource extends Resource {
	
	static final MasterTemplate TEMPLATE =
		new MasterTemplate(ThemingResource.class.getResourceAsStream("ThemingResource.js")); 
	
	public static class Provider extends ResourceProvider {
		public Resource provide(String uri) {
			return new ThemingResource();
		}		
	}
	
	/**
	 * Starts at -1, which never equals the default theme's 0, so the first refresh always renders.
	 */
	volatile long lastModified = -1;
	volatile String text;
	
	public ThemingResource() {
		super(JavaScriptResource.TYPE, "jazz.app.theming.currentTheme");
	}
	
	public void getState(RenderContext env, net.galbenia.ajax.model.Resource.State state) {
		ThemingService.Theme theme = ThemingService.current;
		if (theme != null) {
			state.merge(theme.lastModified);
		}
	}

	@Override
	public boolean internalRefresh(RenderContext env) {
		// Reads the shared theme once into a local, so a concurrent switch cannot mix fields of
		// two themes into one render.
		final ThemingService.Theme theme = ThemingService.current;
		if (lastModified != theme.lastModified) {
			ParameterizedTemplate template = TEMPLATE.newInstance();
			template.getParameter("aboveBanner").append(theme.aboveBanner);
			template.getParameter("footerLeft").append(theme.footerLeft);
			template.getParameter("footerCenter").append(theme.footerCenter);
			template.getParameter("footerRight").append(theme.footerRight);
			template.getParameter("loginFooter").append(theme.loginFooter);
			// The template receives only whether aggregated script and style bytes exist, not the
			// bytes themselves.
			template.getParameter("themeJs").append(theme.jsBytes != null);
			template.getParameter("themeCss").append(theme.cssBytes != null);
			this.text = template.getResult();
			// Recorded only after the text is built, so a reader that sees the new timestamp also
			// finds the matching text.
			this.lastModified = theme.lastModified;
			ThemingService.LOG.trace("ThemingResource updated:", new Date(lastModified).toString());
			return true;
		}
		return false;	
	}

	@Override
	public void write(Appendable output, RenderContext env) throws IOException {
		output.append(text);		
	}
}
