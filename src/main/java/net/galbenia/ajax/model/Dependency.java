package net.galbenia.ajax.model;

/** Something a resource needs loaded before it. */
public interface Dependency {
	/** @return the id of the module depended on */
	String getModuleId();
}
