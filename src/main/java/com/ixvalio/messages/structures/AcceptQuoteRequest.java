/*
 * A quoter's acceptance message that adds no fields of its own; its text form lists only the
 * inherited fields, through appendFields, under the name AcceptQuoteRequest.
 */
package com.ixvalio.messages.structures;

/**
 * A quoter accepts a request for quote.
 */
public class AcceptQuoteRequest extends AbstractQuoterRequest implements QuoterMessage {

	public static final short CODEC_TYPE = 78;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public AcceptQuoteRequest clone() {
		AcceptQuoteRequest copy = (AcceptQuoteRequest) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		appendFields(sb);
		return "AcceptQuoteRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
