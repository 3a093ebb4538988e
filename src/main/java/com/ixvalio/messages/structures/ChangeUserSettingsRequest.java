/*
 * Carries only a cusReqID string for a user settings change; the class holds no field for the
 * settings themselves.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

/**
 * Changes the settings of a user.
 */
public class ChangeUserSettingsRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 111;

	private String cusReqID;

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

	@Override
	public ChangeUserSettingsRequest clone() {
		// The only field is an immutable string, so sharing it between copy and original cannot
		// let one change the other.
		ChangeUserSettingsRequest copy = (ChangeUserSettingsRequest) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (cusReqID != null) {
			sb.append(", cusReqID=").append(cusReqID);
		}
		// With the identifier set to C the result is "ChangeUserSettingsRequest{cusReqID=C}";
		// without it, "ChangeUserSettingsRequest{}".
		return "ChangeUserSettingsRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
