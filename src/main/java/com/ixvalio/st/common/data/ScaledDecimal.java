/*
 * Wraps a BigDecimal in an immutable Number whose arithmetic returns new instances; factories
 * build it from an unscaled long and a scale, a string, or a BigDecimal. Equality and hashing
 * ignore the scale, so 1.50 and 1.5 are equal and share a hash, while compareTo orders by value.
 */
package com.ixvalio.st.common.data;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Immutable decimal number: an unscaled long value and a scale (number of decimals). Equal values
 * of different scales are equal (1.50 equals 1.5).
 */
public final class ScaledDecimal extends Number implements Comparable<ScaledDecimal> {

	private static final long serialVersionUID = 1L;

	/** Precision of divisions. */
	private static final MathContext DIVISION = MathContext.DECIMAL64;

	/**
	 * Constants have scale 0; for example, ONE is unscaled 1 with no decimals.
	 */
	public static final ScaledDecimal ZERO = createScaledDecimal(0L, (byte) 0);
	public static final ScaledDecimal ONE = createScaledDecimal(1L, (byte) 0);
	public static final ScaledDecimal TWO = createScaledDecimal(2L, (byte) 0);
	public static final ScaledDecimal THREE = createScaledDecimal(3L, (byte) 0);

	private final BigDecimal value;

	private ScaledDecimal(BigDecimal value) {
		this.value = value;
	}

	/** The number unscaledValue / 10^scale. */
	public static ScaledDecimal createScaledDecimal(long unscaledValue, byte scale) {
		return new ScaledDecimal(BigDecimal.valueOf(unscaledValue, scale));
	}

	public static ScaledDecimal createScaledDecimal(String value) {
		// Surrounding whitespace is trimmed before parsing, so " 1.5 " gives 1.5.
		return new ScaledDecimal(new BigDecimal(value.trim()));
	}

	public static ScaledDecimal createScaledDecimal(BigDecimal value) {
		return new ScaledDecimal(value);
	}

	public long getUnscaledValue() {
		return value.unscaledValue().longValue();
	}

	public byte getScale() {
		return (byte) value.scale();
	}

	public BigDecimal toBigDecimal() {
		return value;
	}

	public ScaledDecimal add(ScaledDecimal other) {
		return new ScaledDecimal(value.add(other.value));
	}

	public ScaledDecimal subtract(ScaledDecimal other) {
		return new ScaledDecimal(value.subtract(other.value));
	}

	public ScaledDecimal multiply(ScaledDecimal other) {
		return new ScaledDecimal(value.multiply(other.value));
	}

	public ScaledDecimal divide(ScaledDecimal other) {
		// Rounds to 16 significant digits half-even, then strips zeros: 1/3 gives
		// 0.3333333333333333, and 100/1 gives 1E+2 with scale -2. A zero divisor throws
		// ArithmeticException.
		return new ScaledDecimal(value.divide(other.value, DIVISION).stripTrailingZeros());
	}

	public ScaledDecimal negate() {
		return new ScaledDecimal(value.negate());
	}

	/** This value rounded half-up to the given number of decimals. */
	public ScaledDecimal setScale(int scale) {
		// Half-up example: 2.345 at scale 2 gives 2.35, and -2.345 gives -2.35.
		return new ScaledDecimal(value.setScale(scale, RoundingMode.HALF_UP));
	}

	public int signum() {
		return value.signum();
	}

	@Override
	public int compareTo(ScaledDecimal other) {
		return value.compareTo(other.value);
	}

	@Override
	public boolean equals(Object o) {
		// Unlike BigDecimal.equals, compareTo ignores the scale, so 1.50 equals 1.5.
		return o instanceof ScaledDecimal && value.compareTo(((ScaledDecimal) o).value) == 0;
	}

	@Override
	public int hashCode() {
		// Any zero hashes to 0 whatever its scale, to agree with equals. Other values hash in
		// stripped form, so 1.50 and 1.5 both hash as 1.5.
		return value.signum() == 0 ? 0 : value.stripTrailingZeros().hashCode();
	}

	@Override
	public int intValue() {
		return value.intValue();
	}

	@Override
	public long longValue() {
		return value.longValue();
	}

	@Override
	public float floatValue() {
		return value.floatValue();
	}

	@Override
	public double doubleValue() {
		return value.doubleValue();
	}

	@Override
	public String toString() {
		// Plain form never uses an exponent: a stripped 1E+2 prints as 100.
		return value.toPlainString();
	}
}
