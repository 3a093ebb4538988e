package com.ixvalio.util.concurrent;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Thread-safe map from a key to a collection of values. Reads return copies, so callers can
 * iterate and change the map at the same time; a key whose collection becomes empty is removed.
 */
public abstract class AbstractConcurrentHashList<K, V, C extends Collection<V>> {

	protected final Map<K, C> map;
	/**
	 * Guards every access to map, which need not be thread-safe itself; the subclasses pass a
	 * HashMap or TreeMap.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	protected AbstractConcurrentHashList(Map<K, C> map) {
		this.map = map;
	}

	/** A new empty collection of the kind this map holds. */
	protected abstract C newCollection();

	/**
	 * A missing key (null) gives an empty collection.
	 */
	protected C copyOf(Collection<V> values) {
		C c = newCollection();
		if (values != null) {
			c.addAll(values);
		}
		return c;
	}

	public boolean put(K key, V value) {
		lock.writeLock().lock();
		try {
			C c = map.get(key);
			if (c == null) {
				c = newCollection();
				map.put(key, c);
			}
			// Returns what the collection's add returns, so false for a value a set already holds.
			return c.add(value);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public boolean remove(K key, V value) {
		lock.writeLock().lock();
		try {
			C c = map.get(key);
			if (c == null) {
				return false;
			}
			boolean removed = c.remove(value);
			// Empty collections are never kept, so containsKey is false for a key without values.
			if (c.isEmpty()) {
				map.remove(key);
			}
			return removed;
		} finally {
			lock.writeLock().unlock();
		}
	}

	/** Removes a key; returns its values, empty when there were none. */
	public C remove(K key) {
		lock.writeLock().lock();
		try {
			C c = map.remove(key);
			// The collection taken out of the map is returned as it is, not copied; the map no
			// longer holds it.
			return c == null ? newCollection() : c;
		} finally {
			lock.writeLock().unlock();
		}
	}

	/** A copy of the values of a key, empty when there are none. */
	public C get(K key) {
		lock.readLock().lock();
		try {
			// A copy, so the caller never sees later changes nor alters the stored collection.
			return copyOf(map.get(key));
		} finally {
			lock.readLock().unlock();
		}
	}

	public List<V> getAsList(K key) {
		lock.readLock().lock();
		try {
			C c = map.get(key);
			return c == null ? new ArrayList<V>() : new ArrayList<V>(c);
		} finally {
			lock.readLock().unlock();
		}
	}

	public boolean containsKey(K key) {
		lock.readLock().lock();
		try {
			return map.containsKey(key);
		} finally {
			lock.readLock().unlock();
		}
	}

	public boolean containsValue(K key, V value) {
		lock.readLock().lock();
		try {
			C c = map.get(key);
			return c != null && c.contains(value);
		} finally {
			lock.readLock().unlock();
		}
	}

	public boolean isEmpty(K key) {
		lock.readLock().lock();
		try {
			C c = map.get(key);
			return c == null || c.isEmpty();
		} finally {
			lock.readLock().unlock();
		}
	}

	public boolean isEmpty() {
		lock.readLock().lock();
		try {
			return map.isEmpty();
		} finally {
			lock.readLock().unlock();
		}
	}

	public SafeIterator<V> safeReadIterator(K key) {
		// Iterates over a copy taken now; remove() throws UnsupportedOperationException.
		return new SafeIterator<V>(getAsList(key), null);
	}

	/** Like safeReadIterator, but remove() takes the current value out of this map. */
	public SafeIterator<V> safeWriteIterator(final K key) {
		return new SafeIterator<V>(getAsList(key), new SafeIterator.Remover<V>() {
			@Override
			public void remove(V element) {
				// Removes by value from the live map; a value already removed meanwhile is
				// ignored.
				AbstractConcurrentHashList.this.remove(key, element);
			}
		});
	}

	/** Iterates over copies of the entries; remove() takes the current key out of this map. */
	public SafeIterator<Map.Entry<K, C>> entrySetSafeIterator() {
		List<Map.Entry<K, C>> entries = new ArrayList<Map.Entry<K, C>>();
		lock.readLock().lock();
		try {
			for (Map.Entry<K, C> e : map.entrySet()) {
				// Values are copied under the read lock; the iteration itself runs after the lock
				// is released.
				entries.add(new AbstractMap.SimpleImmutableEntry<K, C>(e.getKey(), copyOf(e.getValue())));
			}
		} finally {
			lock.readLock().unlock();
		}
		return new SafeIterator<Map.Entry<K, C>>(entries, new SafeIterator.Remover<Map.Entry<K, C>>() {
			@Override
			public void remove(Map.Entry<K, C> element) {
				// Removes the whole key, including values added after the snapshot.
				AbstractConcurrentHashList.this.remove(element.getKey());
			}
		});
	}

	@Override
	public String toString() {
		lock.readLock().lock();
		try {
			return map.toString();
		} finally {
			lock.readLock().unlock();
		}
	}
}
