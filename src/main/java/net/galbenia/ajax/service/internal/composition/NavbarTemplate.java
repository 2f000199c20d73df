/*
 * Renders the navbar HTML by filling a fresh instance of the NAVBAR_HTML master template from an
 * Options object. The title and link hrefs are escaped for HTML, and each of the three links is
 * marked selected or not. The reports link is hidden when it has no href, and localized labels are
 * added. render also records flags in Options.state, which the caller sends alongside the HTML.
 */
package net.galbenia.ajax.service.internal.composition;

import com.ibm.juno.core.xml.XmlUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.internal.util.MasterTemplate;
import net.galbenia.ajax.internal.util.ParameterizedTemplate;
import net.galbenia.ajax.service.internal.nls.ClientMessages;

class NavbarTemplate {
	
	/**
	 * The caller fills these before render. state starts empty, and render adds noTAP to it when
	 * the track-and-plan href is null.
	 */
	public static class Options {
		public String title;
		public BannerLink selectedLink;
		public String trackAndPlanHref;
		public String dashboardsHref;
		public String reportsHref;
		public Map<String, Object> state = new HashMap<String, Object>();
	}
	
	public static final BannerLink TRACK_AND_PLAN = new BannerLink("trackAndPlan"); //$NON-NLS-1$
	public static final BannerLink REPORTS = new BannerLink("reports"); //$NON-NLS-1$
	public static final BannerLink DASHBOARDS = new BannerLink("dashboards"); //$NON-NLS-1$
	/**
	 * The caller resolves the selected parameter against this list, and render iterates it to set
	 * each link's selected marker.
	 */
	public static final List<BannerLink> ALL_LINKS = Arrays.asList(TRACK_AND_PLAN, REPORTS, DASHBOARDS);
	
	public static String render(HttpServletRequest request, Options opts) {
		// The template is read through CompositionFile on each call, so in dev mode a changed
		// navbar file is used on the next render.
		MasterTemplate master = CompositionFile.NAVBAR_HTML.get().contentMasterTemplate;
		ParameterizedTemplate template = master.newInstance();
		
		String title = opts.title;
		BannerLink selectedLink = opts.selectedLink;
		String trackAndPlanHref = opts.trackAndPlanHref;
		String dashboardsHref = opts.dashboardsHref;
		String reportsHref = opts.reportsHref;
		
		// A null title renders as empty text. Otherwise the characters special to XML are encoded.
		String htmlTitle = XmlUtils.encodeText(title == null ? "" : title); //$NON-NLS-1$
		template.getParameter("bannerBottomTitle").append(htmlTitle);

		for (BannerLink link : ALL_LINKS) {
			String selectedParam = link.selectedParam();
			// The test is by identity, so with selectedLink REPORTS the reports parameter gets
			// "selected" and the other two get "".
			String selectedValue = (link == selectedLink) ? "selected" : ""; //$NON-NLS-1$ //$NON-NLS-2$
			template.getParameter(selectedParam).append(selectedValue);
		}
		if (trackAndPlanHref == null) {
			// This flag lets the client know that no track-and-plan href was available.
			opts.state.put("noTAP", true); //$NON-NLS-1$
		}
		
		template.getParameter(TRACK_AND_PLAN.hrefParam()).append(encodeAttribute(trackAndPlanHref));
		template.getParameter(DASHBOARDS.hrefParam()).append(encodeAttribute(dashboardsHref));
		
		// A null reportsHref gets a style that hides the reports link.
		String reportsLinkStyle = (reportsHref == null) ? "display: none;:" : ""; //$NON-NLS-1$ //$NON-NLS-2$
		template.getParameter(REPORTS.hrefParam()).append(encodeAttribute(reportsHref));
		template.getParameter("reportsLinkStyle").append(reportsLinkStyle); //$NON-NLS-1$
		
		for (String key : CLIENT_MESSAGES_VARIABLES) {
			// Each label is looked up under the "BottomBannerTemplate." prefix and appended
			// without HTML encoding.
			String clientMessage = ClientMessages.getString("BottomBannerTemplate." + key, request); //$NON-NLS-1$
			template.getParameter(key).append(clientMessage);
		}
		
		return template.getResult();
	}

	/**
	 * Encodes the five HTML-special characters for attribute values, and null passes through. For
	 * example a"b&c becomes a&quot;b&amp;c.
	 */
	private static String encodeAttribute(String value) {
		if (value == null)
			return null;
		// The builder starts at the input length and grows as entities expand the text.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break; //$NON-NLS-1$
			case '<': sb.append("&lt;"); break; //$NON-NLS-1$
			case '>': sb.append("&gt;"); break; //$NON-NLS-1$
			case '"': sb.append("&quot;"); break; //$NON-NLS-1$
			case '\'': sb.append("&#39;"); break; //$NON-NLS-1$
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Each entry is both a template parameter name and the suffix of its message key.
	 */
	private static final List<String> CLIENT_MESSAGES_VARIABLES = Arrays.asList("reportsLinkLabel",		 //$NON-NLS-1$
																			"personalDashboardsLinkLabel", //$NON-NLS-1$
																			"trackAndPlanLinkLabel"); //$NON-NLS-1$
}
