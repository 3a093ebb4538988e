package com.ixvalio.messages.fields;

import java.math.BigDecimal;

import com.ixvalio.st.common.data.ScaledDecimal;

/**
 * A quantity: a decimal value such as "1500", "100K" or "10M".
 */
public final class Quantity extends AbstractDecimalField<Quantity> {

	public static final Quantity ZERO = new Quantity(BigDecimal.ZERO);

	private Quantity(BigDecimal value) {
		super(value);
	}

	public static Quantity createQuantity(String value) {
		return new Quantity(parse(value));
	}

	public static Quantity createQuantity(ScaledDecimal value) {
		return new Quantity(value.toBigDecimal());
	}

	public static Quantity min(Quantity q1, Quantity q2) {
		// On a tie the first argument is returned.
		return q1.compareTo(q2) <= 0 ? q1 : q2;
	}

	public static Quantity max(Quantity q1, Quantity q2) {
		return q1.compareTo(q2) >= 0 ? q1 : q2;
	}

	/**
	 * A null quantity counts as zero, as an unset reserved quantity does.
	 */
	public Quantity addQuantity(Quantity other) {
		return other == null ? this : new Quantity(getValue().add(other.getValue()));
	}

	public Quantity substractQuantity(Quantity other) {
		// A null subtrahend counts as zero, as in addQuantity.
		return other == null ? this : new Quantity(getValue().subtract(other.getValue()));
	}

	public ScaledDecimal getValueAsScaledDecimal() {
		return ScaledDecimal.createScaledDecimal(getValue());
	}

	public Quantity abs() {
		// A non-negative quantity is returned as the same instance.
		return getValue().signum() < 0 ? new Quantity(getValue().negate()) : this;
	}

	/**
	 * The value without trailing zeros, whole millions and thousands written with M and K.
	 */
	@Override
	public String niceString() {
		// 1500000 strips to 1.5E+6 (scale -5), which fails the M test and prints 1500K. 10000000
		// prints 10M, and 1500 stays 1500.
		BigDecimal v = getValue().stripTrailingZeros();
		if (v.signum() != 0 && v.scale() <= -6) {
			return v.scaleByPowerOfTen(-6).toPlainString() + "M";
		}
		if (v.signum() != 0 && v.scale() <= -3) {
			return v.scaleByPowerOfTen(-3).toPlainString() + "K";
		}
		return v.toPlainString();
	}
}
