package com.ixvalio.util.concurrent.queue;

import java.util.concurrent.atomic.AtomicLong;

/**
 * {@link MultiSessionsBlockingQueue} that throttles each session per source: while an element of
 * a session from a given source still waits, a newer element from that source is given to
 * {@link #mergeElements(Object, Object, Object)} with the waiting one and takes its place in the
 * queue; the throttled count grows by one.
 */
public abstract class ThrottlingMultiSessionsBlockingQueue<K, E> extends MultiSessionsBlockingQueue<K, E> {

	private final AtomicLong throttledCount = new AtomicLong();

	/** Lets a newer element take over what it needs from the waiting one it replaces. */
	public abstract void mergeElements(K sessionKey, E oldElement, E newElement);

	/**
	 * Queues an element in the session of the given key, or merges it into the waiting element
	 * of that session coming from the same source (null is a source too).
	 */
	public void execute(E element, K sessionKey, Object source) {
		lock.lock();
		try {
			// Creates the session on first use, even when the element is later merged.
			Session s = getOrCreateSession(sessionKey);
			Slot<E> waiting = findWaiting(s, source);
			// No waiting element from this source, or mayThrottle refuses: the element is queued
			// as usual.
			if (waiting == null || !mayThrottle(sessionKey, waiting.element, element)) {
				enqueue(s, new Slot<E>(element, source));
			} else {
				// The newer element takes the waiting slot's place in the queue; count does not
				// change.
				waiting.element = throttle(sessionKey, waiting.element, element);
				// Atomic, so getThrottledCount reads it without the queue lock.
				throttledCount.incrementAndGet();
			}
		} finally {
			lock.unlock();
		}
	}

	/** Whether the newer element may be merged into the waiting one rather than queued. */
	protected boolean mayThrottle(K sessionKey, E waiting, E newer) {
		return true;
	}

	/** Returns the element to keep waiting once a newer one arrived: the newer one. */
	protected E throttle(K sessionKey, E waiting, E newer) {
		// Called with the queue lock held; a slow merge delays every taker and producer.
		mergeElements(sessionKey, waiting, newer);
		return newer;
	}

	/** Number of elements merged into a waiting one instead of being queued. */
	public long getThrottledCount() {
		return throttledCount.get();
	}
}
