package com.ixvalio.util.concurrent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Thread-safe map from a key to a set of distinct values.
 */
public class ConcurrentHashListSet<K, V> extends AbstractConcurrentHashList<K, V, Set<V>> {

	public ConcurrentHashListSet() {
		super(new HashMap<K, Set<V>>());
	}

	@Override
	protected Set<V> newCollection() {
		// No iteration order; put of a value already held returns false.
		return new HashSet<V>();
	}
}
