/*
 * Resource provider that ignores the requested id and always returns ThemingHandler's current
 * theming resource.
 */
package net.galbenia.ajax.service.internal.http.theming;

import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.model.ResourceProvider;
import net.galbenia.ajax.service.internal.http.ThemingHandler;

public class ThemingResourceModule extends ResourceProvider {

	@Override
	public Resource provide(String id) {
		return ThemingHandler.getCurrentThemingResource();
	}

}
