package net.galbenia.ajax.model;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/** What a web module is rendered for: the request, its locale and the context root. */
public class RenderContext {
	public final HttpServletRequest request;
	public final Locale locale;
	/** The context root as the page addresses it. */
	public final String base;

	private RenderContext(HttpServletRequest request) {
		this.request = request;
		this.locale = request.getLocale();
		this.base = request.getContextPath();
	}

	public static RenderContext internal(HttpServletRequest request) {
		return new RenderContext(request);
	}
}
