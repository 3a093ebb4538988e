/*
 * Holds the fields of a logon request, where a null field means the value was never set. Each
 * field has a getter, a setter and an isSet check, and toString prints only the fields that are
 * set.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.Login;
import com.ixvalio.messages.fields.PeerID;

/**
 * A user logs on.
 */
public class Logon extends AbstractMessage {

	/**
	 * Type number returned by getCodecType; each message and structure class in these files uses a
	 * different number.
	 */
	public static final short CODEC_TYPE = 83;

	private Login login;
	private String logonRequestID;
	private PeerID peerID;
	/**
	 * Kept as a Boolean so that null can mean unset; the getter still reports false in that case,
	 * and isSetGenerateAliveOrders tells the two apart.
	 */
	private Boolean generateAliveOrders;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public Login getLogin() {
		return login;
	}

	public void setLogin(Login value) {
		login = value;
	}

	public boolean isSetLogin() {
		return login != null;
	}

	public String getLogonRequestID() {
		return logonRequestID;
	}

	public void setLogonRequestID(String value) {
		logonRequestID = value;
	}

	public boolean isSetLogonRequestID() {
		return logonRequestID != null;
	}

	public PeerID getPeerID() {
		return peerID;
	}

	public void setPeerID(PeerID value) {
		peerID = value;
	}

	public boolean isSetPeerID() {
		return peerID != null;
	}

	public boolean getGenerateAliveOrders() {
		return generateAliveOrders == null ? false : generateAliveOrders;
	}

	public void setGenerateAliveOrders(boolean value) {
		generateAliveOrders = value;
	}

	public boolean isSetGenerateAliveOrders() {
		return generateAliveOrders != null;
	}

	/**
	 * Returns the parent's copy cast to this type; no field is copied separately here.
	 */
	@Override
	public Logon clone() {
		Logon copy = (Logon) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (login != null) {
			sb.append(", login=").append(login);
		}
		if (logonRequestID != null) {
			sb.append(", logonRequestID=").append(logonRequestID);
		}
		if (peerID != null) {
			sb.append(", peerID=").append(peerID);
		}
		if (generateAliveOrders != null) {
			sb.append(", generateAliveOrders=").append(generateAliveOrders);
		}
		// Each part begins with ", ", so substring(2) drops the leading separator: with only
		// logonRequestID set to r1 the result is "Logon{logonRequestID=r1}", and with nothing set
		// it is "Logon{}".
		return "Logon{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
