package com.ixvalio.monitoring;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Measures the duration of a call: start() before it and stop() after it, on the same thread
 * (monitors are shared by threads). Keeps the count, total and maximum in nanoseconds.
 */
public class LatencyMonitor {

	private final String name;
	/**
	 * One slot per thread, -1 meaning no start pending; the array lets start and stop write it
	 * without calling set.
	 */
	private final ThreadLocal<long[]> startTime = ThreadLocal.withInitial(() -> new long[] { -1L });
	private final AtomicLong count = new AtomicLong();
	private final AtomicLong totalNanos = new AtomicLong();
	private final AtomicLong maxNanos = new AtomicLong();

	public LatencyMonitor(String name) {
		this.name = name;
	}

	public void start() {
		startTime.get()[0] = System.nanoTime();
	}

	/** Records the time since this thread's start(); does nothing without one. */
	public void stop() {
		long[] start = startTime.get();
		if (start[0] < 0) {
			return;
		}
		long elapsed = System.nanoTime() - start[0];
		// Reset so a second stop() without a new start() records nothing.
		start[0] = -1L;
		count.incrementAndGet();
		totalNanos.addAndGet(elapsed);
		// The maximum is updated atomically, so concurrent stops never lose a larger value.
		maxNanos.accumulateAndGet(elapsed, Math::max);
	}

	public String getName() {
		return name;
	}

	public long getCount() {
		return count.get();
	}

	public long getAverageNanos() {
		long c = count.get();
		// Integer division in nanoseconds: 3 calls totalling 10 ns average 3 ns; no calls give 0.
		return c == 0 ? 0 : totalNanos.get() / c;
	}

	public long getMaxNanos() {
		return maxNanos.get();
	}

	@Override
	public String toString() {
		return name + "{count=" + getCount() + ", avgNanos=" + getAverageNanos() + ", maxNanos=" + getMaxNanos() + "}";
	}
}
