package com.ixvalio.util.concurrent;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Thread-safe map from a key to a set of values (kept in insertion order), whose keys are sorted
 * by the given comparator: entrySetSafeIterator() walks the keys in that order, e.g. price levels
 * from best to worst.
 */
public class SortedConcurrentHashListSet<K, V> extends AbstractConcurrentHashList<K, V, Set<V>> {

	public SortedConcurrentHashListSet(Comparator<K> comparator) {
		// Keys the comparator finds equal share one set; entrySetSafeIterator copies entries in
		// this map's key order.
		super(new TreeMap<K, Set<V>>(comparator));
	}

	@Override
	protected Set<V> newCollection() {
		return new LinkedHashSet<V>();
	}
}
