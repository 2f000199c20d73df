package net.galbenia.ajax.internal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/** A map from a key to the collection of its values, in insertion order; a null key is allowed. */
public class MultiValueMap<K, V, C extends Collection<V>> extends LinkedHashMap<K, C> {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	public void addValue(K key, V value) {
		C values = get(key);
		if (values == null) {
			values = (C) new ArrayList<V>();
			put(key, values);
		}
		values.add(value);
	}
}
