/*
 * Replies to an execution report list under the same kind of list identifier, adding an
 * ExecutionReportListStatus, an optional reason text and the resulting Trade entries. The scalar
 * fields are null until set, and each one has an isSet check. The trade list is never null,
 * because it starts empty, the setter copies its argument or substitutes an empty list for null,
 * and clone replaces it with a new list.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ExecutionReportListStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to an execution report list.
 */
public class ExecutionReportListReport extends AbstractMessage {

	public static final short CODEC_TYPE = 1012;

	private String erListID;
	private ExecutionReportListStatus status;
	private String reason;
	private List<Trade> trades = new ArrayList<Trade>();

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

	public ExecutionReportListStatus getStatus() {
		return status;
	}

	public void setStatus(ExecutionReportListStatus value) {
		status = value;
	}

	public boolean isSetStatus() {
		return status != null;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String value) {
		reason = value;
	}

	public boolean isSetReason() {
		return reason != null;
	}

	public List<Trade> getTrades() {
		// Returns the live list; callers that add trades here change this report directly.
		return trades;
	}

	public void setTrades(List<Trade> values) {
		// Copies, so the caller's list stays separate from this report. Passing null clears the
		// trades.
		trades = values == null ? new ArrayList<Trade>() : new ArrayList<Trade>(values);
	}

	@Override
	public ExecutionReportListReport clone() {
		ExecutionReportListReport copy = (ExecutionReportListReport) super.clone();
		// Separates the copy's trade list from this one; the Trade objects themselves are shared.
		copy.trades = new ArrayList<>(trades);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (erListID != null) {
			sb.append(", erListID=").append(erListID);
		}
		if (status != null) {
			sb.append(", status=").append(status);
		}
		if (reason != null) {
			sb.append(", reason=").append(reason);
		}
		if (!trades.isEmpty()) {
			sb.append(", trades=").append(trades);
		}
		// Drops the leading ", " of the first part. For example, a status S with no trades gives
		// "ExecutionReportListReport{status=S}", because an empty list is omitted.
		return "ExecutionReportListReport{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
