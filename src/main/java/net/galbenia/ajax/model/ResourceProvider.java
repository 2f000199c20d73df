package net.galbenia.ajax.model;

/** Makes the web modules of one or more ids. */
public abstract class ResourceProvider {
	/** @return the module of that id, or null when this provider has none */
	public abstract Resource provide(String id);
}
