/*
 * Serves small generated JavaScript modules, each looked up by a fixed id through provide. Most of
 * them publish values read from the remote root services document. Those refresh through
 * internalRefresh at most once every five minutes, and hasChanged rebuilds the cached text and
 * etag whenever the fetched value differs. The friend-domain list is polled from Friends once a
 * minute. The local-repository and delegated-authentication flags are computed on first write and
 * then kept. The context root is rendered afresh from the request context on every write.
 */
package net.galbenia.ajax.service.internal;

import com.ibm.team.jfs.app.AppModeUtil;
import net.galbenia.ajax.service.internal.util.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.util.HostUtil;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.internal.util.MasterTemplate;
import net.galbenia.ajax.internal.util.ParameterizedTemplate;
import net.galbenia.ajax.model.JavaScriptResource;
import net.galbenia.ajax.model.RenderContext;
import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.model.ResourceProvider;
import net.galbenia.ajax.service.internal.util.EnvironmentUtil;
import net.galbenia.ajax.service.internal.util.RootServices;

public class DynamicResources extends ResourceProvider {

	/**
	 * Matches the id exactly against thirteen fixed names and builds a new resource instance on
	 * every call, so no cache is shared between calls. Any other id yields null, and a null id
	 * throws NullPointerException at the first equals.
	 */
	@Override
	public Resource provide(String id) {
		if (id.equals("net.galbenia.ajax.contextRoot"))
			return new ContextRoot(id);
		if (id.equals("net.galbenia.ajax.dataServerRoot"))
			return new DataServerRoot(id);
		if (id.equals("net.galbenia.ajax.friendDomains"))
			return new FriendDomains(id);
		if (id.equals("net.galbenia.ajax.hasLocalRepository"))
			return new HasLocalRepository(id);
		if (id.equals("net.galbenia.ajax.isDelegatingAuthentication"))
			return new IsDelegatingAuthentication(id);
		if(id.equals("net.galbenia.ajax.infoCenterRoot"))
			return new InfoCenterRoot(id);
		if (id.equals("net.galbenia.ajax.oauthDomains"))
			return new OAuthDomains(id);
		if (id.equals("net.galbenia.ajax.oauthRealmName"))
			return new OAuthRealmName(id);
		if(id.equals("net.galbenia.ajax.queryService"))
			return new QueryService(id);
		if(id.equals("net.galbenia.ajax.rootServices"))
			return new RootServicesUrl(id);
		if(id.equals("net.galbenia.ajax.storageService"))
			return new StorageService(id);
		if (id.equals("net.galbenia.ajax.viewletServiceRoot"))
			return new ViewletServiceRoot(id);
		if (id.equals("net.galbenia.ajax.viewletWebUIRoot"))
			return new ViewletWebUIRoot(id);
		return null;
	}

	static List<String> fixAuthDomains(List<String> oauthDomains) {
		for (int i = 0; i < oauthDomains.size(); i++)
			if (!oauthDomains.get(i).endsWith("/"))
				oauthDomains.set(i, oauthDomains.get(i) + "/");
		return oauthDomains;
	}

	/**
	 * Base for values taken from the remote root services. Subclasses only implement hasChanged,
	 * which must fill text and etag before write is called.
	 */
	static abstract class AbstractRootServicesResource extends Resource {

		/**
		 * expires starts at 0, so the first refresh always consults the remote services.
		 */
		long etag, expires;
		/**
		 * Finished JavaScript emitted unchanged by write; it stays null until a hasChanged call
		 * has built it.
		 */
		String text;

		public AbstractRootServicesResource(String id) {
			super(JavaScriptResource.TYPE, id);
		}

		@Override
		public boolean internalRefresh(RenderContext context) {
			long time = System.currentTimeMillis();
			// With time T and expired state, the next check is pushed to T + 300000 ms.
			if (expires < time) {
				// The new expiry is set before the remote fetch, so a fetch that throws still
				// waits the full five minutes before it is tried again.
				expires = time + 5 * 60000;
				if (hasChanged(RootServices.remote(context.request)))
					return true;
			}
			return false;
		}

