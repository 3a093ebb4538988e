package com.ixvalio.util.concurrent;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterator over a snapshot of a concurrent collection, so it never fails on concurrent changes.
 * A write iterator also removes the current element from the backing collection. It is also an
 * Iterable over the same snapshot (for-each loops); close() ends its use.
 */
public class SafeIterator<T> implements Iterator<T>, Iterable<T> {

	/** Removes an element from the collection the snapshot was taken from. */
	public interface Remover<T> {
		void remove(T element);
	}

	private final List<T> snapshot;
	private final Remover<T> remover;
	private int index;
	private boolean canRemove;
	private boolean closed;

	public SafeIterator(List<T> snapshot, Remover<T> remover) {
		this.snapshot = snapshot;
		this.remover = remover;
	}

	@Override
	public boolean hasNext() {
		// After close(), both hasNext and a for-each loop stop early.
		return !closed && index < snapshot.size();
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// Allows one remove() per next(), as Iterator requires.
		canRemove = true;
		return snapshot.get(index++);
	}

	@Override
	public void remove() {
		if (remover == null) {
			throw new UnsupportedOperationException("read-only safe iterator");
		}
		if (!canRemove) {
			throw new IllegalStateException();
		}
		canRemove = false;
		// The element last returned by next().
		remover.remove(snapshot.get(index - 1));
	}

	@Override
	public Iterator<T> iterator() {
		// Returns itself, so a second for-each continues where the first stopped instead of
		// restarting.
		return this;
	}

	public void close() {
		closed = true;
	}
}
