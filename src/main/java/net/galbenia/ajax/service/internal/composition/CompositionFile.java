/*
 * Each constant names a resource in the service bundle under compositionResources/ and loads,
 * caches and serves its text as an Info snapshot. get() reads the resource URL, minifies
 * JavaScript entries and parses template entries into a MasterTemplate. It stores content,
 * template, timestamp and etag together under one lock, so readers see a consistent set. Outside
 * dev mode the first successful load is kept and no further connection is opened. In dev mode the
 * resource's last-modified time is checked on every call, and the file is reread only when that
 * time differs from the cached one.
 */
package net.galbenia.ajax.service.internal.composition;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import net.galbenia.ajax.internal.AjaxFramework;
import net.galbenia.ajax.internal.util.JavaScriptUtil;
import net.galbenia.ajax.internal.util.MasterTemplate;
import net.galbenia.ajax.internal.util.Util;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/*
 * Files that can be composited to a banner top, banner bottom, etc.
 */
public enum CompositionFile {
	BANNER_HTML("jazzone/ui/Banner.html", false, true), 
	NAVBAR_HTML("jazzone/ui/Navbar.html", false, true), 
	
	BANNER_WIDGET("jazzone/ui/Banner.js", true, false),
	BANNER_MENU_JS("jazzone/ui/BannerMenu.js", true, true);

	/**
	 * Resolved once at class initialization. getUrl throws IllegalArgumentException when
	 * pathInBundle is absent from this bundle.
	 */
	private static final Bundle BUNDLE = Platform.getBundle("net.galbenia.ajax.service"); //$NON-NLS-1$

	private final String pathInBundle;

	/**
	 * When true the loaded text is minified before caching, so Info.content holds the minified
	 * form.
	 */
	private final boolean isJavaScript;

	/**
	 * When true get() also parses the cached text into a MasterTemplate. Otherwise
	 * Info.contentMasterTemplate is null, as for BANNER_WIDGET.
	 */
	private final boolean isTemplate;

	public boolean isJavaScript() {
		return isJavaScript;
	}

	/**
	 * Guards cachedContent, cachedMasterTemplateContent, lastModifiedMillis and etag so that the
	 * four are updated and read as one set.
	 */
	private final Object lock = new Object();

	/**
	 * -1 means nothing has been loaded yet, so the first comparison with a real timestamp fails
	 * and forces a read. It is volatile because getLastModified reads it without the lock.
	 */
	private volatile long lastModifiedMillis = -1;

	private String cachedContent;
	
	private MasterTemplate cachedMasterTemplateContent;

	private String etag;

	CompositionFile(String fileName, boolean isJavaScript, boolean isTemplate) {
		this("compositionResources/", fileName, isJavaScript, isTemplate); //$NON-NLS-1$
	}
	
	/**
	 * dirPath must end in "/" because it is joined directly to fileName; "compositionResources/"
	 * plus "jazzone/ui/Banner.html" gives "compositionResources/jazzone/ui/Banner.html".
	 */
	CompositionFile(String dirPath, String fileName, boolean isJavaScript, boolean isTemplate) {
		if (!dirPath.endsWith("/")) //$NON-NLS-1$
			throw new IllegalArgumentException(dirPath);
		this.pathInBundle = dirPath + fileName;
		this.isJavaScript = isJavaScript;
		this.isTemplate = isTemplate;
	}

	String getPath() {
		return pathInBundle;
	}

	public URL getUrl() {
		URL url = BUNDLE.getResource(pathInBundle);
		if (url == null)
			throw new IllegalArgumentException("Composition resource not found: " + pathInBundle); //$NON-NLS-1$
		return url;
	}

	public long getLastModified() {
		return lastModifiedMillis;
	}

	/**
	 * Info with the {@linkplain Info#content content} possibly modified
	 * from {@code file}.
	 * Never {@code null}.
	 */
	public Info get() {
		return getAndOptionallParse(isTemplate);
	}
	
	private Info getAndOptionallParse(boolean parseAsMasterTemplate) {
		// Resolved before taking the lock, so a missing resource fails with
		// IllegalArgumentException without touching the cache.
		URL url = getUrl();
		try {
		synchronized (lock) {
			if (!AjaxFramework.DEV_MODE && cachedContent != null) {
				return new Info(cachedContent, cachedMasterTemplateContent, lastModifiedMillis, etag);
			}
			URLConnection connection = url.openConnection();
			long currentModifiedMillis = connection.getLastModified();
			// An unchanged timestamp means the cached content, template and etag are still
			// current.
			if (lastModifiedMillis == currentModifiedMillis) {
				return new Info(cachedContent, cachedMasterTemplateContent, lastModifiedMillis, etag);
			}
			// A read failure throws IOException, which is rethrown below as RuntimeException. No
			// cache field has been assigned at that point, so the previous values stay intact.
			String content = Util.stringBuilder(url).toString();
			cachedContent = isJavaScript ? JavaScriptUtil.minify(content) : content;
			cachedMasterTemplateContent = parseAsMasterTemplate ? new MasterTemplate(cachedContent) : null;
			// The timestamp is stored only after content and template are set, and the etag is
			// then derived from it.
			lastModifiedMillis = currentModifiedMillis;
			updateEtag();
			return new Info(cachedContent, cachedMasterTemplateContent, lastModifiedMillis, etag);
		}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void updateEtag() {
		assert Thread.holdsLock(lock);
		assert lastModifiedMillis != 0;
		// The etag is the timestamp wrapped in double quotes, so 12345 becomes "12345" with the
		// quotes included.
		etag = "\"" + lastModifiedMillis + "\"";
	}
	
	/**
	 * Immutable snapshot handed to callers. equals and hashCode look only at content and etag.
	 */
	public static class Info {
		
		public final String content;
		public final MasterTemplate contentMasterTemplate;
		
		public final String etag;
		
		private final long lastModifiedMillis;

		public Info(String content, MasterTemplate contentMasterTemplate, long lastModifiedMillis, String etag) {
			assert content != null;
			assert etag != null;
			this.content = content;
			this.lastModifiedMillis = lastModifiedMillis;
			this.etag = etag;
			this.contentMasterTemplate = contentMasterTemplate;
		}

		/**
		 * @param locale
		 * @param moreEtags not nec distinct, could be equal to {@code etag} or each other, etc;
		 * {@code null} tolerated
		 * @return the etag
		 */
		public String getLocaleEtag(Locale locale, Object...moreEtags) {
			// The result is the sum of the timestamp, the locale hash and the hash of each
			// non-null extra value. With lastModifiedMillis 1000, a locale hash of 5 and extras
			// hashing to 7 and 3, the result is "1015" in quotes. Null extras add nothing.
			long etag = lastModifiedMillis + locale.hashCode();
			for (Object more : moreEtags) {
				if (more != null)
					etag += more.hashCode();
			}
			return "\"" + etag + "\"";
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((content == null) ? 0 : content.hashCode());
			result = prime * result + ((etag == null) ? 0 : etag.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Info other = (Info) obj;
			if (content == null) {
				if (other.content != null)
					return false;
			} else if (!content.equals(other.content))
				return false;
			if (etag == null) {
				if (other.etag != null)
					return false;
			} else if (!etag.equals(other.etag))
				return false;
			return true;
		}
		
	}
}
