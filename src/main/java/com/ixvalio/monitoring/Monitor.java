package com.ixvalio.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the named monitors: the same name always gives the same monitor.
 */
public final class Monitor {

	private static final Map<String, LatencyMonitor> latencyMonitors = new ConcurrentHashMap<String, LatencyMonitor>();
	private static final Map<String, DataMonitor> dataMonitors = new ConcurrentHashMap<String, DataMonitor>();
	/**
	 * Separate from dataMonitors, so the same name can give a counter and an averaged monitor as
	 * two different objects.
	 */
	private static final Map<String, DataMonitor> averageDataMonitors = new ConcurrentHashMap<String, DataMonitor>();

	private Monitor() {
	}

	public static LatencyMonitor getLatencyMonitor(String name) {
		// computeIfAbsent creates at most one monitor per name, even when threads ask at once.
		return latencyMonitors.computeIfAbsent(name, LatencyMonitor::new);
	}

	/** A monitor counting occurrences, read through its total. */
	public static DataMonitor getDataMonitor(String name) {
		return dataMonitors.computeIfAbsent(name, DataMonitor::new);
	}

	/** A monitor of sampled values, read through its average. */
	public static DataMonitor getAverageDataMonitor(String name) {
		return averageDataMonitors.computeIfAbsent(name, DataMonitor::new);
	}
}