		abstract boolean hasChanged(RootServicesUtil remote);

		/**
		 * Produces a JavaScript literal. A value becomes a double-quoted string, and null becomes
		 * the bare word null, so the output compares and hashes as a plain string even when the
		 * source is absent.
		 */
		String stringOrNull(String value) {
			if (value == null)
				return "null";
			return '"' + value + '"';
		}

		@Override
		public final void write(Appendable output, RenderContext context) throws IOException {
			output.append(text);
		}

	}

	/**
	 * Root-services resource that is treated as dynamic only until its text has been built once.
	 */
	static abstract class StaticRootServicesResource extends AbstractRootServicesResource {

		public StaticRootServicesResource(String id) {
			super(id);
		}

		@Override
		protected final boolean internalIsDynamic() {
			// Once hasChanged has produced text, the resource reports itself as static from then
			// on.
			return text == null;
		}

		@Override
		public final void getState(RenderContext context, State state) {
			state.merge(internalGetStartup(), -1);
		}

	}

	/**
	 * JavaScript resource with no refresh and no state. Subclasses only supply write.
	 */
	static class StaticResource extends Resource {

		StaticResource(String id) {
			super(JavaScriptResource.TYPE, id);
		}

		@Override
		public final void getState(RenderContext context, State state) {
			// Nothing to add to the state.
		}

		@Override
		protected final boolean internalIsDynamic() {
			return false;
		}

	}

	static class ContextRoot extends StaticResource {

		ContextRoot(String id) {
			super(id);
		}

		/**
		 * Nothing is cached here: context.base is inserted between single quotes on each write, so
		 * the result follows the current request's context root.
		 */
		@Override
		public void write(Appendable buffer, RenderContext context) throws IOException {
			buffer.append("\n;define('net.galbenia.ajax.contextRoot', function(){\n");
			buffer.append("dojo.setObject('net.galbenia.ajax.contextRoot', function() {\n");
			buffer.append("return '");
			buffer.append(context.base);
			buffer.append("';\n});\n");
			buffer.append("return dojo.provide('net.galbenia.ajax.contextRoot');\n});");
		}
	}

	static class DataServerRoot extends StaticRootServicesResource {

		/**
		 * Loaded once per class from DataServerRoot.js beside this class on the classpath. Each
		 * rebuild takes a fresh instance from it.
		 */
		static final MasterTemplate TEMPLATE = new MasterTemplate(DataServerRoot.class.getResourceAsStream("DataServerRoot.js")); //$NON-NLS-1$

		String viewletServiceRoot;

		public DataServerRoot(String id) {
			super(id);
		}

		/**
		 * Fills the template's url parameter with the quoted data server root, or with null when
		 * dataServerRoot returns null. The method returns false in every case.
		 */
		@Override
		boolean hasChanged(RootServicesUtil remote) {
			String latest = stringOrNull(dataServerRoot(remote.getUrl(), remote.getViewletServiceRoot()));
			if (!latest.equals(viewletServiceRoot)) {
				ParameterizedTemplate template = TEMPLATE.newInstance();
				template.getParameter("url").append(latest); //$NON-NLS-1$
				text = template.getResult();
				etag = latest.hashCode();
			}
			return false;
		}

		// Returns null when the data server lives under this server's own context root.
		String dataServerRoot(String rootServicesStr, String dataServerStr) {
			// A missing data server entry or a local repository both lead to null, before any URI
			// parsing.
			if (dataServerStr == null)
				return null;
			if (EnvironmentUtil.hasLocalRepository())
				return null;
			URI rootServicesUri = URI.create(rootServicesStr);
			URI dataServerUri = URI.create(dataServerStr);
			if (HostUtil.authorityEquiv(rootServicesUri, dataServerUri)) {
				String rootServicesPath = rootServicesUri.getPath();
				// The root services path must contain /rootservices; otherwise indexOf gives -1
				// and substring throws.
				String contextRoot = rootServicesPath.substring(0, rootServicesPath.indexOf("/rootservices"));
				String dataServerPath = dataServerUri.getPath();
				if (dataServerPath.equals(contextRoot) //
							|| dataServerPath.matches("^" + contextRoot + "/.*$")) {
					return null;
				}
				return dataServerStr;
			}
			return dataServerStr;
		}
	}

