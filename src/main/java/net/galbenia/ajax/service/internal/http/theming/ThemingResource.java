/*
 * JavaScript resource whose output is the ThemingResource.js template filled with six boolean
 * flags: above-banner, three footer positions, theme JS and theme CSS. All flags start true and
 * change only through setters or getState. getState asks ThemingHandler whether its cached theme
 * is still valid. When it is not, getState resets every flag to true and reports a timestamp just
 * below the last-modified time.
 */
package net.galbenia.ajax.service.internal.http.theming;

import java.io.IOException;

import net.galbenia.ajax.internal.util.MasterTemplate;
import net.galbenia.ajax.internal.util.ParameterizedTemplate;
import net.galbenia.ajax.model.JavaScriptResource;
import net.galbenia.ajax.model.RenderContext;
import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.service.internal.http.ThemingHandler;

/**
 * Wrapper class for a theming resource
 */
@SuppressWarnings("nls")
public class ThemingResource extends Resource {
	/**
	 * Loaded once per class from ThemingResource.js beside this class. write calls newInstance on
	 * it for each render rather than filling this shared template.
	 */
	static final MasterTemplate TEMPLATE = new MasterTemplate(
			ThemingResource.class.getResourceAsStream("ThemingResource.js"));

	/**
	 * The public constructor uses this fixed resource id.
	 */
	public ThemingResource() {
		this("jazz.app.theming.currentTheme");
	}

	private boolean aboveBanner = true;

	private boolean footerLeft = true;

	private boolean footerRight = true;

	private boolean footerCenter = true;

	private boolean themeJs = true;

	private boolean themeCss = true;

	public boolean isAboveBanner() {
		return this.aboveBanner;
	}

	public boolean isFooterLeft() {
		return this.footerLeft;
	}

	public boolean isFooterRight() {
		return this.footerRight;
	}

	public boolean isFooterCenter() {
		return this.footerCenter;
	}

	public boolean isThemeJs() {
		return this.themeJs;
	}

	public boolean isThemeCss() {
		return this.themeCss;
	}

	public void setAboveBanner(boolean aboveBanner) {
		this.aboveBanner = aboveBanner;
	}

	public void setFooterLeft(boolean footerLeft) {
		this.footerLeft = footerLeft;
	}

	public void setFooterRight(boolean footerRight) {
		this.footerRight = footerRight;
	}

	public void setFooterCenter(boolean footerCenter) {
		this.footerCenter = footerCenter;
	}

	public void setThemeJs(boolean themeJs) {
		this.themeJs = themeJs;
	}

	public void setThemeCss(boolean themeCss) {
		this.themeCss = themeCss;
	}

	/**
	 * Package-private constructor registering the resource under the JavaScript resource type.
	 */
	ThemingResource(String id) {
		super(JavaScriptResource.TYPE, id);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.galbenia.ajax.model.Resource#getState(net.galbenia.ajax.model.RenderContext,
	 *      net.galbenia.ajax.model.Resource.State)
	 */
	@Override
	public void getState(RenderContext context, State state) {
		try {
			// The last-modified time is read before the validity check, so both branches merge a
			// value derived from it.
			long lastModified = ThemingHandler.getLastModified();
			if (ThemingHandler.isCachedThemeValid() == false) {
				// cache not valid: re-enable all parts and mark state as older
				setAboveBanner(true);
				setFooterCenter(true);
				setFooterLeft(true);
				setFooterRight(true);
				setThemeCss(true);
				setThemeJs(true);
				// With lastModified 1000, this merges 999 instead of 1000.
				state.merge(lastModified - 1);
			} else
				state.merge(lastModified);
		} catch (Exception e) {
			// errors are ignored
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.galbenia.ajax.model.Resource#write(java.lang.Appendable,
	 *      net.galbenia.ajax.model.RenderContext)
	 */
	@Override
	public void write(Appendable buffer, RenderContext context)
			throws IOException {
		ParameterizedTemplate parameterizedTemplate = TEMPLATE.newInstance();
		parameterizedTemplate.getParameter("aboveBanner").append(this.aboveBanner);
		parameterizedTemplate.getParameter("footerLeft").append(this.footerLeft);
		parameterizedTemplate.getParameter("footerCenter").append(this.footerCenter);
		parameterizedTemplate.getParameter("footerRight").append(this.footerRight);
		parameterizedTemplate.getParameter("themeJs").append(this.themeJs);
		parameterizedTemplate.getParameter("themeCss").append(this.themeCss);
		
		// Only the finished template text is appended to the buffer.
		buffer.append(parameterizedTemplate.getResult());
	}
}
