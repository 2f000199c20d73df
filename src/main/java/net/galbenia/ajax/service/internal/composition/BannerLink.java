/*
 * Names a banner link by a base name from which its template parameter names are built, e.g.
 * projects gives projectsHref and projectsSelected. forBaseName searches a given collection by
 * name and throws on no match.
 */
package net.galbenia.ajax.service.internal.composition;

import java.util.Collection;

class BannerLink {
	private final String baseName;
	
	public BannerLink(String paramPrefix) {
		this.baseName = paramPrefix;
	}
	
	public String hrefParam() {
		return baseName + "Href";
	}
	public String selectedParam() {
		return baseName + "Selected";
	}
	
	public static BannerLink forBaseName(String baseName, Collection<? extends BannerLink> allLinks) {
		for (BannerLink link : allLinks) {
			if (link.baseName.equals(baseName)) return link;
		}
		throw new IllegalArgumentException("Unknown enum: " + baseName);
	}
}
