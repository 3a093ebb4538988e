/*
 * Fieldless message: it reports its codec type, clones to its own type through super.clone and
 * always prints as PositionRequest{}.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

/**
 * A request to open or update a position.
 */
public class PositionRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 372;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public PositionRequest clone() {
		return (PositionRequest) super.clone();
	}

	@Override
	public String toString() {
		return "PositionRequest{}";
	}
}
