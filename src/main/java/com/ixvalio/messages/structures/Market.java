/*
 * Has no fields of its own, so toString always yields "Market{}"; beyond that, it supplies only
 * its type number and the parent's clone.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;

/**
 * A market of a market view.
 */
public class Market extends AbstractStructure {

	public static final short CODEC_TYPE = 1015;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public Market clone() {
		Market copy = (Market) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		return "Market{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
