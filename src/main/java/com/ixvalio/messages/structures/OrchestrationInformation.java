/*
 * Structure with one optional flag, reportChildOrdersLifecycle, kept boxed so unset and false stay
 * distinct for isSet and toString.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;

/**
 * How an orchestrated order or request for quote is handled.
 */
public class OrchestrationInformation extends AbstractStructure {

	public static final short CODEC_TYPE = 1020;

	private Boolean reportChildOrdersLifecycle;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	/**
	 * Falls back to false while unset; callers that must know whether a value was given ask
	 * isSetReportChildOrdersLifecycle.
	 */
	public boolean getReportChildOrdersLifecycle() {
		return reportChildOrdersLifecycle == null ? false : reportChildOrdersLifecycle;
	}

	/**
	 * The primitive is boxed on store, so after any call the flag counts as set, false included,
	 * and this setter cannot make it unset again.
	 */
	public void setReportChildOrdersLifecycle(boolean value) {
		reportChildOrdersLifecycle = value;
	}

	public boolean isSetReportChildOrdersLifecycle() {
		return reportChildOrdersLifecycle != null;
	}

	@Override
	public OrchestrationInformation clone() {
		OrchestrationInformation copy = (OrchestrationInformation) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (reportChildOrdersLifecycle != null) {
			sb.append(", reportChildOrdersLifecycle=").append(reportChildOrdersLifecycle);
		}
		return "OrchestrationInformation{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
