/*
 * A cancellation message with no fields of its own, identified only by its codec type; it always
 * prints as "CancelStrategy{}".
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

/**
 * Cancels a strategy.
 */
public class CancelStrategy extends AbstractMessage {

	public static final short CODEC_TYPE = 339;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public CancelStrategy clone() {
		CancelStrategy copy = (CancelStrategy) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		return "CancelStrategy{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
