/*
 * Holds a date as two optional parts, a DateField value and a Maturity; each isSet method only
 * tests for null, and nothing here stops both or neither being set.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.DateField;

/**
 * A date given either as a value or as a maturity relative to now.
 */
public class AbsoluteDate extends AbstractStructure {

	public static final short CODEC_TYPE = 1000;

	private DateField value;
	private Maturity maturity;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public DateField getValue() {
		return value;
	}

	public void setValue(DateField value) {
		this.value = value;
	}

	public boolean isSetValue() {
		return value != null;
	}

	public Maturity getMaturity() {
		return maturity;
	}

	public void setMaturity(Maturity value) {
		maturity = value;
	}

	public boolean isSetMaturity() {
		return maturity != null;
	}

	@Override
	public AbsoluteDate clone() {
		AbsoluteDate copy = (AbsoluteDate) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (value != null) {
			sb.append(", value=").append(value);
		}
		if (maturity != null) {
			sb.append(", maturity=").append(maturity);
		}
		// Each present field was appended with a leading comma and space, so substring(2) drops
		// the first separator: with only value set to X the builder holds ", value=X" and the
		// result is "AbsoluteDate{value=X}"; with neither set it is "AbsoluteDate{}".
		return "AbsoluteDate{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
