package com.ixvalio.monitoring;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Accumulates values: increment() adds to a counter, addValue() records a sample. Keeps the
 * number of samples and their total, hence their average.
 */
public class DataMonitor {

	private final String name;
	private final AtomicLong count = new AtomicLong();
	private final AtomicLong total = new AtomicLong();

	public DataMonitor(String name) {
		this.name = name;
	}

	public void increment(long delta) {
		count.incrementAndGet();
		// The count and the total are separate atomics, so a reader may see a sample's count
		// before its total.
		total.addAndGet(delta);
	}

	public void addValue(long value) {
		increment(value);
	}

	public String getName() {
		return name;
	}

	public long getCount() {
		return count.get();
	}

	public long getTotal() {
		return total.get();
	}

	public double getAverage() {
		long c = count.get();
		// No samples gives 0 instead of a division by zero; a total of 30 over 4 samples gives
		// 7.5.
		return c == 0 ? 0d : (double) total.get() / c;
	}

	@Override
	public String toString() {
		return name + "{count=" + getCount() + ", total=" + getTotal() + ", average=" + getAverage() + "}";
	}
}
