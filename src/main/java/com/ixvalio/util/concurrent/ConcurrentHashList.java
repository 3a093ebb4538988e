package com.ixvalio.util.concurrent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Thread-safe map from a key to a list of values, kept in insertion order (duplicates allowed).
 */
public class ConcurrentHashList<K, V> extends AbstractConcurrentHashList<K, V, List<V>> {

	public ConcurrentHashList() {
		super(new HashMap<K, List<V>>());
	}

	/** The value at the given position in the list of a key, or null when there is none. */
	public V get(K key, int index) {
		// Reads through a copy; a negative index or one past the end gives null instead of
		// throwing.
		List<V> values = getAsList(key);
		return index >= 0 && index < values.size() ? values.get(index) : null;
	}

	@Override
	protected List<V> newCollection() {
		// ArrayList keeps duplicates, so put always returns true.
		return new ArrayList<V>();
	}
}
