/*
 * Names a supervisor, a request identifier and the list of users to supervise. The list is never
 * null: it starts empty, the setter replaces null with an empty list, and clone gives the copy its
 * own list. toString depends on this when it calls isEmpty.
 */
package com.ixvalio.messages.structures;

import java.util.ArrayList;
import java.util.List;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.UserID;

/**
 * A supervisor asks to follow the activity of other users.
 */
public class SupervisionRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 54;

	private String svReqID;
	private UserID supervisorID;
	private List<UserID> supervisedIDs = new ArrayList<UserID>();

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

	/**
	 * Returns the live list, so callers can add to it or remove from it directly; unlike the
	 * setter, no copy is made.
	 */
	public List<UserID> getSupervisedIDs() {
		return supervisedIDs;
	}

	public void setSupervisedIDs(List<UserID> value) {
		// Stores a copy, so later changes to the caller's list do not reach this message; passing
		// null clears the IDs.
		supervisedIDs = value == null ? new ArrayList<UserID>() : new ArrayList<UserID>(value);
	}

	@Override
	public SupervisionRequest clone() {
		SupervisionRequest copy = (SupervisionRequest) super.clone();
		// Gives the copy its own list, so adding or removing IDs on one message leaves the other
		// unchanged; the UserID elements themselves are shared.
		copy.supervisedIDs = new ArrayList<UserID>(supervisedIDs);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("SupervisionRequest{");
		if (svReqID != null) {
			sb.append("svReqID=").append(svReqID).append(", ");
		}
		if (supervisorID != null) {
			sb.append("supervisorID=").append(supervisorID).append(", ");
		}
		if (!supervisedIDs.isEmpty()) {
			sb.append("supervisedIDs=").append(supervisedIDs).append(", ");
		}
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
