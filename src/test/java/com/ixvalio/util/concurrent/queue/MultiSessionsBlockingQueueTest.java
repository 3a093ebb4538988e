/*
 * Runs MultiSessionsBlockingQueue as the work queue of a ThreadPoolExecutor, submitting each
 * element with a session key. Elements of one session must run one at a time in submission order,
 * while other sessions run on other threads. canProcess holds a session back without blocking the
 * others, and removeSession drops that session's waiting elements. A throttling subclass merges a
 * newer element from the same source into the one already waiting.
 */
package com.ixvalio.util.concurrent.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class MultiSessionsBlockingQueueTest {

	/**
	 * Copy-on-write, so the test thread can read the order of processing while pool threads add to
	 * it.
	 */
	private final List<String> processed = new CopyOnWriteArrayList<String>();
	/**
	 * Session keys whose elements canProcess refuses while they are in this set.
	 */
	private final Set<String> held = ConcurrentHashMap.newKeySet();
	/**
	 * Opened when x5 is processed; y1 waits on it.
	 */
	private final CountDownLatch lastOfX = new CountDownLatch(1);
	private final AtomicInteger runningInX = new AtomicInteger();
	private volatile boolean overlapInX;
	private volatile boolean yRanBesideX;
	private ThreadPoolExecutor pool;

	/** Session "X" elements overlap-check themselves; "y1" waits for X's last element. */
	private final MultiSessionsBlockingQueue<String, String> queue = new MultiSessionsBlockingQueue<String, String>() {
		@Override
		protected void process(String element, String key) {
			if (key.equals("X")) {
				// A counter above 1 means two X elements are running at once; the 5 ms sleep
				// widens that window.
				overlapInX |= runningInX.incrementAndGet() > 1;
				sleep(5);
				runningInX.decrementAndGet();
			}
			if (element.equals("y1")) {
				try {
					// y1 holds its thread for up to 2 s until x5 is done. The result is true only
					// if all of X ran on other threads meanwhile.
					yRanBesideX = lastOfX.await(2, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					return;
				}
			}
			processed.add(element);
			if (element.equals("x5")) {
				lastOfX.countDown();
			}
		}

		@Override
		protected boolean canProcess(String element, String key) {
			return !held.contains(key);
		}
	};

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void startPool(MultiSessionsBlockingQueue<String, String> q, int threads) {
		// The pool threads take their work from the queue itself, and prestarting them lets
		// elements run as soon as they are submitted.
		pool = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, q);
		pool.prestartAllCoreThreads();
	}

	private void awaitProcessed(String element) {
		long end = System.currentTimeMillis() + 3000;
		// Polls every 2 ms for up to 3000 ms.
		while (!processed.contains(element) && System.currentTimeMillis() < end) {
			sleep(2);
		}
		assertTrue(element + " not processed: " + processed, processed.contains(element));
	}

	@After
	public void stopPool() {
		pool.shutdownNow();
	}

	@Test
	public void oneSessionRunsInOrderOneAtATimeWhileAnotherRunsBesideIt() {
		// Three threads: one is held by y1, and the others serve X.
		startPool(queue, 3);
		queue.execute("y1", "Y");
		queue.execute("y2", "Y");
		for (int i = 1; i <= 5; i++) {
			queue.execute("x" + i, "X");
		}
		awaitProcessed("y2");
		assertTrue("y1 waited in vain for X: sessions did not run in parallel", yRanBesideX);
		assertFalse("two elements of X ran at once", overlapInX);
		assertEquals(Arrays.asList("x1", "x2", "x3", "x4", "x5"), processed.subList(0, 5));
		// y2 waits behind y1 in session Y, so both land after x1 to x5.
		assertEquals(Arrays.asList("y1", "y2"), processed.subList(5, 7));
		assertEquals(0, queue.size());
	}

	@Test
	public void aRefusedSessionWaitsWithoutBlockingOthersAndARemovedOneIsDropped() {
		// A single thread: o1 can run only if h1, refused, does not take that thread.
		startPool(queue, 1);
		held.add("H");
		queue.execute("h1", "H");
		queue.execute("o1", "O");
		awaitProcessed("o1");
		// Gives h1 30 ms more to run if it were wrongly accepted.
		sleep(30);
		assertFalse("a refused element ran", processed.contains("h1"));
		held.remove("H");
		awaitProcessed("h1");

		held.add("H");
		queue.execute("h2", "H");
		// h2 is still held when its session is removed, so it is dropped and never processed; h3
		// is a new element of H.
		queue.removeSession("H");
		assertEquals(0, queue.size());
		held.remove("H");
		queue.execute("h3", "H");
		awaitProcessed("h3");
		assertEquals(Arrays.asList("o1", "h1", "h3"), processed);
	}

	@Test
	public void aNewerElementFromTheSameSourceReplacesTheWaitingOne() {
		final List<String> merges = new CopyOnWriteArrayList<String>();
		ThrottlingMultiSessionsBlockingQueue<String, String> throttling = new ThrottlingMultiSessionsBlockingQueue<String, String>() {
			@Override
			public void mergeElements(String key, String oldElement, String newElement) {
				merges.add(key + ":" + oldElement + "->" + newElement);
			}

			@Override
			protected void process(String element, String key) {
				processed.add(element);
			}
		};
		// Three elements for one key, with sources srcA, srcB, srcA. The pool starts only
		// afterwards, so all three are waiting when a2 arrives and replaces a1. The result is one
		// merge, one throttled element and a size of 2. a2 keeps a1's place ahead of b1.
		throttling.execute("a1", "K", "srcA");
		throttling.execute("b1", "K", "srcB");
		throttling.execute("a2", "K", "srcA");
		assertEquals(Arrays.asList("K:a1->a2"), merges);
		assertEquals(1, throttling.getThrottledCount());
		assertEquals(2, throttling.size());
		startPool(throttling, 1);
		awaitProcessed("b1");
		assertEquals(Arrays.asList("a2", "b1"), processed);
	}
}
