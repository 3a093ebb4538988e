/*
 * Holds a relative period as four separate integer parts, days, months, years and milliseconds,
 * each a nullable Integer. An unset part reads as 0 from its getter, so a fresh Maturity reports a
 * zero period while all four isSet methods return false. The parts are stored independently and
 * never normalized: 30 days stays 30 days and is not turned into a month. toString prints only the
 * parts that were set.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;

/**
 * A period relative to now, in days, months, years and milliseconds.
 */
public class Maturity extends AbstractStructure {

	public static final short CODEC_TYPE = 1022;

	/**
	 * Null means unset; the setters take int, so negative values and any magnitude are stored as
	 * given.
	 */
	private Integer adjustmentDays;
	private Integer adjustmentMonths;
	private Integer adjustmentYears;
	private Integer adjustmentMilliSeconds;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public int getAdjustmentDays() {
		// Example: after only setAdjustmentMonths(3), this returns 0 while getAdjustmentMonths
		// returns 3.
		return adjustmentDays == null ? 0 : adjustmentDays;
	}

	public void setAdjustmentDays(int value) {
		adjustmentDays = value;
	}

	public boolean isSetAdjustmentDays() {
		return adjustmentDays != null;
	}

	public int getAdjustmentMonths() {
		return adjustmentMonths == null ? 0 : adjustmentMonths;
	}

	public void setAdjustmentMonths(int value) {
		adjustmentMonths = value;
	}

	public boolean isSetAdjustmentMonths() {
		return adjustmentMonths != null;
	}

	public int getAdjustmentYears() {
		return adjustmentYears == null ? 0 : adjustmentYears;
	}

	public void setAdjustmentYears(int value) {
		adjustmentYears = value;
	}

	public boolean isSetAdjustmentYears() {
		return adjustmentYears != null;
	}

	public int getAdjustmentMilliSeconds() {
		return adjustmentMilliSeconds == null ? 0 : adjustmentMilliSeconds;
	}

	public void setAdjustmentMilliSeconds(int value) {
		adjustmentMilliSeconds = value;
	}

	public boolean isSetAdjustmentMilliSeconds() {
		return adjustmentMilliSeconds != null;
	}

	@Override
	public Maturity clone() {
		Maturity copy = (Maturity) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (adjustmentDays != null) {
			sb.append(", adjustmentDays=").append(adjustmentDays);
		}
		if (adjustmentMonths != null) {
			sb.append(", adjustmentMonths=").append(adjustmentMonths);
		}
		if (adjustmentYears != null) {
			sb.append(", adjustmentYears=").append(adjustmentYears);
		}
		if (adjustmentMilliSeconds != null) {
			sb.append(", adjustmentMilliSeconds=").append(adjustmentMilliSeconds);
		}
		// With days 2 and years 1 set, the result is Maturity{adjustmentDays=2,
		// adjustmentYears=1}; parts follow declaration order, whatever order the setters ran in.
		return "Maturity{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
