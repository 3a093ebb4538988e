/*
 * Carries one optional logout request ID; null means it was never set, and toString prints it only
 * when present.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.LogoutRequestID;

/**
 * A user logs out.
 */
public class Logout extends AbstractMessage {

	public static final short CODEC_TYPE = 85;

	private LogoutRequestID logoutRequestID;

	public short getCodecType() {
		return CODEC_TYPE;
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
	public Logout clone() {
		Logout copy = (Logout) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (logoutRequestID != null) {
			sb.append(", logoutRequestID=").append(logoutRequestID);
		}
		// Yields "Logout{}" when no ID is set; otherwise substring(2) drops the leading ", " so
		// the text reads "Logout{logoutRequestID=...}".
		return "Logout{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
