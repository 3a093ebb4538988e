package com.ixvalio.util;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Unique identifier generator. The method is "ALPHA" (a time-seeded counter in base 36, short and
 * unique within the JVM) or "UUID" (random UUIDs, unique across processes).
 */
public final class UID {

	/**
	 * Stored in capitals so next() can compare with equals. A null or unknown name throws, because
	 * equalsIgnoreCase(null) is false.
	 */
	public static final String ALPHA = "ALPHA";
	public static final String UUID_METHOD = "UUID";

	private static volatile String method = ALPHA;
	/**
	 * Starts at the start time in milliseconds times 1000. A later JVM therefore begins above an
	 * earlier one's values, unless that one issued more than 1000 ids per millisecond it ran.
	 */
	private static final AtomicLong counter = new AtomicLong(System.currentTimeMillis() * 1000L);

	private UID() {
	}

	public static void setMethod(String newMethod) {
		if (!ALPHA.equalsIgnoreCase(newMethod) && !UUID_METHOD.equalsIgnoreCase(newMethod)) {
			throw new IllegalArgumentException("Unknown UID method: " + newMethod);
		}
		method = newMethod.toUpperCase();
	}

	public static String next() {
		if (UUID_METHOD.equals(method)) {
			return UUID.randomUUID().toString();
		}
		// Base 36 in capitals: 35 gives "Z", 36 gives "10".
		return Long.toString(counter.incrementAndGet(), Character.MAX_RADIX).toUpperCase();
	}
}
