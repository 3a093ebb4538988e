/*
 * Adds no fields of its own: it takes its data from AbstractQuoterRequest and supplies only codec
 * number 79, a clone typed to this class, and a toString built from the inherited appendFields.
 */
package com.ixvalio.messages.structures;

/**
 * A quoter mines a request for quote.
 */
public class MineQuoteRequest extends AbstractQuoterRequest implements QuoterMessage {

	public static final short CODEC_TYPE = 79;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public MineQuoteRequest clone() {
		MineQuoteRequest copy = (MineQuoteRequest) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		appendFields(sb);
		return "MineQuoteRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
