package com.ixvalio.util.concurrent;

import java.util.Comparator;
import java.util.HashMap;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * Thread-safe map from a key to a set of values sorted by the given comparator.
 */
public class ConcurrentHashListSortedSet<K, V> extends AbstractConcurrentHashList<K, V, NavigableSet<V>> {

	private final Comparator<? super V> comparator;

	public ConcurrentHashListSortedSet(Comparator<? super V> comparator) {
		super(new HashMap<K, NavigableSet<V>>());
		this.comparator = comparator;
	}

	@Override
	protected NavigableSet<V> newCollection() {
		// Values the comparator finds equal count as one; a null comparator means natural
		// ordering.
		return new TreeSet<V>(comparator);
	}
}
