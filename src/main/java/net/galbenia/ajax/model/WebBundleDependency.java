package net.galbenia.ajax.model;

/** A dependency on a module of a web bundle, by id or on a resource already made. */
public class WebBundleDependency implements Dependency {
	private final String moduleId;
	private final Resource resource;

	public WebBundleDependency(String moduleId) {
		this.moduleId = moduleId;
		this.resource = null;
	}

	public WebBundleDependency(Resource resource) {
		this.moduleId = resource.getId();
		this.resource = resource;
	}

	public String getModuleId() {
		return moduleId;
	}

	/** @return the resource depended on, or null when only its id is known */
	public Resource getResource() {
		return resource;
	}
}
