package net.galbenia.ajax.model;

/** The type of the JavaScript modules. */
public class JavaScriptResource {
	public static final Resource.Type<JavaScriptResource> TYPE = new Resource.Type<JavaScriptResource>("application/javascript"); //$NON-NLS-1$
}
