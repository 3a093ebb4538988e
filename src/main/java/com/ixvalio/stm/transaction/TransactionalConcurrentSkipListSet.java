/*
 * Wraps a NavigableSet so that writes inside a started transaction go to a private
 * ConcurrentSkipListSet copy made on the first write. Writes outside a transaction change the
 * shared set directly. Reads and view methods pass to get(), and see the copy only while a started
 * transaction holds one. Removing methods such as pollFirst and pollLast count as writes. The
 * comparator is captured once and kept for the copy as well.
 */
package com.ixvalio.stm.transaction;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentSkipListSet;

public class TransactionalConcurrentSkipListSet<K> extends TransactionalField<NavigableSet<K>> implements NavigableSet<K> {

    /**
     * Read from the given set at construction. The copy keeps the same ordering because the
     * SortedSet copy constructor is the one chosen, so comparator() does not need get().
     */
    private final Comparator<? super K> comparator;

    public TransactionalConcurrentSkipListSet() {
        this(new ConcurrentSkipListSet<K>());
    }

    public TransactionalConcurrentSkipListSet(final Comparator<K> comparator) {
        this(new ConcurrentSkipListSet<K>(comparator));
    }

    public TransactionalConcurrentSkipListSet(final ConcurrentSkipListSet<K> map) {
        this(null, map);
    }

    public TransactionalConcurrentSkipListSet(final TransactionalObject transactionalObject) {
        this(transactionalObject, new ConcurrentSkipListSet<K>());
    }

    /**
     * map must be non-null, since its comparator is read here.
     */
    public TransactionalConcurrentSkipListSet(final TransactionalObject transactionalObject, final ConcurrentSkipListSet<K> map) {
        super(map, transactionalObject);
        this.comparator = map.comparator();
    }

    @Override
    public int size() {
        // Reads have no null check, because every constructor supplies a set.
        return get().size();
    }

    @Override
    public boolean isEmpty() {
        return get().isEmpty();
    }

    @Override
    public Comparator<? super K> comparator() {
        return comparator;
    }

    @Override
    public K first() {
        return get().first();
    }

    /**
     * Inside a started transaction, attaches this set and makes the copy on the first write only.
     * Later writes in the same transaction return the same copy, which commit then makes the new
     * initialValue.
     */
    private NavigableSet<K> getNavigableSet4Write() {

        if (getCurrentTransaction().isStarted()) {
            if (getCurrentTransaction().attachIfNeeded(this)) {
                if (set) {
                    return workingValue;
                }

                set = true;
                workingValue = new ConcurrentSkipListSet<K>(initialValue); // initial copy

                if (source != null) {
                    // Unlike the list and map versions, the source is attached after this set and
                    // its result is ignored.
                    getCurrentTransaction().attachIfNeeded(source);
                }
                return workingValue;
            }
            throw new IllegalStateException("transacted field already attached to an other transaction");
        }

        // Not started, but a transaction is still recorded here, so the direct write is refused.
        // Otherwise the shared set itself is returned and the change cannot be rolled back.
        if (transaction != null) {
            throw new IllegalStateException("transacted field already attached to an other transaction");
        } else {
            return initialValue;
        }
    }

    @Override
    public K last() {
        return get().last();
    }

    @Override
    public boolean contains(final Object o) {
        return get().contains(o);
    }

    @Override
    public Object[] toArray() {
        return get().toArray();
    }

    @Override
    public <T> T[] toArray(final T[] a) {
        return get().toArray(a);
    }

    @Override
    public boolean add(final K e) {
        return getNavigableSet4Write().add(e);
    }

    @Override
    public boolean remove(final Object o) {
        return getNavigableSet4Write().remove(o);
    }

    @Override
    public boolean containsAll(final Collection<?> c) {
        return get().containsAll(c);
    }

    @Override
    public boolean addAll(final Collection<? extends K> c) {
        return getNavigableSet4Write().addAll(c);
    }

    @Override
    public boolean retainAll(final Collection<?> c) {
        return getNavigableSet4Write().retainAll(c);
    }

    @Override
    public boolean removeAll(final Collection<?> c) {
        return getNavigableSet4Write().removeAll(c);
    }

    @Override
    public void clear() {
        getNavigableSet4Write().clear();
    }

    @Override
    public K lower(final K e) {
        return get().lower(e);
    }

    @Override
    public K floor(final K e) {
        return get().floor(e);
    }

    @Override
    public K ceiling(final K e) {
        return get().ceiling(e);
    }

    @Override
    public K higher(final K e) {
        return get().higher(e);
    }

    /**
     * Removes an element, so it needs the writable set, unlike first().
     */
    @Override
    public K pollFirst() {
        return getNavigableSet4Write().pollFirst();
    }

    @Override
    public K pollLast() {
        return getNavigableSet4Write().pollLast();
    }

    @Override
    public Iterator<K> iterator() {
        return get().iterator();
    }

    /**
     * Views and iterators are taken from whichever set get() returns at the moment of the call.
     */
    @Override
    public NavigableSet<K> descendingSet() {
        return get().descendingSet();
    }

    @Override
    public Iterator<K> descendingIterator() {
        return get().descendingIterator();
    }

    @Override
    public NavigableSet<K> subSet(final K fromElement, final boolean fromInclusive, final K toElement, final boolean toInclusive) {
        return get().subSet(fromElement, fromInclusive, toElement, toInclusive);
    }

    @Override
    public NavigableSet<K> headSet(final K toElement, final boolean inclusive) {
        return get().headSet(toElement, inclusive);
    }

    @Override
    public NavigableSet<K> tailSet(final K fromElement, final boolean inclusive) {
        return get().tailSet(fromElement, inclusive);
    }

    @Override
    public SortedSet<K> subSet(final K fromElement, final K toElement) {
        return get().subSet(fromElement, toElement);
    }

    @Override
    public SortedSet<K> headSet(final K toElement) {
        return get().headSet(toElement);
    }

    @Override
    public SortedSet<K> tailSet(final K fromElement) {
        return get().tailSet(fromElement);
    }
}
