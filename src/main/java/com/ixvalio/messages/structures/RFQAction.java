/*
 * A message type with no fields of its own: it reports CODEC_TYPE, clones through the superclass
 * and prints as RFQAction{}.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

/**
 * An action on a request for quote.
 */
public class RFQAction extends AbstractMessage {

	public static final short CODEC_TYPE = 318;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public RFQAction clone() {
		return (RFQAction) super.clone();
	}

	@Override
	public String toString() {
		return "RFQAction{}";
	}
}
