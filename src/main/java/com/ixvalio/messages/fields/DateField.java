/*
 * Stores a UTC instant as epoch milliseconds, parsed from and printed as a FIX timestamp through
 * one shared formatter. Equality, hash and order all rest on that long value.
 */
package com.ixvalio.messages.fields;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * A UTC instant with millisecond precision, written as a FIX timestamp
 * ("yyyyMMdd-HH:mm:ss.SSS", the milliseconds optional when parsed).
 */
public final class DateField implements Comparable<DateField>, Serializable {

	/**
	 * The bracketed milliseconds are optional when parsing. Printing a LocalDateTime always fills
	 * them, so a text parsed without them comes back from toString ending in .000.
	 */
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss[.SSS]");

	private final long value;

	private DateField(long value) {
		this.value = value;
	}

	/**
	 * @param millis milliseconds since the epoch
	 */
	public static DateField createDateField(long millis) {
		return new DateField(millis);
	}

	public static DateField createDateField(String timestamp) {
		// The text is read as UTC; malformed text throws DateTimeParseException.
		return new DateField(LocalDateTime.parse(timestamp, FORMAT).toInstant(ZoneOffset.UTC).toEpochMilli());
	}

	public long getValueAsLong() {
		return value;
	}

	public int compareTo(DateField other) {
		return Long.compare(value, other.value);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DateField && ((DateField) obj).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public String toString() {
		return FORMAT.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(value), ZoneOffset.UTC));
	}
}
