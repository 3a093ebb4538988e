/*
 * Presents a transactional field holding a ConcurrentHashMap through the Map interface. Reads go
 * to the inherited get(), while put, remove, putAll and clear go through getMap4Write, which picks
 * the map to change. Inside a started transaction the first write copies the initial map into a
 * new working map and later writes reuse it; outside a transaction, writes go straight to the
 * initial map unless the field is still attached to a transaction.
 */
package com.ixvalio.stm.transaction;

import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TransactionalHashMap backed by ConcurrentHashMaps, so it can be read from other threads while
 * a transaction writes: the first write in a started transaction copies the committed map into a
 * new ConcurrentHashMap for that transaction.
 */
public class ConcurrentTransactionalHashMap<K, V> extends TransactionalField<Map<K, V>> implements Map<K, V> {

    public ConcurrentTransactionalHashMap() {
        super(new ConcurrentHashMap<K, V>());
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

    public V get(final Object key) {
        // ConcurrentHashMap.get throws NullPointerException on a null key, so a null key returns
        // null here instead.
        return key == null ? null : get().get(key);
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
            // When there is a source, it must join this same transaction first; attachIfNeeded
            // returning false means it is held by another one.
            if (source != null && !transac.attachIfNeeded(source)) {
                throw new IllegalStateException("Source already attached to another transaction = " + transaction + ", source = " + source.toString());
            }
            if (transac.attachIfNeeded(this)) {
                // The set flag marks that the working copy exists, so only the first write in the
                // transaction copies initialValue and later writes change that same map.
                if (!set) {
                    set = true;
                    workingValue = new ConcurrentHashMap<K, V>(initialValue);
                }
                return workingValue;
            }
            throw new IllegalStateException("Transacted field already attached to another transaction = " + transaction.toString());
        }
        // There is no started transaction, but the field is still attached to one, so the write is
        // refused instead of going to initialValue.
        if (transaction != null) {
            throw new IllegalStateException("Transacted field already attached to another transaction = " + transaction.toString());
        }
        return initialValue;
    }
}
