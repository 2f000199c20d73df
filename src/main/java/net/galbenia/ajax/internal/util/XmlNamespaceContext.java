/*
 * Maps XPath prefixes to namespace URIs from a flat list of prefix, uri arguments, and answers
 * lookups in both directions from that one map.
 */
package net.galbenia.ajax.internal.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/** Namespace prefixes for XPath, given as prefix, uri pairs. */
public class XmlNamespaceContext implements NamespaceContext {
	private final Map<String, String> uris = new LinkedHashMap<String, String>();

	public XmlNamespaceContext(String... prefixUriPairs) {
		// An odd last argument has no URI and is skipped; a repeated prefix keeps its last URI.
		for (int i = 0; i + 1 < prefixUriPairs.length; i += 2) {
			uris.put(prefixUriPairs[i], prefixUriPairs[i + 1]);
		}
	}

	public String getNamespaceURI(String prefix) {
		String uri = uris.get(prefix);
		// Unknown prefixes get XMLConstants.NULL_NS_URI rather than null, as NamespaceContext asks
		// for an unbound prefix.
		return uri == null ? XMLConstants.NULL_NS_URI : uri;
	}

	public String getPrefix(String namespaceURI) {
		Iterator<String> prefixes = getPrefixes(namespaceURI);
		// The first matching prefix in insertion order, or null when no prefix maps to the URI.
		return prefixes.hasNext() ? prefixes.next() : null;
	}

	public Iterator<String> getPrefixes(String namespaceURI) {
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, String> entry : uris.entrySet()) {
			if (entry.getValue().equals(namespaceURI)) {
				result.add(entry.getKey());
			}
		}
		return result.iterator();
	}
}
