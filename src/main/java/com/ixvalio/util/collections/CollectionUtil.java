package com.ixvalio.util.collections;

import java.util.concurrent.ConcurrentMap;

/**
 * Collection helpers.
 */
public final class CollectionUtil {

	private CollectionUtil() {
	}

	/**
	 * Returns the value of a key, first putting (atomically) a new instance of valueClass,
	 * built by its no-argument constructor, when the key has none.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> V getOrCreateConcurrentMapEntry(K key, ConcurrentMap<K, V> map, Class<?> valueClass) {
		V value = map.get(key);
		if (value != null) {
			return value;
		}
		try {
			// Needs a no-argument constructor the caller can reach; any reflective failure becomes
			// an IllegalArgumentException.
			V created = (V) valueClass.getDeclaredConstructor().newInstance();
			// If another thread put a value first, its value wins and ours is dropped, so every
			// caller of a key gets the same instance.
			V previous = map.putIfAbsent(key, created);
			return previous != null ? previous : created;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot instantiate " + valueClass, e);
		}
	}
}
