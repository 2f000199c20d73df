package net.galbenia.ajax.model;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.galbenia.ajax.internal.util.Util;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * A web module: it refreshes itself for a render, tells its cache state and writes its text.
 */
public abstract class Resource {
	/** When the framework started: the state of resources that change only with a restart. */
	private static final long STARTUP = System.currentTimeMillis();

	/** A kind of resource: the content type of its text. */
	public static final class Type<T> {
		private final String contentType;

		public Type(String contentType) {
			this.contentType = contentType;
		}

		public String getContentType() {
			return contentType;
		}
	}

	/**
	 * The cache state of a resource: an ETag made of what is merged into it. The seconds a value may be
	 * cached are taken and not used: this server revalidates every module by its ETag.
	 */
	public static final class State {
		private long etag = 17;

		public void mergeETag(long value) {
			etag = etag * 31 + value;
		}

		public void mergeETag(long value, int seconds) {
			mergeETag(value);
		}

		public void merge(long modified) {
			mergeETag(modified);
		}

		public void merge(long modified, int seconds) {
			mergeETag(modified);
		}

		public String getETag() {
			return '"' + Long.toHexString(etag) + '"';
		}
	}

	private final Type<?> type;
	private final String id;
	private final List<Dependency> dependencies = new ArrayList<Dependency>();

	public Resource(Type<?> type, String id) {
		this.type = type;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public Type<?> getType() {
		return type;
	}

	/** Brings the resource up to date; @return true when its text changed */
	public boolean internalRefresh(RenderContext context) {
		return false;
	}

	/** Merges what the text depends on into the state. */
	public void getState(RenderContext context, State state) {
	}

	public State getState(RenderContext context) {
		State state = new State();
		getState(context, state);
		return state;
	}

	public void write(Appendable output, RenderContext context) throws IOException {
	}

	/** @return true while the text may differ from one render to the next */
	protected boolean internalIsDynamic() {
		return false;
	}

	public long internalGetStartup() {
		return STARTUP;
	}

	protected void clearDependencies() {
		synchronized (dependencies) {
			dependencies.clear();
		}
	}

	/** Adds the dependencies every resource of its type has: a JavaScript module needs the module loader. */
	protected void addBindingDependencies() {
		if (type == JavaScriptResource.TYPE) {
			addDependency(new WebBundleDependency("dojo")); //$NON-NLS-1$
		}
	}

	protected void addDependency(Dependency dependency) {
		synchronized (dependencies) {
			dependencies.add(dependency);
		}
	}

	protected void addDependencies(List<Dependency> added) {
		synchronized (dependencies) {
			dependencies.addAll(added);
		}
	}

	/** The type of stylesheets, resolved by keys jazz/css!&lt;bundle&gt;/&lt;path&gt;. */
	public static final Type<Resource> CSS = new Type<Resource>("text/css"); //$NON-NLS-1$

	/**
	 * @param key &lt;type&gt;!&lt;bundle&gt;/&lt;path in the bundle&gt;; only jazz/css is known
	 * @throws IllegalArgumentException for an unknown type or bundle
	 */
	public static Resource resolveKey(String key) {
		int bang = key.indexOf('!');
		int slash = key.indexOf('/', bang + 1);
		if (bang < 0 || slash < 0 || !key.substring(0, bang).equals("jazz/css")) { //$NON-NLS-1$
			throw new IllegalArgumentException("Unknown resource key: " + key); //$NON-NLS-1$
		}
		Bundle bundle = Platform.getBundle(key.substring(bang + 1, slash));
		if (bundle == null) {
			throw new IllegalArgumentException("Unknown bundle in " + key); //$NON-NLS-1$
		}
		return new FileResource(CSS, key, bundle, key.substring(slash + 1));
	}

	/** A web file of a bundle, reread when it changes. */
	static final class FileResource extends Resource {
		private final Bundle bundle;
		private final String path;
		private String text;
		private long modified = -1;

		FileResource(Type<?> type, String id, Bundle bundle, String path) {
			super(type, id);
			this.bundle = bundle;
			this.path = path;
		}

		@Override
		public synchronized boolean internalRefresh(RenderContext context) {
			URL url = bundle.getEntry(path);
			if (url == null) {
				throw new IllegalArgumentException("Not found: " + getId()); //$NON-NLS-1$
			}
			try {
				long latest = url.openConnection().getLastModified();
				if (text != null && latest == modified) {
					return false;
				}
				text = Util.stringBuilder(url).toString();
				modified = latest;
				return true;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public synchronized void getState(RenderContext context, State state) {
			state.mergeETag(text == null ? 0 : text.hashCode());
		}

		@Override
		public synchronized void write(Appendable output, RenderContext context) throws IOException {
			output.append(text);
		}
	}
}
