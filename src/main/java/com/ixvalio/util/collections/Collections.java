package com.ixvalio.util.collections;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.NavigableSet;
import java.util.RandomAccess;

/**
 * Collection helpers complementing java.util.Collections.
 */
public final class Collections {

	private Collections() {
	}

	/** An immutable empty navigable set. */
	public static <T> NavigableSet<T> emptySet() {
		return java.util.Collections.emptyNavigableSet();
	}

	/**
	 * List over a preallocated array whose slots are kept when elements are removed or cleared,
	 * so the instances they hold can be reused: get() accepts any index below the capacity and
	 * returns what the slot holds, null when it was never filled (or beyond the capacity).
	 */
	public static class ArrayList<E> extends AbstractList<E> implements RandomAccess {

		private Object[] slots;
		private int size;

		public ArrayList(E[] slots) {
			// An empty array would never grow, since 0 * 2 is 0.
			this.slots = slots.length == 0 ? new Object[10] : slots;
		}

		@SuppressWarnings("unchecked")
		@Override
		public E get(int index) {
			if (index < 0) {
				throw new IndexOutOfBoundsException("Index: " + index);
			}
			// Slots between size and capacity still hold removed or cleared instances.
			return index < slots.length ? (E) slots[index] : null;
		}

		@SuppressWarnings("unchecked")
		@Override
		public E set(int index, E element) {
			// Unlike get, set accepts only indexes below size.
			checkIndex(index);
			E old = (E) slots[index];
			slots[index] = element;
			return old;
		}

		@Override
		public void add(int index, E element) {
			if (index < 0 || index > size) {
				throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
			}
			if (size == slots.length) {
				// Capacity doubles, e.g. 10 slots become 20.
				slots = Arrays.copyOf(slots, slots.length * 2);
			}
			// The shift below overwrites slots[size]. The instance parked there is put back past
			// the new end when that slot is empty; otherwise it is dropped.
			Object spare = slots[size];
			System.arraycopy(slots, index, slots, index + 1, size - index);
			slots[index] = element;
			size++;
			if (size < slots.length && slots[size] == null) {
				slots[size] = spare;
			}
			modCount++;
		}

		@SuppressWarnings("unchecked")
		@Override
		public E remove(int index) {
			checkIndex(index);
			E old = (E) slots[index];
			System.arraycopy(slots, index + 1, slots, index, size - index - 1);
			size--;
			// The removed instance is parked just past the end, where get still reaches it.
			slots[size] = old;
			modCount++;
			return old;
		}

		@Override
		public void clear() {
			// Slots keep their instances for reuse; only size drops.
			size = 0;
			modCount++;
		}

		@Override
		public int size() {
			return size;
		}

		private void checkIndex(int index) {
			if (index < 0 || index >= size) {
				throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
			}
		}
	}
}
