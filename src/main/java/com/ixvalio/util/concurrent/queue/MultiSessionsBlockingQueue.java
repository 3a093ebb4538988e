package com.ixvalio.util.concurrent.queue;

import java.util.AbstractQueue;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work queue of a ThreadPoolExecutor that keeps one FIFO session per key. Elements given to
 * {@link #execute(Object, Object)} are handed out as tasks calling {@link #process(Object, Object)}:
 * the elements of one session run in order and one at a time, while different sessions run in
 * parallel on the pool threads. A session whose next element {@link #canProcess(Object, Object)}
 * refuses is skipped and tried again later. A session lives until {@link #removeSession(Object)}.
 * Plain Runnables offered by the executor are run in FIFO order too.
 */
public abstract class MultiSessionsBlockingQueue<K, E> extends AbstractQueue<Runnable> implements BlockingQueue<Runnable> {

	private static final Logger log = LoggerFactory.getLogger(MultiSessionsBlockingQueue.class);

	/** How long a taker waits before asking canProcess again about a refused session. */
	private static final long RETRY_NANOS = TimeUnit.MILLISECONDS.toNanos(5);

	protected final ReentrantLock lock = new ReentrantLock();
	private final Condition notEmpty = lock.newCondition();
	private final Map<K, Session> sessions = new HashMap<K, Session>();
	/**
	 * Sessions that have waiting slots and are not busy, each at most once (tracked by inReady),
	 * oldest first.
	 */
	private final ArrayDeque<Session> ready = new ArrayDeque<Session>();
	private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
	/**
	 * Waiting session slots plus waiting plain tasks; running work is not counted.
	 */
	private int count;

	/** Runs one element of a session; called on a pool thread. */
	protected abstract void process(E element, K sessionKey);

	/** Whether the element may run now; a refused element stays at the head of its session. */
	protected boolean canProcess(E element, K sessionKey) {
		return true;
	}

	/** Queues an element at the end of the session of the given key. */
	public void execute(E element, K sessionKey) {
		lock.lock();
		try {
			// A null source: these slots are never merged by the throttling subclass.
			enqueue(getOrCreateSession(sessionKey), new Slot<E>(element, null));
		} finally {
			lock.unlock();
		}
	}

	/** Drops every element waiting in the sessions; elements already running finish. */
	public void emptyQueue() {
		lock.lock();
		try {
			for (Session s : sessions.values()) {
				// Keeps count in step with the dropped slots.
				count -= s.slots.size();
				s.slots.clear();
			}
			for (Session s : ready) {
				s.inReady = false;
			}
			ready.clear();
			// Busy sessions stay registered. A new element for their key then waits behind the
			// running one instead of starting in a fresh session alongside it.
			sessions.values().removeIf(s -> !s.busy);
		} finally {
			lock.unlock();
		}
	}

	/** Forgets a session and drops its waiting elements; an element already running finishes. */
	public void removeSession(K sessionKey) {
		lock.lock();
		try {
			// After this, a new element for the key gets a new session, which is not ordered after
			// an element still running here.
			Session s = sessions.remove(sessionKey);
			if (s != null) {
				count -= s.slots.size();
				s.slots.clear();
				if (s.inReady) {
					s.inReady = false;
					ready.remove(s);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	public int getSessionCount() {
		lock.lock();
		try {
			return sessions.size();
		} finally {
			lock.unlock();
		}
	}

	// ----- session bookkeeping, called with the lock held

	protected final Session getOrCreateSession(K key) {
		Session s = sessions.get(key);
		if (s == null) {
			s = new Session(key);
			sessions.put(key, s);
		}
		return s;
	}

	protected final void enqueue(Session s, Slot<E> slot) {
		s.slots.addLast(slot);
		count++;
		// A busy session is left out of ready; release() puts it back when its element ends. This
		// keeps one element per session running.
		if (!s.busy && !s.inReady) {
			s.inReady = true;
			ready.addLast(s);
		}
		// One enqueued element is work for one taker.
		notEmpty.signal();
	}

	/** The waiting slot of a session coming from the given source, or null. */
	protected final Slot<E> findWaiting(Session s, Object source) {
		// Oldest waiting slot first; the running element is not in slots, so it never matches.
		for (Slot<E> slot : s.slots) {
			if (Objects.equals(slot.source, source)) {
				return slot;
			}
		}
		return null;
	}

	/** Takes the next runnable task, or null when none is available now. */
	private Runnable next() {
		// Plain tasks are served before session elements.
		Runnable task = tasks.pollFirst();
		if (task != null) {
			count--;
			return task;
		}
		// Ready sessions are scanned oldest first. A refused session keeps its place, so later
		// sessions may be taken before it.
		for (Iterator<Session> it = ready.iterator(); it.hasNext();) {
			final Session s = it.next();
			// Never null: a session enters ready only with waiting slots and leaves it when they
			// are taken or dropped.
			final Slot<E> slot = s.slots.peekFirst();
			boolean allowed;
			try {
				allowed = canProcess(slot.element, s.key);
			} catch (Throwable t) {
				log.error("canProcess failed for session " + s.key, t);
				// A failing canProcess counts as consent, so the session cannot be stuck forever.
				allowed = true;
			}
			if (allowed) {
				it.remove();
				s.inReady = false;
				s.slots.pollFirst();
				count--;
				// Marked busy under the lock, so an enqueue for this session cannot put it back in
				// ready while its element runs.
				s.busy = true;
				return new Runnable() {
					@Override
					public void run() {
						try {
							process(slot.element, s.key);
						} finally {
							// In finally, so a failing process still frees the session for its
							// later elements.
							release(s);
						}
					}
				};
			}
		}
		return null;
	}

	private void release(Session s) {
		lock.lock();
		try {
			s.busy = false;
			if (!s.slots.isEmpty() && !s.inReady) {
				s.inReady = true;
				ready.addLast(s);
				notEmpty.signal();
			}
		} finally {
			lock.unlock();
		}
	}

	// ----- BlockingQueue, as used by ThreadPoolExecutor

	@Override
	public Runnable take() throws InterruptedException {
		// Every taker holds the lock while calling next(), so canProcess and the session
		// bookkeeping never run concurrently.
		lock.lockInterruptibly();
		try {
			for (;;) {
				Runnable r = next();
				if (r != null) {
					return r;
				}
				// Nothing signals when canProcess changes its answer. With refused sessions
				// waiting, takers wake every RETRY_NANOS to ask again.
				if (ready.isEmpty()) {
					notEmpty.await();
				} else {
					notEmpty.awaitNanos(RETRY_NANOS);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
		// Taken before locking, so time spent waiting for the lock counts against the timeout.
		final long deadline = System.nanoTime() + unit.toNanos(timeout);
		lock.lockInterruptibly();
		try {
			for (;;) {
				Runnable r = next();
				long nanos = deadline - System.nanoTime();
				// next() runs before the deadline check, so a zero timeout still returns work
				// already available.
				if (r != null || nanos <= 0) {
					return r;
				}
				notEmpty.awaitNanos(ready.isEmpty() ? nanos : Math.min(nanos, RETRY_NANOS));
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Runnable poll() {
		lock.lock();
		try {
			return next();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean offer(Runnable task) {
		Objects.requireNonNull(task);
		lock.lock();
		try {
			// Unbounded and never refusing, so a ThreadPoolExecutor on this queue never starts
			// threads beyond its core size.
			tasks.addLast(task);
			count++;
			notEmpty.signal();
			return true;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void put(Runnable task) {
		offer(task);
	}

	@Override
	public boolean offer(Runnable task, long timeout, TimeUnit unit) {
		return offer(task);
	}

	@Override
	public Runnable peek() {
		lock.lock();
		try {
			// Session elements are never visible here, nor removable by remove(Object).
			return tasks.peekFirst();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean remove(Object o) {
		lock.lock();
		try {
			boolean removed = tasks.remove(o);
			if (removed) {
				count--;
			}
			return removed;
		} finally {
			lock.unlock();
		}
	}

	/** Number of elements and tasks waiting, running ones excluded. */
	@Override
	public int size() {
		lock.lock();
		try {
			return count;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int remainingCapacity() {
		return Integer.MAX_VALUE;
	}

	/** Plain tasks waiting; session elements are not exposed as tasks. */
	@Override
	public Iterator<Runnable> iterator() {
		lock.lock();
		try {
			return new ArrayList<Runnable>(tasks).iterator();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int drainTo(Collection<? super Runnable> c) {
		return drainTo(c, Integer.MAX_VALUE);
	}

	/** Moves waiting work out of the queue; session elements become tasks processing them. */
	@Override
	public int drainTo(Collection<? super Runnable> c, int maxElements) {
		List<Runnable> drained = new ArrayList<Runnable>();
		lock.lock();
		try {
			// Plain tasks go first, then sessions in HashMap order, which is unspecified.
			while (drained.size() < maxElements && !tasks.isEmpty()) {
				drained.add(tasks.pollFirst());
				count--;
			}
			for (final Session s : sessions.values()) {
				while (drained.size() < maxElements && !s.slots.isEmpty()) {
					final Slot<E> slot = s.slots.pollFirst();
					count--;
					// These runnables neither mark the session busy nor call release().
					drained.add(new Runnable() {
						@Override
						public void run() {
							process(slot.element, s.key);
						}
					});
				}
			}
			// Runs before the removeIf below, while emptied sessions can still be reached through
			// ready.
			for (Session s : ready) {
				s.inReady = !s.slots.isEmpty();
			}
			ready.removeIf(s -> s.slots.isEmpty());
			// Emptied idle sessions are forgotten; busy ones stay until their running element
			// ends.
			sessions.values().removeIf(s -> s.slots.isEmpty() && !s.busy);
		} finally {
			lock.unlock();
		}
		// Outside the lock, so the target collection's code never runs while holding the queue
		// lock.
		c.addAll(drained);
		return drained.size();
	}

	/** One element waiting in a session, with the source it came from. */
	protected static final class Slot<E> {
		/**
		 * Not final: the throttling subclass replaces a waiting element in place.
		 */
		protected E element;
		protected final Object source;

		Slot(E element, Object source) {
			this.element = element;
			this.source = source;
		}
	}

	/** The FIFO of one key; busy while one of its elements runs. */
	protected final class Session {
		private final K key;
		private final ArrayDeque<Slot<E>> slots = new ArrayDeque<Slot<E>>();
		private boolean busy;
		/**
		 * Mirrors membership in ready, so no scan of ready is needed to test it.
		 */
		private boolean inReady;

		Session(K key) {
			this.key = key;
		}
	}
}
