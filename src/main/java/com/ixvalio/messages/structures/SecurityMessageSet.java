/*
 * A message with no fields of its own: it reports type 41, clones by casting the superclass copy
 * and prints the fixed text "SecurityMessageSet{}".
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

/**
 * A set of messages on instruments.
 */
public class SecurityMessageSet extends AbstractMessage {

	public static final short CODEC_TYPE = 41;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public SecurityMessageSet clone() {
		return (SecurityMessageSet) super.clone();
	}

	@Override
	public String toString() {
		return "SecurityMessageSet{}";
	}
}
