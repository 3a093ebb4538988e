/*
 * Message with no fields of its own: getCodecType returns 338, clone returns a NewStrategy through
 * the parent's clone, and toString always yields NewStrategy{}.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

/**
 * Creates a strategy.
 */
public class NewStrategy extends AbstractMessage {

	public static final short CODEC_TYPE = 338;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public NewStrategy clone() {
		NewStrategy copy = (NewStrategy) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		return "NewStrategy{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
