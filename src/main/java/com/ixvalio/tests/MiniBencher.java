package com.ixvalio.tests;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Small benchmark harness: startBench() runs toBench(i) for i from 0 to the iteration count,
 * timing each call; printStats() prints the total, mean, min, max and percentiles of the
 * timings.
 */
public abstract class MiniBencher {

	private final String name;
	private final long iterations;
	private long[] timings = new long[0];
	private long totalNanos;

	public MiniBencher(String name, long iterations) {
		this.name = name;
		this.iterations = iterations;
	}

	/** One iteration of the benchmarked code. */
	public abstract void toBench(long i);

	public void startBench() {
		// Rerunning replaces earlier timings. Each timing includes the two nanoTime calls.
		timings = new long[(int) iterations];
		long begin = System.nanoTime();
		// toBench receives the index, from 0 to iterations - 1.
		for (int i = 0; i < iterations; i++) {
			long start = System.nanoTime();
			toBench(i);
			timings[i] = System.nanoTime() - start;
		}
		totalNanos = System.nanoTime() - begin;
	}

	/** Prints the total time in totalUnit and the per-iteration figures in iterationUnit. */
	public void printStats(TimeUnit totalUnit, TimeUnit iterationUnit) {
		System.out.println(getStats(totalUnit, iterationUnit));
	}

	private String getStats(TimeUnit totalUnit, TimeUnit iterationUnit) {
		// Stats printed before startBench report that no iteration ran.
		int n = timings.length;
		if (n == 0) {
			return name + ": no iteration run";
		}
		long[] sorted = timings.clone();
		Arrays.sort(sorted);
		long sum = 0;
		for (long t : sorted) {
			sum += t;
		}
		String u = unit(iterationUnit);
		// The mean is kept fractional. For example, 3,000,000 ns over 1,000 iterations in
		// microseconds prints mean=3.000 us. min, median, 99% and max are truncated by
		// TimeUnit.convert.
		return new StringBuilder(name).append(": ").append(n).append(" iterations in ")
				.append(totalUnit.convert(totalNanos, TimeUnit.NANOSECONDS)).append(' ').append(unit(totalUnit))
				.append(", mean=").append(String.format("%.3f", sum / (double) n / TimeUnit.NANOSECONDS.convert(1, iterationUnit)))
				.append(' ').append(u)
				.append(", min=").append(iterationUnit.convert(sorted[0], TimeUnit.NANOSECONDS)).append(' ').append(u)
				.append(", median=").append(iterationUnit.convert(sorted[n / 2], TimeUnit.NANOSECONDS)).append(' ').append(u)
				.append(", 99%=").append(iterationUnit.convert(sorted[Math.min(n - 1, (int) (n * 0.99))], TimeUnit.NANOSECONDS))
				.append(' ').append(u)
				.append(", max=").append(iterationUnit.convert(sorted[n - 1], TimeUnit.NANOSECONDS)).append(' ').append(u)
				.toString();
	}

	private static String unit(TimeUnit unit) {
		switch (unit) {
			case NANOSECONDS: return "ns";
			case MICROSECONDS: return "us";
			case MILLISECONDS: return "ms";
			case SECONDS: return "s";
			default: return unit.name().toLowerCase();
		}
	}
}
