/*
 * Names the supervision to end by its request identifier and the supervising user. Both are plain
 * nullable references stored as given by their setters.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.UserID;

/**
 * Ends a supervision.
 */
public class SupervisionCancelRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 55;

	private String svReqID;
	private UserID supervisorID;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getSVReqID() {
		return svReqID;
	}

	public void setSVReqID(String value) {
		svReqID = value;
	}

	public UserID getSupervisorID() {
		return supervisorID;
	}

	public void setSupervisorID(UserID value) {
		supervisorID = value;
	}

	@Override
	public SupervisionCancelRequest clone() {
		return (SupervisionCancelRequest) super.clone();
	}

	@Override
	public String toString() {
		// Absent fields are skipped and the trailing comma and space are removed, so a request
		// with only svReqID R prints SupervisionCancelRequest{svReqID=R}, and one with neither
		// field prints SupervisionCancelRequest{}.
		StringBuilder sb = new StringBuilder("SupervisionCancelRequest{");
		if (svReqID != null) {
			sb.append("svReqID=").append(svReqID).append(", ");
		}
		if (supervisorID != null) {
			sb.append("supervisorID=").append(supervisorID).append(", ");
		}
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
