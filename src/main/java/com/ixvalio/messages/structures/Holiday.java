/*
 * Structure with no fields of its own beyond the codec type, so toString always gives "Holiday{}".
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;

/**
 * A holiday.
 */
public class Holiday extends AbstractStructure {

	public static final short CODEC_TYPE = 1013;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public Holiday clone() {
		Holiday copy = (Holiday) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		return "Holiday{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