	static class FriendDomains extends Resource {

		long expires;

		long etag;

		List<String> domains;

		CharSequence text;

		FriendDomains(String id) {
			super(JavaScriptResource.TYPE, id);
		}

		/**
		 * Concatenates the OAuth domain URIs of every friend in iteration order, then adds
		 * trailing slashes, so the result can be compared with equals against the previous list.
		 */
		List<String> friendDomains() {
			List<String> result = new ArrayList<String>();
			for (IFriend curFriend : Friends.getFriends()) {
				result.addAll(curFriend.getOauthDomainURIs());
			}
			return fixAuthDomains(result);
		}

		@Override
		public void getState(RenderContext context, State state) {
			state.mergeETag(etag, 60);
		}

		/**
		 * Polls at most once a minute and returns true only when the normalized list differs from
		 * the one last rendered. Until the first successful refresh, domains and text are null.
		 */
		@Override
		public boolean internalRefresh(RenderContext context) {
			if (expires < System.currentTimeMillis()) {
				expires = System.currentTimeMillis() + 60000;
				List<String> updatedDomains = friendDomains();
				if (!updatedDomains.equals(domains)) {
					domains = updatedDomains;
					StringBuilder buffer = new StringBuilder("dojo.setObject(\"");
					buffer.append(getId());
					buffer.append("\", function() {\n");
					buffer.append("return [");
					String comma = "";
					for (String s : domains) {
						// Each domain becomes a double-quoted array element, separated by commas
						// with no trailing comma.
						buffer.append(comma + '"' + s + '"');
						comma = ",";
					}
					buffer.append("];\n});\n");
					buffer.append("dojo.provide(\"");
					buffer.append(getId());
					buffer.append("\");");
					text = buffer.toString();
					// The etag is derived from the whole generated script, so any change in order
					// or content produces a new tag.
					etag = text.hashCode();
					return true;
				}
			}
			return false;
		}

		@Override
		public void write(Appendable output, RenderContext context) throws IOException {
			output.append(text);
		}

	}

	static class HasLocalRepository extends StaticResource {

		String text;

		HasLocalRepository(String id) {
			super(id);
		}

		@Override
		public void write(Appendable output, RenderContext context) throws IOException {
			// Built once on first write and reused; a later change in the repository setting is
			// not reflected, because this resource is never dynamic.
			if (text == null) {
				StringBuilder buffer = new StringBuilder("dojo.setObject(\"");
				buffer.append(getId());
				buffer.append("\", function() {\n");
				buffer.append("return ");
				buffer.append(EnvironmentUtil.hasLocalRepository());
				buffer.append(";\n});\n");
				buffer.append("dojo.provide(\"");
				buffer.append(getId());
				buffer.append("\");");
				text = buffer.toString();
			}
			output.append(text);
		}
	}

	static class IsDelegatingAuthentication extends StaticResource {

		String text;

		IsDelegatingAuthentication(String id) {
			super(id);
		}

		@Override
		public void write(Appendable output, RenderContext context) throws IOException {
			// Same one-time caching as the repository flag, here for the delegated-authentication
			// mode.
			if (text == null) {
				StringBuilder buffer = new StringBuilder("dojo.setObject(\"");
				buffer.append(getId());
				buffer.append("\", function() {\n");
				buffer.append("return ");
				buffer.append(AppModeUtil.useDelegatedAuthentication());
				buffer.append(";\n});\n");
				buffer.append("dojo.provide(\"");
				buffer.append(getId());
				buffer.append("\");");
				text = buffer.toString();
			}
			output.append(text);
		}
	}

