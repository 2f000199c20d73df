package net.galbenia.ajax.service.internal.nls;

import java.net.URL;

/**
 * Class loader that lets a plain properties file (e.g. messages.properties)
 * stand in for a missing English one (e.g. messages_en.properties).
 */
class LocaleLookupClassLoader extends ClassLoader {
	private static final String EN_PROPERTIES_SUFFIX = "_en.properties"; //$NON-NLS-1$
	private static final String PROPERTIES_SUFFIX = ".properties"; //$NON-NLS-1$
	
	LocaleLookupClassLoader(ClassLoader parent) {
		super(parent);
	}

	/**
	 * Finds the resource using the wrapped class loader. If it is not found and the name ends with
	 * the "_en" properties suffix, the lookup is retried with the "_en" stripped.
	 */
	@Override
	public URL getResource(String name) {
		// ResourceBundle asks for a name such as "a/b/messages_en.properties". If that file is
		// absent, "a/b/messages.properties" is returned instead. Other names pass through
		// unchanged.
		URL result = super.getResource(name);
		if (result == null && name != null ) {
			if (name.endsWith(EN_PROPERTIES_SUFFIX)){
				String newName = name.substring(0, name.length() - EN_PROPERTIES_SUFFIX.length());
				newName = newName + PROPERTIES_SUFFIX;
				result = super.getResource(newName);
			}
		} 
		return result;
	}

}
