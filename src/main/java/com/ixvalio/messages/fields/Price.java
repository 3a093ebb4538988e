/*
 * Builds price values on a decimal base field plus a marker for the two infinities. The arithmetic
 * methods pass each operand through finiteValue, so an infinite one throws before BigDecimal is
 * reached, and make always returns a finite result. Comparing, sign, hashing and printing read the
 * marker first and use the decimal value only for finite prices.
 */
package com.ixvalio.messages.fields;

import java.math.BigDecimal;
import java.math.MathContext;

import com.ixvalio.st.common.data.ScaledDecimal;

/**
 * A price: a decimal value, or one of the two infinities that market orders carry. Arithmetic on
 * an infinite price throws an ArithmeticException.
 */
public final class Price extends AbstractDecimalField<Price> {

	public static final Price ZERO = new Price(BigDecimal.ZERO, 0);
	public static final Price MAX_VALUE = new Price(BigDecimal.valueOf(Long.MAX_VALUE), 0);
	public static final Price MIN_VALUE = new Price(BigDecimal.valueOf(Long.MIN_VALUE), 0);
	/**
	 * Both infinities store zero as their decimal value, so base methods that read only the
	 * decimal would treat them as zero; the overrides below check the marker first.
	 */
	public static final Price POSITIVE_INFINITY = new Price(BigDecimal.ZERO, 1);
	public static final Price NEGATIVE_INFINITY = new Price(BigDecimal.ZERO, -1);

	/** Precision of divisions. */
	private static final MathContext CONTEXT = MathContext.DECIMAL64;

	/** 1 for the positive infinity, -1 for the negative one, 0 for a finite price. */
	private final int infinity;

	private Price(BigDecimal value, int infinity) {
		super(value);
		this.infinity = infinity;
	}

	public static Price createPrice(String value) {
		return new Price(parse(value), 0);
	}

	private static Price make(BigDecimal newValue) {
		return new Price(newValue, 0);
	}

	private BigDecimal finiteValue() {
		if (infinity != 0) {
			throw new ArithmeticException("Arithmetic on an infinite price");
		}
		return getValue();
	}

	public Price addPrice(Price other) {
		return make(finiteValue().add(other.finiteValue()));
	}

	public Price substractPrice(Price other) {
		return make(finiteValue().subtract(other.finiteValue()));
	}

	public Price multiplyQuantity(Quantity quantity) {
		return make(finiteValue().multiply(quantity.getValue()));
	}

	public Price divideQuantity(Quantity quantity) {
		// Rounding to 16 significant digits keeps BigDecimal from throwing on a non-terminating
		// quotient: 10 divided by 3 gives 3.333333333333333. A zero quantity still throws.
		return make(finiteValue().divide(quantity.getValue(), CONTEXT));
	}

	public Price dividePrice(ScaledDecimal divisor) {
		return make(finiteValue().divide(divisor.toBigDecimal(), CONTEXT));
	}

	@Override
	public int compareTo(Price other) {
		// Once either side is infinite, only the markers count: positive infinity against a finite
		// 100 is 1 against 0, so it compares greater.
		if (infinity != 0 || other.infinity != 0) {
			return Integer.compare(infinity, other.infinity);
		}
		return super.compareTo(other);
	}

	@Override
	protected int signum() {
		return infinity != 0 ? infinity : super.signum();
	}

	@Override
	public int hashCode() {
		return infinity == 0 ? super.hashCode() : infinity;
	}

	@Override
	public String niceString() {
		return infinity == 0 ? super.niceString() : toString();
	}

	@Override
	public String toString() {
		return infinity == 0 ? super.toString() : (infinity > 0 ? "Infinity" : "-Infinity");
	}
}
