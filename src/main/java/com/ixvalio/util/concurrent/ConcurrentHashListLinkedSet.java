package com.ixvalio.util.concurrent;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Thread-safe map from a key to a set of distinct values kept in insertion order.
 */
public class ConcurrentHashListLinkedSet<K, V> extends AbstractConcurrentHashList<K, V, Set<V>> {

	public ConcurrentHashListLinkedSet() {
		super(new HashMap<K, Set<V>>());
	}

	@Override
	protected Set<V> newCollection() {
		// Re-adding a value neither moves nor duplicates it; put returns false then.
		return new LinkedHashSet<V>();
	}
}
