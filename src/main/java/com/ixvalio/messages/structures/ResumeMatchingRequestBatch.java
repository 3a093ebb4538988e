/*
 * A message with no fields of its own: it reports type 281 through getCodecType, clones by casting
 * the superclass copy, and prints the fixed text "ResumeMatchingRequestBatch{}".
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

/**
 * A request to resume the matching of instruments.
 */
public class ResumeMatchingRequestBatch extends AbstractMessage {

	public static final short CODEC_TYPE = 281;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public ResumeMatchingRequestBatch clone() {
		return (ResumeMatchingRequestBatch) super.clone();
	}

	@Override
	public String toString() {
		return "ResumeMatchingRequestBatch{}";
	}
}
