/*
 * Message holding a string request ID and an orchestrator type given as an AbstractCharEnumField;
 * both are optional, each has an isSet check, and toString lists only the ones that are set.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.AbstractCharEnumField;

/**
 * Asks for orchestration rules.
 */
public class OrchestratorRuleListRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 236;

	private String orlReqID;
	private AbstractCharEnumField orchestratorType;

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

	public AbstractCharEnumField getOrchestratorType() {
		return orchestratorType;
	}

	/**
	 * Accepts any AbstractCharEnumField subtype, since the field is typed by the abstract class;
	 * null clears it.
	 */
	public void setOrchestratorType(AbstractCharEnumField value) {
		orchestratorType = value;
	}

	public boolean isSetOrchestratorType() {
		return orchestratorType != null;
	}

	@Override
	public OrchestratorRuleListRequest clone() {
		OrchestratorRuleListRequest copy = (OrchestratorRuleListRequest) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Fields are written in a fixed order, request ID before orchestrator type, each with a
		// leading comma that substring(2) strips from the first.
		if (orlReqID != null) {
			sb.append(", orlReqID=").append(orlReqID);
		}
		if (orchestratorType != null) {
			sb.append(", orchestratorType=").append(orchestratorType);
		}
		return "OrchestratorRuleListRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
