/*
 * Structure with no fields of its own: getCodecType returns 1018, clone returns an Operation
 * through the parent's clone, and toString always yields Operation{}.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;

/**
 * An operation of a strategy.
 */
public class Operation extends AbstractStructure {

	public static final short CODEC_TYPE = 1018;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public Operation clone() {
		Operation copy = (Operation) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		return "Operation{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
