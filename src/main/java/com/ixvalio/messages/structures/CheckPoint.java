/*
 * Route step structure with no fields of its own: it reports codec type 1008, clone adds nothing
 * to the superclass copy, and toString always gives "CheckPoint{}" because its builder stays
 * empty.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;

/**
 * A step of a message route.
 */
public class CheckPoint extends AbstractStructure {

	public static final short CODEC_TYPE = 1008;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public CheckPoint clone() {
		CheckPoint copy = (CheckPoint) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		return "CheckPoint{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
