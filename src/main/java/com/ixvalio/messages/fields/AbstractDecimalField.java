/*
 * Holds an immutable BigDecimal for the decimal field types, parses texts with an optional K or M
 * multiplier, and compares values numerically. Each subtype names itself as T, so compareTo and
 * the greaterThan family accept only the same subtype, and equals also insists on the exact same
 * class.
 */
package com.ixvalio.messages.fields;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Base of the decimal fields (prices, quantities): an immutable decimal value compared
 * numerically, so 1.0 equals 1.00. Texts may end with K (thousands) or M (millions): "10M".
 */
public abstract class AbstractDecimalField<T extends AbstractDecimalField<T>> implements Comparable<T>, Serializable {

	private final BigDecimal value;

	protected AbstractDecimalField(BigDecimal value) {
		this.value = value;
	}

	protected static BigDecimal parse(String text) {
		String s = text.trim();
		// An empty text gets a blank marker, so it falls through to new BigDecimal and throws
		// NumberFormatException. The suffix test ignores case, so "5k" gives 5000.
		char last = s.isEmpty() ? ' ' : Character.toUpperCase(s.charAt(s.length() - 1));
		if (last == 'K') {
			// Scaling moves the decimal point, not the digits: "2.5K" gives unscaled 25 with scale
			// -2, which toString prints as 2500.
			return new BigDecimal(s.substring(0, s.length() - 1)).scaleByPowerOfTen(3);
		}
		if (last == 'M') {
			return new BigDecimal(s.substring(0, s.length() - 1)).scaleByPowerOfTen(6);
		}
		return new BigDecimal(s);
	}

	public BigDecimal getValue() {
		return value;
	}

	public int compareTo(T other) {
		return value.compareTo(other.getValue());
	}

	public boolean greaterThan(T other) {
		return compareTo(other) > 0;
	}

	public boolean greaterThanOrEquals(T other) {
		return compareTo(other) >= 0;
	}

	public boolean lesserThan(T other) {
		return compareTo(other) < 0;
	}

	public boolean lesserThanOrEquals(T other) {
		return compareTo(other) <= 0;
	}

	protected int signum() {
		return value.signum();
	}

	public boolean equalsToZero() {
		return signum() == 0;
	}

	public boolean greaterThanZero() {
		return signum() > 0;
	}

	public boolean lesserThanZero() {
		return signum() < 0;
	}

	/**
	 * The value without trailing zeros, for display.
	 */
	public String niceString() {
		return value.stripTrailingZeros().toPlainString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && compareTo((T) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Zero is special-cased so every zero hashes to 0 whatever its scale, keeping hashCode
		// consistent with the numeric equals.
		return value.signum() == 0 ? 0 : value.stripTrailingZeros().hashCode();
	}

	@Override
	public String toString() {
		return value.toPlainString();
	}
}
