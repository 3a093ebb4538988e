/*
 * Carries a list of ExecutionReport entries under an optional list identifier, plus an optional
 * validation flag, as one message. The scalar fields stay null until set, so each isSet method
 * reports presence and the getters return the raw value or a default. The report list is never
 * null: it starts empty, the setter copies its argument into a new list, and clone gives the copy
 * its own list.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Execution reports to force into the execution provider.
 */
public class ExecutionReportList extends AbstractMessage {

	public static final short CODEC_TYPE = 235;

	private String erListID;
	private Boolean withValidation;
	private List<ExecutionReport> executionReports = new ArrayList<ExecutionReport>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getERListID() {
		return erListID;
	}

	public void setERListID(String value) {
		erListID = value;
	}

	public boolean isSetERListID() {
		return erListID != null;
	}

	public boolean getWithValidation() {
		// An unset flag reads as false, so use isSetWithValidation to tell it apart from an
		// explicit false. The setter takes a primitive, so once the flag is set it cannot go back
		// to unset.
		return withValidation == null ? false : withValidation;
	}

	public void setWithValidation(boolean value) {
		withValidation = value;
	}

	public boolean isSetWithValidation() {
		return withValidation != null;
	}

	/**
	 * Returns the live list, so adding to it changes this message.
	 */
	public List<ExecutionReport> getExecutionReports() {
		return executionReports;
	}

	public void setExecutionReports(List<ExecutionReport> values) {
		// A null argument gives an empty list. Later changes to the caller's list do not reach
		// this message, but the elements themselves are shared.
		executionReports = values == null ? new ArrayList<ExecutionReport>() : new ArrayList<ExecutionReport>(values);
	}

	@Override
	public ExecutionReportList clone() {
		ExecutionReportList copy = (ExecutionReportList) super.clone();
		// Gives the copy its own list, so adding or removing reports on one message leaves the
		// other unchanged.
		copy.executionReports = new ArrayList<>(executionReports);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (erListID != null) {
			sb.append(", erListID=").append(erListID);
		}
		if (withValidation != null) {
			sb.append(", withValidation=").append(withValidation);
		}
		if (!executionReports.isEmpty()) {
			sb.append(", executionReports=").append(executionReports);
		}
		// Each part starts with ", ", and substring(2) strips the first separator. For example,
		// with only erListID "A" set the result is "ExecutionReportList{erListID=A}"; with nothing
		// set it is "ExecutionReportList{}".
		return "ExecutionReportList{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
