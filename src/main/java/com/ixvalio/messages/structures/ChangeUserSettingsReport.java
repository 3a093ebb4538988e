/*
 * Answers a user settings change with a cusReqID, a ChangeUserSettingsStatus and a free-text
 * reason, each optional and null when unset.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ChangeUserSettingsStatus;

/**
 * The answer to a user settings change.
 */
public class ChangeUserSettingsReport extends AbstractMessage {

	public static final short CODEC_TYPE = 1004;

	/**
	 * Same name and type as the identifier in ChangeUserSettingsRequest.
	 */
	private String cusReqID;
	private ChangeUserSettingsStatus status;
	private String reason;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getCUSReqID() {
		return cusReqID;
	}

	public void setCUSReqID(String value) {
		cusReqID = value;
	}

	public boolean isSetCUSReqID() {
		return cusReqID != null;
	}

	public ChangeUserSettingsStatus getStatus() {
		return status;
	}

	public void setStatus(ChangeUserSettingsStatus value) {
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

	@Override
	public ChangeUserSettingsReport clone() {
		// Only narrows the return type; any copying is done by the parent clone.
		ChangeUserSettingsReport copy = (ChangeUserSettingsReport) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (cusReqID != null) {
			sb.append(", cusReqID=").append(cusReqID);
		}
		if (status != null) {
			sb.append(", status=").append(status);
		}
		if (reason != null) {
			sb.append(", reason=").append(reason);
		}
		// Only non-null fields print, in declaration order; a report with status S and reason R
		// but no identifier gives "ChangeUserSettingsReport{status=S, reason=R}".
		return "ChangeUserSettingsReport{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
