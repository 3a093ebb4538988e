package com.ixvalio.util;

/**
 * Date and time helpers.
 */
public final class DateUtil {

	/**
	 * Both anchors are read once, at class load.
	 */
	private static final long BASE_MILLIS = System.currentTimeMillis();
	private static final long BASE_NANOS = System.nanoTime();

	private DateUtil() {
	}

	/**
	 * Wall-clock milliseconds derived from System.nanoTime(), anchored once at class load, so
	 * successive values never go backwards.
	 */
	public static long currentTimeMillisFromNanoTime() {
		// Follows nanoTime, not later changes of the system clock. Integer division drops partial
		// milliseconds: 2,500,000 ns adds 2 ms.
		return BASE_MILLIS + (System.nanoTime() - BASE_NANOS) / 1000000L;
	}
}
