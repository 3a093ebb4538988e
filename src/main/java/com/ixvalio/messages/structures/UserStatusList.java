/*
 * Holds a list of UserStatus entries with a request ID, query status, optional reason and
 * last-packet flag. The list is never null: it starts empty, setUserStatuses copies its argument
 * or makes a new empty list, and clone gives the copy its own list of the same entries.
 * addUserStatus appends to the current list, which is the same object getUserStatuses returns.
 */
package com.ixvalio.messages.structures;

import java.util.ArrayList;
import java.util.List;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.QueryStatus;

/**
 * A list of user statuses: an answer to a request, or a change of status.
 */
public class UserStatusList extends AbstractMessage {

	public static final short CODEC_TYPE = 271;

	private String uslReqID;
	private QueryStatus status;
	private String reason;
	private Boolean lastPacket;
	private List<UserStatus> userStatuses = new ArrayList<UserStatus>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getUSLReqID() {
		return uslReqID;
	}

	public void setUSLReqID(String value) {
		uslReqID = value;
	}

	public QueryStatus getStatus() {
		return status;
	}

	public void setStatus(QueryStatus value) {
		status = value;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String value) {
		reason = value;
	}

	public boolean getLastPacket() {
		return lastPacket != null && lastPacket;
	}

	public void setLastPacket(boolean value) {
		lastPacket = value;
	}

	public List<UserStatus> getUserStatuses() {
		return userStatuses;
	}

	/**
	 * A copy, so a later change to the caller's list, such as clearing it, does not empty this
	 * message.
	 */
	public void setUserStatuses(List<UserStatus> value) {
		userStatuses = value == null ? new ArrayList<UserStatus>() : new ArrayList<UserStatus>(value);
	}

	/**
	 * Goes into the live list; a null value is stored, and toString would print it as "null".
	 */
	public void addUserStatus(UserStatus value) {
		userStatuses.add(value);
	}

	@Override
	public UserStatusList clone() {
		UserStatusList copy = (UserStatusList) super.clone();
		copy.userStatuses = new ArrayList<UserStatus>(userStatuses);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("UserStatusList{");
		if (uslReqID != null) {
			sb.append("uslReqID=").append(uslReqID).append(", ");
		}
		if (status != null) {
			sb.append("status=").append(status).append(", ");
		}
		if (reason != null) {
			sb.append("reason=").append(reason).append(", ");
		}
		if (lastPacket != null) {
			sb.append("lastPacket=").append(lastPacket).append(", ");
		}
		if (!userStatuses.isEmpty()) {
			sb.append("userStatuses=").append(userStatuses).append(", ");
		}
		// An empty list adds no entry; if nothing else is set the result is "UserStatusList{}".
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
