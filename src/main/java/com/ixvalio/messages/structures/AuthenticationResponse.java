/*
 * Holds the outcome of a logon check as an optional login flag, error code and reason; the flag
 * and code are boxed so that unset can be told apart from false or 0.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;

/**
 * The answer of the authentication provider to a logon.
 */
public class AuthenticationResponse extends AbstractStructure {

	public static final short CODEC_TYPE = 1002;

	private Boolean canLogin;
	private Integer errorCode;
	private String reason;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	/**
	 * Returns false when the flag was never set, so callers who must know whether it was given
	 * should check isSetCanLogin first.
	 */
	public boolean getCanLogin() {
		return canLogin == null ? false : canLogin;
	}

	public void setCanLogin(boolean value) {
		canLogin = value;
	}

	public boolean isSetCanLogin() {
		return canLogin != null;
	}

	/**
	 * Same rule as getCanLogin: an unset code reads as 0, matching an explicit setErrorCode(0)
	 * unless isSetErrorCode is checked.
	 */
	public int getErrorCode() {
		return errorCode == null ? 0 : errorCode;
	}

	public void setErrorCode(int value) {
		errorCode = value;
	}

	public boolean isSetErrorCode() {
		return errorCode != null;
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
	public AuthenticationResponse clone() {
		AuthenticationResponse copy = (AuthenticationResponse) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (canLogin != null) {
			sb.append(", canLogin=").append(canLogin);
		}
		if (errorCode != null) {
			sb.append(", errorCode=").append(errorCode);
		}
		if (reason != null) {
			sb.append(", reason=").append(reason);
		}
		return "AuthenticationResponse{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
