/*
 * Renders the banner HTML by filling an instance of the banner master template with parameters.
 * These are the selection markers, the escaped user name, logout and navigation URLs, resource
 * URLs resolved against the public root, the admin gear style and localized labels. Options
 * carries every input. Its uris must be non-null with a publicRootUri, since both are
 * dereferenced.
 */
package net.galbenia.ajax.service.internal.composition;

import com.ibm.juno.core.xml.XmlUtils;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.internal.util.MasterTemplate;
import net.galbenia.ajax.internal.util.ParameterizedTemplate;
import net.galbenia.ajax.model.WebBundle;
import net.galbenia.ajax.service.internal.nls.ClientMessages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BannerTemplate {
	private static final Log log = LogFactory.getLog(BannerTemplate.class);
	
	public static final BannerLink PROJECTS = new BannerLink("projects");
  	public static final BannerLink MY_STUFF = new BannerLink("myStuff");
	public static final BannerLink HELP = new BannerLink("help");
	public static final BannerLink BLOG = new BannerLink("blog");
	public static final BannerLink FORUM = new BannerLink("forum");
	public static final BannerLink USER = new BannerLink("user");
	/**
	 * Only links in this list get a Selected parameter in render, so a new link must be added here
	 * for the template to receive one.
	 */
	static final List<BannerLink> ALL_LINKS =
		Arrays.asList(PROJECTS, MY_STUFF, HELP, BLOG, FORUM, USER);
	/**
	 * Each name is a template parameter and also, prefixed with TopBannerTemplate., a
	 * ClientMessages key.
	 */
	private static final List<String> CLIENT_MESSAGES_VARIABLES =
		Arrays.asList("ibmJazzAsAServiceBannerTitleHtml",
	"projectsLinkLabel", "myStuffLinkLabel", "helpLinkLabel", "blogLinkLabel",
	"forumLinkLabel", "adminGearLinkTitle", "jazzLogoAltText");
	
	public static class Options {
		public BannerLink selectedLink;
		public BannerEndpoints uris;
		public String username;
		public String logoutUrl;
		public boolean isAdmin;
		public boolean useDojoMessageReplacement; 
	}
	
	public static String render(HttpServletRequest req, Options opts) {
		String username = opts.username;
		BannerLink selectedLink = opts.selectedLink;
		BannerEndpoints uris = opts.uris;
		String logoutUrl = opts.logoutUrl;
		boolean isAdmin = opts.isAdmin;
		boolean useDojoMessageReplacement = opts.useDojoMessageReplacement;
		MasterTemplate master = CompositionFile.BANNER_HTML.get().contentMasterTemplate;
		ParameterizedTemplate instance = master.newInstance();
		
		for (BannerLink link : ALL_LINKS) {
			String var = link.selectedParam();
			String val;
			// This is an identity comparison, so only the very constant passed in gets selected
			// and every other link gets an empty string. A null selectedLink leaves every link
			// empty.
			if (link == selectedLink) {
				val = "selected";
			} else {
				val = "";
			}
			instance.getParameter(var).append(val);
		}
		
		// userMenuTitle should be the username 
		if (username == null) username = "";
		// The user name is XML-escaped before insertion, e.g. a < becomes an entity. The logout
		// and navigation URLs are appended unescaped.
		String encodedUsername = XmlUtils.encodeText(username);
		instance.getParameter("userMenuTitle").append(encodedUsername);
		
		// logoutUrl should point to the logout URI
		if (logoutUrl == null) logoutUrl = "";
		instance.getParameter("logoutUrl").append(logoutUrl);
		
		// allProjectsHref should point to the all projects page
		String allProjectsUrl;
		// A missing URI falls back to the in-page anchor "#", and a warning is logged.
		if (uris.allProjects != null) {
			allProjectsUrl = uris.allProjects;
		}  else {
			log.warn("Could not locate the All Projects page.");
			allProjectsUrl = "#";
		}
		instance.getParameter(PROJECTS.hrefParam()).append(allProjectsUrl);

		// myStuffHref should point to the personal dashboard
		String myStuffUrl;
		if (uris.myStuff != null) {
			myStuffUrl = uris.myStuff;
		} else {
			log.warn("Could not locate the My Stuff page.");
			myStuffUrl = "#";
		}
		instance.getParameter(MY_STUFF.hrefParam()).append(myStuffUrl);
		
		// adminServerPageUrl points to the CM server administration page
		instance.getParameter("adminServerPageUrl").append(uris.cmServerAdmin);
		
		// blankGifUrl points to a blank GIF resolved against the public root URI
		String resourceUrl = WebBundle.resourceUrl("dojo/resources/blank.gif");
		// A relative resource path is appended after the root's last slash, while a path starting
		// with / replaces the root's path and keeps its scheme and host.
		URI base = URI.create(uris.publicRootUri);
		String resolvedUrl = base.resolve(resourceUrl).toString();
		instance.getParameter("blankGifUrl").append(resolvedUrl);

		// jazzLogoUrl points to the Jazz logo
		resourceUrl = WebBundle.resourceUrl("net.galbenia.ajax.service/jazzone/ui/graphics/jazz-logo-small.png");
		resolvedUrl = URI.create(uris.publicRootUri).resolve(resourceUrl).toString();
		instance.getParameter("jazzLogoUrl").append(resolvedUrl);
		
		// set the parameter that controls whether the admin gear is displayed
		String gearLinkStyle = isAdmin ? "" : "display: none;";
		instance.getParameter("gearLinkStyle").append(gearLinkStyle);
		
		// internationalize any arguments
		for (String var : CLIENT_MESSAGES_VARIABLES) {
			String val;
			// With Dojo replacement, a ${messages.name} placeholder is emitted for the client to
			// fill in. Otherwise the label is looked up now through ClientMessages with the
			// request.
			if (useDojoMessageReplacement) {
				val = "${messages." + var + "}";
			} else {
				val = ClientMessages.getString("TopBannerTemplate." + var, req);
			}
			instance.getParameter(var).append(val);
		}
		
		return instance.getResult();
	}
}
