/*
 * Wraps a Map so that writes inside a started transaction go to a private HashMap copy, while
 * writes outside one change the shared map directly. Reads and the key, value and entry views go
 * through get(), which returns the copy only while a started transaction holds one. getMap4Write
 * attaches the owning source first and then this map, and copies initialValue on the first write
 * only.
 */
package com.ixvalio.stm.transaction;

import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TransactionalHashMap<K, V> extends TransactionalField<Map<K, V>> implements Map<K, V> {
    public TransactionalHashMap() {
        super(new HashMap<K, V>());
    }

    /**
     * The map passed in is kept as initialValue without copying, and no source is linked.
     */
    public TransactionalHashMap(final HashMap<K, V> map) {
        super(map);
    }

    public TransactionalHashMap(final TransactionalObject transactionalObject) {
        this(transactionalObject, new HashMap<K, V>());
    }

    public TransactionalHashMap(final TransactionalObject transactionalObject, final HashMap<K, V> map) {
        super(map, transactionalObject);
    }

    public int size() {
        return get().size();
    }

    public boolean isEmpty() {
        return get().isEmpty();
    }

    public boolean containsKey(final Object key) {
        return get().containsKey(key);
    }

    public boolean containsValue(final Object value) {
        return get().containsValue(value);
    }

    /**
     * The no-argument get() is the inherited accessor for the whole map, and this overload looks
     * up one key in it.
     */
    public V get(final Object key) {
        return get().get(key);
    }

    public V put(final K key, final V value) {
        return getMap4Write().put(key, value);
    }

    public V remove(final Object key) {
        return getMap4Write().remove(key);
    }

    public void putAll(final Map<? extends K, ? extends V> m) {
        getMap4Write().putAll(m);
    }

    public void clear() {
        getMap4Write().clear();
    }

    /**
     * The views belong to the map get() returned at the time of the call.
     */
    public Set<K> keySet() {
        return get().keySet();
    }

    public Collection<V> values() {
        return get().values();
    }

    public Set<Entry<K, V>> entrySet() {
        return get().entrySet();
    }

    private Map<K, V> getMap4Write() {
        final AbstractTransaction transac = getCurrentTransaction();
        if (transac.isStarted()) {
            // The owning source must join the same transaction first; the source's own
            // transaction, when it has one, is the one written in.
            if (source != null && !transac.attachIfNeeded(source)) {
                throw new IllegalStateException("Source already attached to another transaction = " + transaction + ", source = " + source.toString());
            }
            // Example: initialValue {k=1}, put(k, 2) in a transaction copies it to {k=1}, then
            // sets {k=2} in the copy. A second put reuses that copy, and initialValue stays {k=1}
            // until commit.
            if (transac.attachIfNeeded(this)) {
                if (set) {
                    return workingValue;
                }
                set = true;
                workingValue = new HashMap<K, V>(initialValue); // initial copy
                return workingValue;
            } else {
                throw new IllegalStateException("Transacted field already attached to another transaction = " + transaction.toString());
            }
        }
        else {
            // A transaction is still recorded here although none is started, so the direct write
            // is refused. Without one, writes go to initialValue and cannot be rolled back.
            if (transaction != null) {
                throw new IllegalStateException("Transacted field already attached to another transaction = " + transaction.toString());
            }

            return initialValue;
        }
    }
}
