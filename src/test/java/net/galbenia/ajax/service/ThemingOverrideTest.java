package net.galbenia.ajax.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.ibm.team.server.standin.PlatformServer;

/** /_theming with the CSS and JS overridden by the context's init parameters. */
class ThemingOverrideTest {
	@Test
	void overridesAreServedInsteadOfTheTheme() throws Exception {
		RemoteSite site = new RemoteSite();
		site.put("/override.css", 200, "text/css", "h1 { color: red; }");
		site.put("/override.js", 200, "text/javascript", "var red = true;");
		PlatformServer server = TestPlatform.start("context.init.net.galbenia.ajax.theming._overrideCSS", site.url + "/override.css",
				"context.init.net.galbenia.ajax.theming._overrideJS", site.url + "/override.js");
		try {
			TestPlatform.Answer css = TestPlatform.call("GET", server.getUrl() + "/_theming/allThemeCSS", "user", null);
			assertEquals("h1 { color: red; }", css.body);
			assertEquals("text/css", css.contentType);
			assertEquals("var red = true;", TestPlatform.call("GET", server.getUrl() + "/_theming/allThemeJS", "user", null).body);
		} finally {
			server.stop();
			site.stop();
		}
	}
}
