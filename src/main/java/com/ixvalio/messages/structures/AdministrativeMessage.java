/*
 * Carries an administrative action as two optional strings, an identifier and the action text, and
 * returns its fixed codec type from getCodecType.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

/**
 * An administrative action requested by a user.
 */
public class AdministrativeMessage extends AbstractMessage {

	public static final short CODEC_TYPE = 240;

	private String administrativeMessageID;
	private String action;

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

	@Override
	public AdministrativeMessage clone() {
		// Adds no copying of its own; both fields are immutable strings, so sharing them between
		// copy and original cannot let one change the other.
		AdministrativeMessage copy = (AdministrativeMessage) super.clone();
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
		// Unset fields are left out; with only action set to "stop" the builder holds ",
		// action=stop" and the result is "AdministrativeMessage{action=stop}".
		return "AdministrativeMessage{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
