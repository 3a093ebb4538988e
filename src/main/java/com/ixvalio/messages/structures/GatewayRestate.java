/*
 * Message asking a gateway to restate, with a single forced flag that defaults to false.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

/**
 * Asks a gateway to restate its state.
 */
public class GatewayRestate extends AbstractMessage {

	public static final short CODEC_TYPE = 88;

	private boolean forced;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public boolean isForced() {
		return forced;
	}

	public void setForced(boolean value) {
		forced = value;
	}

	@Override
	public GatewayRestate clone() {
		GatewayRestate copy = (GatewayRestate) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(", forced=").append(forced);
		// The flag is a primitive and is always appended, so the result is never empty; a new
		// message prints "GatewayRestate{forced=false}".
		return "GatewayRestate{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
