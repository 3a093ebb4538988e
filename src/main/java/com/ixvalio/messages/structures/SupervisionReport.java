/*
 * Carries a supervision request identifier, the same kind of string field as in the supervision
 * request and cancel messages, together with a status. Both are plain nullable references.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.SupervisionStatus;

/**
 * The answer to a supervision request.
 */
public class SupervisionReport extends AbstractMessage {

	public static final short CODEC_TYPE = 1212;

	private String svReqID;
	private SupervisionStatus supervisionStatus;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getSVReqID() {
		return svReqID;
	}

	public void setSVReqID(String value) {
		svReqID = value;
	}

	public SupervisionStatus getSupervisionStatus() {
		return supervisionStatus;
	}

	public void setSupervisionStatus(SupervisionStatus value) {
		supervisionStatus = value;
	}

	@Override
	public SupervisionReport clone() {
		return (SupervisionReport) super.clone();
	}

	@Override
	public String toString() {
		// With only supervisionStatus set, the text is SupervisionReport{supervisionStatus=...}.
		// With neither field set it stays SupervisionReport{}, because the last character is then
		// '{' and the trim is skipped.
		StringBuilder sb = new StringBuilder("SupervisionReport{");
		if (svReqID != null) {
			sb.append("svReqID=").append(svReqID).append(", ");
		}
		if (supervisionStatus != null) {
			sb.append("supervisionStatus=").append(supervisionStatus).append(", ");
		}
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