	static class InfoCenterRoot extends StaticRootServicesResource {

		String infoCenter;

		public InfoCenterRoot(String id) {
			super(id);
		}

		@Override
		boolean hasChanged(RootServicesUtil remote) {
			// The literal from stringOrNull is inserted unquoted after return, since it already
			// carries its quotes or the word null. The method returns false in every case.
			String latest = stringOrNull(remote.getInfoCenterRoot());
			if (!latest.equals(infoCenter)) {	
				infoCenter = latest;
				StringBuilder buffer = new StringBuilder("dojo.setObject(\"");
				buffer.append(getId());
				buffer.append("\", function() {\n");
				buffer.append("return ");
				buffer.append(infoCenter);
				buffer.append(";\n});\n");
				buffer.append("dojo.provide(\"");
				buffer.append(getId());
				buffer.append("\");");
				text = buffer.toString();
				etag = latest.hashCode();
			}
			return false;
		}
	}

	static class OAuthDomains extends AbstractRootServicesResource {

		List<String> domains;

		OAuthDomains(String id) {
			super(id);
		}

		@Override
		public void getState(RenderContext context, State state) {
			state.mergeETag(etag, 300);
		}

		/**
		 * A null list from the services is treated as empty, so a missing entry and an empty one
		 * render the same script.
		 */
		@Override
		boolean hasChanged(RootServicesUtil services) {
			List<String> updatedDomains = services.getOauthDomains();
			if(updatedDomains == null) {
				updatedDomains = Collections.emptyList();
			} else {
				// The normalization is applied to the list object returned by the services.
				fixAuthDomains(updatedDomains);
			}
			
			if (!updatedDomains.equals(domains)) {
				domains = updatedDomains;
				StringBuilder buffer = new StringBuilder("dojo.setObject(\"");
				buffer.append(getId());
				buffer.append("\", function() {\n");
				buffer.append("return [");
				String comma = "";
				for (String s : domains) {
					buffer.append(comma + '"' + s + '"');
					comma = ",";
				}
				buffer.append("];\n});\n");
				buffer.append("dojo.provide(\"");
				buffer.append(getId());
				buffer.append("\");");
				text = buffer.toString();
				// Unlike the scalar resources, the etag here hashes the list rather than the
				// script text.
				etag = domains.hashCode();
				// This override reports a change to internalRefresh; every other hasChanged in
				// this class returns false.
				return true;
			}
			return false;
		}

		List<String> oauthDomains(HttpServletRequest request) {
			return RootServices.remote(request).getOauthDomains();
		}

	}

	static class OAuthRealmName extends AbstractRootServicesResource {

		String realmName;

		public OAuthRealmName(String id) {
			super(id);
		}

		@Override
		public void getState(RenderContext context, State state) {
			state.mergeETag(etag, 300);
		}

		@Override
		boolean hasChanged(RootServicesUtil remote) {
			// Same rebuild-on-difference pattern as InfoCenterRoot, applied to the OAuth realm
			// name.
			String latest = stringOrNull(remote.getOauthRealmName());
			if (!latest.equals(realmName)) {
				realmName = latest;
				StringBuilder buffer = new StringBuilder("dojo.setObject(\"");
				buffer.append(getId());
				buffer.append("\", function() {\n");
				buffer.append("return ");
				buffer.append(realmName);
				buffer.append(";\n});\n");
				buffer.append("dojo.provide(\"");
				buffer.append(getId());
				buffer.append("\");");
				text = buffer.toString();
				etag = latest.hashCode();
			}
			return false;
		}

	}

	static class QueryService extends StaticRootServicesResource {

		String query;

		public QueryService(String id) {
			super(id);
		}

