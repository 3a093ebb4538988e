/*
 * Message carrying a request ID, a query status, a reason text and a list of
 * OrchestrationInformation entries, each shown by toString only when present. The list is kept
 * non-null by this class's own code: it starts empty, the setter swaps null for a new empty list,
 * and clone gives the copy its own list.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.QueryStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Orchestration rules.
 */
public class OrchestratorRuleList extends AbstractMessage {

	public static final short CODEC_TYPE = 1021;

	private String orlReqID;
	private QueryStatus status;
	private String reason;
	private List<OrchestrationInformation> orchestrationInformations = new ArrayList<OrchestrationInformation>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getORLReqID() {
		return orlReqID;
	}

	public void setORLReqID(String value) {
		orlReqID = value;
	}

	public boolean isSetORLReqID() {
		return orlReqID != null;
	}

	public QueryStatus getStatus() {
		return status;
	}

	public void setStatus(QueryStatus value) {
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

	/**
	 * Returns the live list, so adding to it changes this message directly without going through
	 * the setter.
	 */
	public List<OrchestrationInformation> getOrchestrationInformations() {
		return orchestrationInformations;
	}

	/**
	 * Copies the given list, so later changes to the caller's list do not reach this message; null
	 * becomes an empty list.
	 */
	public void setOrchestrationInformations(List<OrchestrationInformation> values) {
		orchestrationInformations = values == null ? new ArrayList<OrchestrationInformation>() : new ArrayList<OrchestrationInformation>(values);
	}

	@Override
	public OrchestratorRuleList clone() {
		OrchestratorRuleList copy = (OrchestratorRuleList) super.clone();
		// A fresh list keeps the copy's membership independent of this one's; the
		// OrchestrationInformation elements themselves are shared.
		copy.orchestrationInformations = new ArrayList<>(orchestrationInformations);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (orlReqID != null) {
			sb.append(", orlReqID=").append(orlReqID);
		}
		if (status != null) {
			sb.append(", status=").append(status);
		}
		if (reason != null) {
			sb.append(", reason=").append(reason);
		}
		// An empty list is left out, so a message with nothing set prints as
		// OrchestratorRuleList{}.
		if (!orchestrationInformations.isEmpty()) {
			sb.append(", orchestrationInformations=").append(orchestrationInformations);
		}
		return "OrchestratorRuleList{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
