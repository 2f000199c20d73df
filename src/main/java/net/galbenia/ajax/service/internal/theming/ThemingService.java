/*
 * Serves a theming REST endpoint backed by storage areas. Each uploaded theme zip is unpacked into
 * its own area, and a shared area holds a "current" resource naming the active theme. Requests
 * dispatch on the first path segment into the do* methods: GET only reads, while POST and DELETE
 * require the JazzAdmins role and serialize their writes on WRITE_LOCK. The active theme is cached
 * in the static `current`, which activate loads at startup and each switch or delete replaces with
 * a whole new Theme.
 */
package net.galbenia.ajax.service.internal.theming;

import com.ibm.sistdase.json.JSONSerializer;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.storage.IResourceCollector;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.repository.common.AllowAnonymousAccess;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.StreamUtil;
import net.galbenia.ajax.internal.util.TraceSupport;
import net.galbenia.ajax.service.internal.nls.Messages;
import net.galbenia.ajax.service.internal.storage.Resource;
import net.galbenia.ajax.service.internal.storage.StorageArea;
import net.galbenia.ajax.service.internal.storage.StorageObject;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.eclipse.core.runtime.Assert;

public class ThemingService extends TeamRawService {
	
	@AllowAnonymousAccess(attemptOptionalAuthentication = true)
	public interface IThemingService extends ITeamRestService {}
		
	static final TraceSupport LOG = TraceSupport.create("net.galbenia.ajax.service/ThemingService");
	/**
	 * Serializes every change to the stored "current" entry and every theme creation or deletion,
	 * so check-then-write sequences do not interleave.
	 */
	static final Object WRITE_LOCK = new Object();	
	static final String STORAGE_NAME = "net.galbenia.ajax.theming";
	/**
	 * Theme area names are STORAGE_NAME followed by '!' and the theme name, so theme "blue" lives
	 * in "net.galbenia.ajax.theming!blue".
	 */
	static final String THEME_PREFIX = STORAGE_NAME + '!';
	static final String NLS_ERROR_IMPORTING_ZIP  = "ThemingHandler.createTheme.errorImportingZip"; 
	static final String NLS_LABEL_CONFLICT       = "ThemingHandler.createTheme.labelConflict";
	
	/**
	 * Actions for theming service
	 */
	enum Actions {list, active, resource, allThemeCSS, allThemeJS, save, disable}
	
	
	/**
	 * Shared with ThemingResource. The default theme returns before touching storage, which is why
	 * a null service is acceptable here.
	 */
	static volatile Theme current = new Theme("default", 0, null);
	volatile ITransactionService transactionService;
	volatile IStorageService storage;
		
