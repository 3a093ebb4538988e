/*
 * Notifies a negotiation event with a single client user id, null until set. getCodecType returns
 * 92, and toString prints NegotiationNotification{} when no client is set.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.UserID;

/**
 * A negotiation event notified to a user.
 */
public class NegotiationNotification extends AbstractMessage {

	public static final short CODEC_TYPE = 92;

	private UserID client;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public UserID getClient() {
		return client;
	}

	public void setClient(UserID value) {
		client = value;
	}

	public boolean isSetClient() {
		return client != null;
	}

	@Override
	public NegotiationNotification clone() {
		NegotiationNotification copy = (NegotiationNotification) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (client != null) {
			sb.append(", client=").append(client);
		}
		return "NegotiationNotification{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
