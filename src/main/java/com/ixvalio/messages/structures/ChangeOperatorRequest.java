/*
 * A request with no fields of its own, carrying only its codec type; its text form is always
 * "ChangeOperatorRequest{}".
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

/**
 * Changes the operator of orders.
 */
public class ChangeOperatorRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 263;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public ChangeOperatorRequest clone() {
		ChangeOperatorRequest copy = (ChangeOperatorRequest) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The builder is never filled, so the empty branch is always taken.
		return "ChangeOperatorRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
