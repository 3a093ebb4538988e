/*
 * Wraps a List so that changes made inside a started transaction go to a private ArrayList copy,
 * while changes made outside one go straight to the shared list. Reads use get(), which returns
 * the copy only while a started transaction holds one, and otherwise the shared list; a null list
 * reads as empty. getList4Write and checkTransacAndAttachIfNeededBeforeAnUpdate both attach the
 * owning source and then this list to the transaction, and make the copy on the first write. The
 * iterator classes move their cursor onto that copy when it is created after they were taken, so a
 * remove, set or add through them changes the list the transaction will commit.
 */
package com.ixvalio.stm.transaction;

import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class TransactionalArrayList<T> extends TransactionalField<List<T>> implements List<T> {

    public TransactionalArrayList() {
        super(new ArrayList<T>());
    }

    /**
     * The list passed in becomes initialValue itself, so writes made outside a transaction change
     * the caller's list directly.
     */
    public TransactionalArrayList(final List<T> initialValue) {
        super(initialValue);
    }

    /**
     * source links this list to an owning transactional object: its transaction, when it has one,
     * is the one this list reads and writes in, and every write attaches the source too.
     */
    public TransactionalArrayList(final TransactionalObject source) {
        super(new ArrayList<T>(), source);
    }

    public TransactionalArrayList(final List<T> initialValue, final TransactionalObject source) {
        super(initialValue, source);
    }

    /**
     * Every read goes through get(), which gives the working copy only while a started transaction
     * holds one, and otherwise initialValue; a null list reads as empty, so the size is 0.
     */
    public int size() {
        final List<T> list = get();
        if (list == null) {
            return 0;
        }
        return get().size();
    }

    public boolean isEmpty() {
        final List<T> list = get();
        if (list == null) {
            return true;
        }
        return get().isEmpty();
    }

    public boolean contains(final Object o) {
        final List<T> list = get();
        if (list == null) {
            return false;
        }
        return get().contains(o);
    }

    public Iterator<T> iterator() {
        final List<T> list = get();
        if (list == null) {
            return Collections.<T>emptyList().iterator();
        }

        // Wrapped so that remove() through the iterator attaches this list to the current
        // transaction before changing it, and changes the working copy that makes.
        return new TransactedIterator(new TransactedListIterator(get().listIterator()));
    }

    /**
     * One shared zero-length array serves toArray() on a null list, since an empty array has
     * nothing a caller could change.
     */
    private static final Object[] EMPTY_OBJECTS = new Object[0];

    public Object[] toArray() {
        final List<T> list = get();
        if (list == null) {
            return EMPTY_OBJECTS;
        }
        return get().toArray();
    }

    public <U> U[] toArray(final U[] a) {
        final List<T> list = get();
        if (list == null) {
            return a;
        }
        return get().toArray(a);
    }

    /**
     * Every write goes through getList4Write(). Example: with initialValue [a] inside a started
     * transaction, add(b) makes the copy [a, b], and initialValue stays [a] until commit.
     */
    public boolean add(final T e) {
        return getList4Write().add(e);
    }

    public boolean remove(final Object o) {
        return getList4Write().remove(o);
    }

    public boolean containsAll(final Collection<?> c) {
        final List<T> list = get();
        if (list == null) {
            return false;
        }
        return get().containsAll(c);
    }

    public boolean addAll(final Collection<? extends T> c) {
        return getList4Write().addAll(c);
    }

    public boolean addAll(final int index, final Collection<? extends T> c) {
        return getList4Write().addAll(index, c);
    }

    public boolean removeAll(final Collection<?> c) {
        return getList4Write().removeAll(c);
    }

    public boolean retainAll(final Collection<?> c) {
        return getList4Write().retainAll(c);
    }

    public void clear() {
        getList4Write().clear();
    }

    /**
     * Index checks are left to the underlying list, except that a null list returns null for any
     * index instead of throwing.
     */
    public T get(final int index) {
        final List<T> list = get();
        if (list == null) {
            return null;
        }
        return get().get(index);
    }

    public T set(final int index, final T element) {
        return getList4Write().set(index, element);
    }

    public void add(final int index, final T element) {
        getList4Write().add(index, element);
    }

    public T remove(final int index) {
        return getList4Write().remove(index);

    }

    public int indexOf(final Object o) {
        final List<T> list = get();
        if (list == null) {
            return -1;
        }
        return get().indexOf(o);
    }

    public int lastIndexOf(final Object o) {
        final List<T> list = get();
        if (list == null) {
            return -1;
        }
        return get().lastIndexOf(o);
    }

    /**
     * Returned without the Iterator-only wrapper, so its remove, set and add each go through
     * beforeAnUpdate themselves.
     */
    public ListIterator<T> listIterator() {
        final List<T> list = get();
        if (list == null) {
            return Collections.<T>emptyList().listIterator();
        }

        return new TransactedListIterator(get().listIterator());
    }

    public ListIterator<T> listIterator(final int index) {
        final List<T> list = get();
        if (list == null) {
            return Collections.<T>emptyList().listIterator();
        }
        return new TransactedListIterator(get().listIterator(index));
    }

    public List<T> subList(final int fromIndex, final int toIndex) {
        final List<T> list = get();
        if (list == null) {
            return Collections.emptyList();
        }
        return get().subList(fromIndex, toIndex);
    }

    /**
     * Inside a started transaction, the source's if it has one, returns the working copy, made
     * from initialValue on the first write; outside one, returns initialValue itself, so changes
     * are immediate and cannot be rolled back.
     */
    protected List<T> getList4Write() {
        // Uses the source's transaction when the source has one, and otherwise the current one.
        final AbstractTransaction transac = getCurrentTransaction();
        if (transac.isStarted()) {
            // The source is attached before this list so that the owner joins the same
            // transaction.
            if (source != null && !transac.attachIfNeeded(source)) {
                throw new IllegalStateException("Source already attached to another transaction");
            }
            if (transac.attachIfNeeded(this)) {
                // Only the first write in a transaction makes the copy, and later writes reuse it.
                // The ArrayList copy constructor needs initialValue to be non-null here.
                if (!set) {
                    workingValue = new ArrayList<T>(initialValue); // initial copy
                    set = true;
                }
                return workingValue;
            }
            throw new IllegalStateException("Transacted list already attached to another transaction");
        } else {
            // A transaction is still recorded on this list although none is started. The message
            // treats that as a stopping transaction, and a direct write is refused until commit or
            // rollback clears the field.
            if (transaction != null) {
                throw new IllegalStateException("Transaction stopping, cannot set transactional value");
            }
            return initialValue;
        }
    }

    /**
     * Repeats the attach and copy steps of getList4Write without returning a list. The iterators
     * use it, then make the change through their own cursor.
     */
    protected void checkTransacAndAttachIfNeededBeforeAnUpdate() {
        final AbstractTransaction transac = getCurrentTransaction();
        if (transac.isStarted()) {
            if (source != null && !transac.attachIfNeeded(source)) {
                throw new IllegalStateException("Source already attached to another transaction");
            }
            if (transac.attachIfNeeded(this)) {
                if (!set) {
                    workingValue = new ArrayList<T>(initialValue); // initial copy
                    set = true;
                }
            } else {
                throw new IllegalStateException("Transacted list already attached to another transaction");
            }
        } else {
            if (transaction != null) {
                throw new IllegalStateException("Transaction stopping, cannot set transactional value");
            }
        }
    }


    /**
     * Remembers the list the wrapped iterator walks and the direction of its last move, so it can
     * move onto a working copy made after it was taken.
     */
    protected class TransactedListIterator implements ListIterator<T> {
        private ListIterator<T> iter;
        /**
         * Filled from get() before the constructor body runs, which is the same list this class's
         * methods took the wrapped iterator from.
         */
        private List<T> walked = get();
        /**
         * True after next() and false after previous(). It tells beforeAnUpdate which side of the
         * cursor holds the last returned element.
         */
        private boolean forward;

        public TransactedListIterator(final ListIterator<T> iter) {
            this.iter = iter;
        }

        public boolean hasNext() {
            return iter.hasNext();
        }

        public T next() {
            forward = true;
            return iter.next();
        }

        public boolean hasPrevious() {
            return iter.hasPrevious();
        }

        public T previous() {
            forward = false;
            return iter.previous();
        }

        public int nextIndex() {
            return iter.nextIndex();
        }

        public int previousIndex() {
            return iter.previousIndex();
        }

        public void remove() {
            beforeAnUpdate(true);
            iter.remove();
        }

        public void set(final T e) {
            beforeAnUpdate(true);
            iter.set(e);
        }

        public void add(final T e) {
            beforeAnUpdate(false);
            iter.add(e);
        }

        /**
         * When the working copy was made after the iterator was taken, the iterator moves to the
         * same place in the copy, on the element it last returned if the change needs one.
         */
        private void beforeAnUpdate(final boolean onLastReturned) {
            checkTransacAndAttachIfNeededBeforeAnUpdate();
            final List<T> list = get();
            // Example: over [a, b, c], two next() calls return a and b and leave nextIndex at 2. A
            // remove() that first makes the copy opens it at index 1 and calls next(), so b is
            // removed from the copy. After previous() has returned b, nextIndex is 1, and
            // listIterator(2).previous() lands on b the same way.
            if (list != walked) {
                final int cursor = iter.nextIndex();
                if (!onLastReturned) {
                    // add needs no last returned element, only the same cursor position.
                    iter = list.listIterator(cursor);
                } else if (forward) {
                    iter = list.listIterator(cursor - 1);
                    iter.next();
                } else {
                    iter = list.listIterator(cursor + 1);
                    iter.previous();
                }
                walked = list;
            }
        }
    }

    /**
     * Iterator view given by iterator(). Its remove attaches first and then calls the wrapped list
     * iterator's remove, which keeps its place on the working copy.
     */
    protected class TransactedIterator implements Iterator<T> {
        private final Iterator<T> iter;

        public TransactedIterator(final Iterator<T> iter) {
            this.iter = iter;
        }

        public boolean hasNext() {
            return iter.hasNext();
        }

        public T next() {
            return iter.next();
        }

        public void remove() {
            checkTransacAndAttachIfNeededBeforeAnUpdate();
            iter.remove();
        }
    }


}
