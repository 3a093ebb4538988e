/*
 * Carries no fields of its own; getCodecType returns its constant, clone narrows super.clone to
 * this type and toString is the fixed text PositionRequestBatch{}.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

/**
 * Several position requests sent together.
 */
public class PositionRequestBatch extends AbstractMessage {

	public static final short CODEC_TYPE = 394;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public PositionRequestBatch clone() {
		return (PositionRequestBatch) super.clone();
	}

	@Override
	public String toString() {
		return "PositionRequestBatch{}";
	}
}
