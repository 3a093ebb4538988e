/*
 * Looks up a setting by trying the prefixed system property, then the bare one, then falling back
 * to a default.
 */
package com.ixvalio.util;

/**
 * Global settings read from system properties, given either as <code>-Dcom.ixvalio.NAME</code>
 * or as <code>-DNAME</code>.
 */
public final class SystemUtil {

	public static final String PREFIX = "com.ixvalio.";

	private SystemUtil() {
	}

	public static String getGlobalString(String name, String defaultValue) {
		// The prefixed name wins when both com.ixvalio.X and X are set.
		String value = System.getProperty(PREFIX + name);
		if (value == null) {
			value = System.getProperty(name);
		}
		return value == null ? defaultValue : value.trim();
	}

	public static boolean getGlobalBoolean(String name, boolean defaultValue) {
		String value = getGlobalString(name, null);
		// Absent or blank values give the default; any text other than true, in any case, gives
		// false.
		return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
	}
}
