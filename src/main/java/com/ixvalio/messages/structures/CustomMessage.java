/*
 * Message type that declares no fields: getCodecType returns 96, clone adds nothing to the
 * superclass clone, and toString always prints "CustomMessage{}" because its builder stays empty.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

/**
 * A message carrying only custom fields.
 */
public class CustomMessage extends AbstractMessage {

	public static final short CODEC_TYPE = 96;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public CustomMessage clone() {
		CustomMessage copy = (CustomMessage) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		return "CustomMessage{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