	/**
	 * Runs as admin. It finds or creates the shared area, seeds "current" with "default" when
	 * absent, and loads the named theme. If the storage service is unavailable, the default theme
	 * stays in place; a TeamRepositoryException is only printed.
	 */
	protected void activate() {
		// skip activation when running in a provisioning context
		if (System.getProperty("com.ibm.team.repository.provision.context.path") != null) {
			return;
		}
		storage = (IStorageService) getService(IStorageService.class);
		transactionService = (ITransactionService) getService(ITransactionService.class);
		try {
			TeamServiceContext.runAsAdmin(new ITransactionRunnable(){
				public Object run() throws TeamRepositoryException {				
					try {
						final StorageArea area = StorageArea.findOrCreate(storage, STORAGE_NAME);
						Resource resource = area.getResource("current");
						if (resource == null) {
							resource = area.newResource("current").setContent("default").save();
						}				
						if (resource != null) {
							current = new Theme(resource.getTextContent(), resource.getLastModified(), storage);
						}
					} catch (StorageObject.ServiceUnavailable retry) {
					}
					return null;
				}				
			});
		} catch (TeamRepositoryException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops the 7-character "active/" segment, so "active/blue" selects "blue". A path of just
	 * "active", or the null passed for disable, selects "default". A name with no stored area
	 * changes nothing and leaves the response untouched.
	 */
	void doActivate(final String theme, final HttpServletRequest request, final HttpServletResponse response) {
		// a missing path falls back to the default theme
		final String selection = theme == null || theme.length() <= 7 ? "default" : theme.substring(7);
		synchronized (WRITE_LOCK) {
			boolean update = selection.equals("default") || StorageArea.find(storage, THEME_PREFIX + selection) != null;
			if (update) {
				// Relies on the shared area that activate creates.
				final StorageArea theming = StorageArea.find(storage, STORAGE_NAME);
				Resource resource = theming.getResource("current");
				if (resource == null) {
					resource = theming.newResource("current");
				}
				resource.setContent(selection).save();				
				// Building the Theme reads all of its script and style files before the swap, so
				// readers keep the old theme until the new one is complete.
				Theme newCurrent = new Theme(selection, resource.getLastModified(), storage);
				current = newCurrent;
			}
		}
	}
	
	/**
	 * Reports the cached theme's name, not a fresh read of the stored entry.
	 */
	void doActive(final HttpServletResponse response) throws IOException {		
		response.setHeader("Content-Type", "text/plain");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(current.name);
		LOG.trace("The active theme was:", current.name);
	}
	
	/**
	 * Inside one transaction, creates the area, takes the first non-form part of the multipart
	 * upload as a zip, and stores each file entry as a resource with '/' replaced by '!'; for
	 * example, "html/footerLeft.html" becomes "html!footerLeft.html". A null result means success;
	 * otherwise it is a localized error message. The reply is wrapped in a textarea, with status
	 * 500 on failure.
	 */
	void doCreate(final String themeName, final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		String result = null;
		synchronized(WRITE_LOCK) {			
			try {
				result = transactionService.runInTransaction(false, new ITransactionRunnable<String>() {
					public String run() throws TeamRepositoryException {					
						try {
							final StorageArea area = StorageArea.create(storage, themeName);						
							final ServletFileUpload uploader = new ServletFileUpload();
							final FileItemIterator items = uploader.getItemIterator(request);
							ZipInputStream zip = null;
							while (items.hasNext()) {
								final FileItemStream item = items.next();
								if (! item.isFormField()) {
									zip = new ZipInputStream(item.openStream());
									break;
								}
							}
							if (zip == null) throw new TeamRepositoryException("No file in the upload");
							ZipEntry entry;
							while ((entry = zip.getNextEntry()) != null) {
								String filename = entry.getName();
								// Entry names containing ".." fail the assertion before anything
								// is stored for that entry.
								Assert.isTrue(! filename.contains(".."));
								if (entry.isDirectory()) {
									continue;
								}
								filename = filename.replace('/', '!');
								// Reads the zip stream only to the end of the current entry,
								// because ZipInputStream returns -1 there.
								area.newResource(filename).setContent(zip).save();
							}						
							return null;
						} catch (StorageObject.ExistsException e) {
							LOG.trace("Theme already exists with name: ", themeName);
							return Messages.getClientString(NLS_LABEL_CONFLICT, request);
						} catch (FileUploadException e) {
							LOG.warn(e);
						} catch (IOException e) {
							LOG.warn(e);
						}
						// Upload and I/O failures fall through to the generic import error
						// message.
						return Messages.getClientString(NLS_ERROR_IMPORTING_ZIP, request);				
					}
				});
			} catch (TeamRepositoryException e) {
				LOG.warn(e, "Creation of theme failed due to an exception");
				result = Messages.getClientString(NLS_ERROR_IMPORTING_ZIP, request);
			}
		}
		if (result != null) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} else {
			result = "OK";
		}
		response.setContentType("text/html");		
		response.getWriter().write("<textarea>" + result  + "</textarea>");
	}
	
	/**
	 * A theme with no stylesheet files leaves the response empty with its default status;
	 * doJavascript does the same for scripts.
	 */
	void doCSS(final Theme theme, final HttpServletResponse response) throws IOException {
		if (theme.cssBytes == null) {
			return;
		}
		response.setContentType("text/css");
		response.setCharacterEncoding("UTF-8");
		response.getOutputStream().write(theme.cssBytes);
	}

	void doJavascript(final Theme theme, final HttpServletResponse response) throws IOException {
		if (theme.jsBytes == null) {
			return;
		}
		response.setContentType("text/javascript");
		response.setCharacterEncoding("UTF-8");
		response.getOutputStream().write(theme.jsBytes);
	}
	
	/**
	 * Keeps every storage area name that starts with THEME_PREFIX and strips that prefix. The
	 * shared area lacks the trailing '!' and is skipped. The names are written as a JSON array.
	 */
	void doList(final HttpServletResponse response) throws IOException {
		final List<String> list = new ArrayList<String>();
		try {
			storage.findStorageAreas(null, new IResourceCollector() {				
				public boolean acceptResource(String name) {
					if (name.startsWith(THEME_PREFIX)) {
						list.add(name.substring(STORAGE_NAME.length() + 1));
					}
					return true;
				}
			});
		} catch (JfsException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		JSONSerializer.serialize(response.getWriter(), list);		
	}

	/**
	 * Non-admins get an empty reply with the default status. The theme name is everything after
	 * the first '/'. If that theme is active, "current" is reset to "default" and the cached theme
	 * replaced before the theme's area is deleted.
	 */
	public void perform_DELETE(final String uri, final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		if (!request.isUserInRole("JazzAdmins")) return;
		synchronized(WRITE_LOCK){
			try {
				transactionService.runInTransaction(false, new ITransactionRunnable(){				
					public Object run() throws TeamRepositoryException {
						String name = uri.substring(uri.indexOf('/') + 1);
						LOG.trace("Deleting theme named: ", name);
						StorageArea theming = StorageArea.find(storage, STORAGE_NAME);
						Resource current = theming.getResource("current");
						if (current.getTextContent().equals(name)){
							current.setContent("default").save();
							// Takes the timestamp of the just-saved "current" resource, so
							// ThemingResource sees a change and re-renders.
							ThemingService.current = new Theme("default", current.getLastModified(), storage);
						}
						StorageArea.find(storage, THEME_PREFIX + name).delete();
						return null;
					}
				});
			} catch (TeamRepositoryException e){
				//delete failed
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
	
	/**
	 * A "previewTheme" parameter, or failing that "theme", loads that theme fresh for this request
	 * only, with timestamp 0, in place of the cached one. `Actions.valueOf` throws
	 * IllegalArgumentException on an unknown segment, and the write-only actions produce no
	 * output.
	 */
	public void perform_GET(final String uri, HttpServletRequest request, final HttpServletResponse response) throws IOException {

		final String operation = uri.contains("/") ? uri.substring(0, uri.indexOf('/')) : uri;
		Theme theme = current;	
	
		String previewTheme = request.getParameter("previewTheme");
		if (previewTheme == null) {
			previewTheme = request.getParameter("theme");
		}
		if (previewTheme != null) {
			theme = new Theme(previewTheme, 0, storage);
		}
		
		switch (Actions.valueOf(operation)) {
			case list: doList(response); break;
			case active: doActive(response); break;
			// Drops the 9-character "resource/" segment and maps '/' to '!', so
			// "resource/css/main.css" looks up "css!main.css".
			case resource: doResource(theme, uri.substring(9).replace('/', '!'), request, response); break;
			case allThemeCSS: doCSS(theme, response); break;
			case allThemeJS: doJavascript(theme, response); break;
		}
	}
		
	/**
	 * Writes nothing when the theme has no area (the default or an unknown name) or lacks the
	 * file. The MIME type is guessed from the filename by the servlet context, and text types get
	 * UTF-8.
	 */
	void doResource(final Theme theme, final String filename, HttpServletRequest request, HttpServletResponse response) throws IOException {	
		final Resource resource = theme.area == null ? null : theme.area.getResource(filename);
		if (resource == null){
			return;
		}
		final String mimeType = TeamServiceContext.getServletContext().getMimeType(filename);
		if (mimeType != null) {
			response.setContentType(mimeType);
			if (mimeType.startsWith("text")) {
				response.setCharacterEncoding("UTF-8");
			}
		}
		StreamUtil.pipe(resource.getContent(), response.getOutputStream());
		LOG.trace("Served theme file:", filename);
	}
	
	/**
	 * "save/blue" creates the area named THEME_PREFIX plus "blue", after substring(5) removes
	 * "save/". "active/<name>" selects a theme, and "disable" restores the default.
	 */
	public void perform_POST(final String uri, final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		if (!request.isUserInRole("JazzAdmins")) return;
		String operation = uri.contains("/") ? uri.substring(0, uri.indexOf('/')) : uri;
		switch (Actions.valueOf(operation)) {
			case active: doActivate(uri, request, response); break;
			case save: doCreate(THEME_PREFIX + uri.substring(5), request, response); break;
			case disable: doActivate(null, request, response); break;
		}
	}
	
	/**
	 * Representation of a theme.
	 */
	static class Theme {
		String name;
		long lastModified;
		/**
		 * Each flag records whether the theme's area holds the matching "html!..." fragment.
		 */
		boolean aboveBanner;
		boolean footerLeft;
		boolean footerRight;
		boolean footerCenter;
		boolean loginFooter;
		/**
		 * Concatenation of all ".js" resources in HashMap iteration order, so the file order is
		 * unspecified. Stays null when there are none or all are empty; cssBytes works the same
		 * way for ".css".
		 */
		byte[] jsBytes;
		byte[] cssBytes;
		StorageArea area;
		
		/**
		 * "default" returns before any storage access, leaving area null and every flag false. A
		 * name without a stored area does the same. Otherwise every resource is fetched once to
		 * list the area, and the script and style files are then read again for their text.
		 */
		Theme(String themeName, long lastModified, IStorageService storage) {
			this.lastModified = lastModified;
			this.name = themeName;
			if (this.name.equals("default")) return;
			
			final Object token = LOG.startBenchmark("Loading theme named:", themeName);		
			this.area = StorageArea.find(storage, THEME_PREFIX + this.name);
			if (this.area == null) {
				LOG.endBenchmark(token);
				return;
			}
			final Map<String, Resource> resources = area.getResources();
			this.aboveBanner = resources.containsKey("html!aboveBanner.html");
			this.footerCenter = resources.containsKey("html!footerCenter.html");
			this.footerLeft = resources.containsKey("html!footerLeft.html");
			this.footerRight = resources.containsKey("html!footerRight.html");
			this.loginFooter = resources.containsKey("html!loginFooter.html");			
			final StringBuilder javascript = new StringBuilder();
			final StringBuilder css = new StringBuilder();
			for (String name : resources.keySet()){
				if (name.endsWith(".js")) {
					javascript.append(resources.get(name).getTextContent());
				} else if (name.endsWith(".css")) {
					css.append(resources.get(name).getTextContent());
				}
			}
			try{
				if (javascript.length() > 0) {
					this.jsBytes = javascript.toString().getBytes("UTF-8");
				}
				if (css.length() > 0) {
					this.cssBytes = css.toString().getBytes("UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				// we know UTF-8 is supported
				throw new RuntimeException(e);
			}
			LOG.endBenchmark(token);
		}		
	}
}
