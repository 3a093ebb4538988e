/*
 * A structure with no fields, identified only by the codec type from getCodecType; its text form
 * is always "Channel{}".
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;

/**
 * A channel of a market view.
 */
public class Channel extends AbstractStructure {

	public static final short CODEC_TYPE = 1005;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public Channel clone() {
		Channel copy = (Channel) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		return "Channel{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
