package com.ixvalio.util.lock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One fair, reentrant lock per key: threads asking for the same key queue up in arrival order,
 * for at most the given time. Locks are created on demand and dropped when nobody uses them.
 */
public class QueuedLocksList {

	private final long timeoutMillis;
	private final Map<Object, Entry> locks = new HashMap<Object, Entry>();

	/**
	 * A timeout of zero or less makes acquire fail at once when the lock is held.
	 */
	public QueuedLocksList(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	/** Takes the lock of a key; the owning thread may take it again (and releases it as often). */
	public void acquire(Object key) throws InterruptedException, TimeoutException {
		Entry e;
		synchronized (locks) {
			e = locks.get(key);
			if (e == null) {
				e = new Entry();
				locks.put(key, e);
			}
			// Counted before waiting, under the map's monitor, so a releasing thread cannot drop
			// the Entry this thread is about to wait on.
			e.users++;
		}
		boolean acquired = false;
		try {
			// The timed tryLock keeps the fair lock's arrival order.
			acquired = e.lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
			if (!acquired) {
				throw new TimeoutException("Lock on " + key + " not acquired within " + timeoutMillis + " ms");
			}
		} finally {
			if (!acquired) {
				// A timed-out or interrupted thread takes its count back.
				unuse(key, e);
			}
		}
	}

	/** Releases the lock of a key held by the current thread. */
	public void release(Object key) {
		Entry e;
		synchronized (locks) {
			e = locks.get(key);
		}
		// Also thrown for a key that has no lock at all.
		if (e == null || !e.lock.isHeldByCurrentThread()) {
			throw new IllegalMonitorStateException("Lock on " + key + " not held by " + Thread.currentThread().getName());
		}
		// Unlocked before unuse. Dropping the Entry first would let a newcomer create a new lock
		// and take it while this thread still holds the old one.
		e.lock.unlock();
		unuse(key, e);
	}

	private void unuse(Object key, Entry e) {
		synchronized (locks) {
			// users counts waiters and every acquire, reentrant ones included; the Entry goes when
			// the last one releases.
			if (--e.users == 0) {
				locks.remove(key);
			}
		}
	}

	private static final class Entry {
		private final ReentrantLock lock = new ReentrantLock(true);
		private int users;
	}
}
