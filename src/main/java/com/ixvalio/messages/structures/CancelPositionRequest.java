/*
 * A cancellation message with no fields, whose only content is its codec type; its text form is
 * always "CancelPositionRequest{}".
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

/**
 * Cancels a position subscription.
 */
public class CancelPositionRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 373;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public CancelPositionRequest clone() {
		CancelPositionRequest copy = (CancelPositionRequest) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The builder stays empty, so the conditional always takes the empty branch.
		return "CancelPositionRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