		@Override
		boolean hasChanged(RootServicesUtil remote) {
			// Rebuilds only when the quoted query service value differs from the last one
			// rendered.
			String latest = stringOrNull(remote.getQueryService());
			if (!latest.equals(query)) {
				query = latest;
				StringBuilder buffer = new StringBuilder("dojo.setObject(\"");
				buffer.append(getId());
				buffer.append("\", function() {\n");
				buffer.append("return ");
				buffer.append(query);
				buffer.append(";\n});\n");
				buffer.append("dojo.provide(\"");
				buffer.append(getId());
				buffer.append("\");");
				text = buffer.toString();
				etag = latest.hashCode();
			}
			return false;
		}
	}

	static class RootServicesUrl extends StaticRootServicesResource {

		String url;

		RootServicesUrl(String id) {
			super(id);
		}

		@Override
		boolean hasChanged(RootServicesUtil remote) {
			// The value published is the URL of the root services document itself.
			String latest = stringOrNull(remote.getUrl());
			if (!latest.equals(url)) {
				url = latest;
				StringBuilder buffer = new StringBuilder("dojo.setObject(\"");
				buffer.append(getId());
				buffer.append("\", function() {\n");
				buffer.append("return ");
				buffer.append(url);
				buffer.append(";\n});\n");
				buffer.append("dojo.provide(\"");
				buffer.append(getId());
				buffer.append("\");");
				// The etag is set before text here; both are assigned before the method returns,
				// so write sees a consistent pair.
				etag = latest.hashCode();
				text = buffer.toString();
			}
			return false;
		}
	}

	static class StorageService extends StaticRootServicesResource {

		String storage;

		public StorageService(String id) {
			super(id);
		}

		@Override
		boolean hasChanged(RootServicesUtil remote) {
			// Rebuilds only when the quoted storage service value differs from the last one
			// rendered.
			String latest = stringOrNull(remote.getStorageService());
			if (!latest.equals(storage)) {
				storage = latest;
				StringBuilder buffer = new StringBuilder("dojo.setObject(\"");
				buffer.append(getId());
				buffer.append("\", function() {\n");
				buffer.append("return ");
				buffer.append(storage);
				buffer.append(";\n});\n");
				buffer.append("dojo.provide(\"");
				buffer.append(getId());
				buffer.append("\");");
				text = buffer.toString();
				etag = latest.hashCode();
			}
			return false;
		}
	}

	static class ViewletServiceRoot extends StaticRootServicesResource {

		String viewletServiceRoot;

		public ViewletServiceRoot(String id) {
			super(id);
		}

		@Override
		boolean hasChanged(RootServicesUtil remote) {
			// Publishes the raw viewlet service root without the same-context filtering that
			// DataServerRoot applies.
			String latest = stringOrNull(remote.getViewletServiceRoot());
			if (!latest.equals(viewletServiceRoot)) {
				viewletServiceRoot = latest;
				StringBuilder buffer = new StringBuilder("dojo.setObject(\"");
				buffer.append(getId());
				buffer.append("\", function() {\n");
				buffer.append("return ");
				buffer.append(viewletServiceRoot);
				buffer.append(";\n});\n");
				buffer.append("dojo.provide(\"");
				buffer.append(getId());
				buffer.append("\");");
				text = buffer.toString();
				etag = latest.hashCode();
			}
			return false;
		}
	}

	static class ViewletWebUIRoot extends StaticRootServicesResource {

		String viewletWebUIRoot;

		public ViewletWebUIRoot(String id) {
			super(id);
		}

		@Override
		boolean hasChanged(RootServicesUtil remote) {
			// Rebuilds only when the quoted viewlet web UI root differs from the last one
			// rendered.
			String latest = stringOrNull(remote.getViewletWebUIRoot());
			if (!latest.equals(viewletWebUIRoot)) {
				viewletWebUIRoot = latest;
				StringBuilder buffer = new StringBuilder("dojo.setObject(\"");
				buffer.append(getId());
				buffer.append("\", function() {\n");
				buffer.append("return ");
				buffer.append(viewletWebUIRoot);
				buffer.append(";\n});\n");
				buffer.append("dojo.provide(\"");
				buffer.append(getId());
				buffer.append("\");");
				text = buffer.toString();
				etag = latest.hashCode();
			}
			return false;
		}
	}
}
