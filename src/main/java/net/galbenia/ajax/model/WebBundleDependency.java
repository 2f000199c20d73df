package net.galbenia.ajax.model;

/** A dependency on a module of a web bundle, by id or on a resource already made. */
public class WebBundleDependency implements Dependency {
	private final String moduleId;

	public WebBundleDependency(String moduleId) {
		this.moduleId = moduleId;
	}

	public WebBundleDependency(Resource resource) {
		this(resource.getId());
	}

	public String getModuleId() {
		return moduleId;
	}
}
