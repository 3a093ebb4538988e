/*
 * A message with no fields: it carries only its codec type, and its text form is the same for
 * every instance.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

/**
 * A request to suspend the matching of instruments.
 */
public class SuspendMatchingRequestBatch extends AbstractMessage {

	public static final short CODEC_TYPE = 277;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public SuspendMatchingRequestBatch clone() {
		return (SuspendMatchingRequestBatch) super.clone();
	}

	@Override
	public String toString() {
		return "SuspendMatchingRequestBatch{}";
	}
}
