/*
 * Holds the reply to a logout: the user ID, the logout status and the logout request ID. Each
 * field is null until set, and the isSet methods test exactly that. toString lists only the
 * non-null fields, in declaration order.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.LogoutRequestID;
import com.ixvalio.messages.fields.LogoutStatus;
import com.ixvalio.messages.fields.UserID;

/**
 * The answer to a logout.
 */
public class LogoutResponse extends AbstractMessage {

	public static final short CODEC_TYPE = 86;

	private UserID userID;
	private LogoutStatus logoutStatus;
	/**
	 * Same type as the ID carried by Logout, so a reply can hold the value the request carried.
	 */
	private LogoutRequestID logoutRequestID;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public UserID getUserID() {
		return userID;
	}

	public void setUserID(UserID value) {
		userID = value;
	}

	public boolean isSetUserID() {
		return userID != null;
	}

	public LogoutStatus getLogoutStatus() {
		return logoutStatus;
	}

	public void setLogoutStatus(LogoutStatus value) {
		logoutStatus = value;
	}

	public boolean isSetLogoutStatus() {
		return logoutStatus != null;
	}

	public LogoutRequestID getLogoutRequestID() {
		return logoutRequestID;
	}

	public void setLogoutRequestID(LogoutRequestID value) {
		logoutRequestID = value;
	}

	public boolean isSetLogoutRequestID() {
		return logoutRequestID != null;
	}

	@Override
	public LogoutResponse clone() {
		// Returns the parent's copy cast to this type; no field is copied separately here.
		LogoutResponse copy = (LogoutResponse) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (userID != null) {
			sb.append(", userID=").append(userID);
		}
		if (logoutStatus != null) {
			sb.append(", logoutStatus=").append(logoutStatus);
		}
		if (logoutRequestID != null) {
			sb.append(", logoutRequestID=").append(logoutRequestID);
		}
		// With only userID and logoutRequestID set, the result is "LogoutResponse{userID=...,
		// logoutRequestID=...}"; substring(2) strips the first ", ".
		return "LogoutResponse{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
