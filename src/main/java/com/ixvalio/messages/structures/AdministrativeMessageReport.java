/*
 * Holds an identifier and action string like AdministrativeMessage, plus a Status and a free-text
 * reason; all four are optional and each isSet method only compares with null.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.Status;

/**
 * The answer to an administrative message.
 */
public class AdministrativeMessageReport extends AbstractMessage {

	public static final short CODEC_TYPE = 1001;

	private String administrativeMessageID;
	private String action;
	/**
	 * Null means no status was set; getStatus returns that null as is, so isSetStatus is the way
	 * to tell an answer without a status.
	 */
	private Status status;
	private String reason;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getAdministrativeMessageID() {
		return administrativeMessageID;
	}

	public void setAdministrativeMessageID(String value) {
		administrativeMessageID = value;
	}

	public boolean isSetAdministrativeMessageID() {
		return administrativeMessageID != null;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String value) {
		action = value;
	}

	public boolean isSetAction() {
		return action != null;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status value) {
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
	public AdministrativeMessageReport clone() {
		AdministrativeMessageReport copy = (AdministrativeMessageReport) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (administrativeMessageID != null) {
			sb.append(", administrativeMessageID=").append(administrativeMessageID);
		}
		if (action != null) {
			sb.append(", action=").append(action);
		}
		if (status != null) {
			sb.append(", status=").append(status);
		}
		if (reason != null) {
			sb.append(", reason=").append(reason);
		}
		// Fields appear in declaration order and only when non-null; substring(2) removes the
		// separator before the first one, so a report with only status S and reason R prints as
		// "AdministrativeMessageReport{status=S, reason=R}".
		return "AdministrativeMessageReport{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
