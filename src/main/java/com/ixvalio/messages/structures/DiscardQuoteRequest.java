/*
 * Adds a reason and a boxed flag to the fields inherited from AbstractQuoterRequest, reports codec
 * type 80, and prints its own set fields after whatever the superclass appends.
 */
package com.ixvalio.messages.structures;

/**
 * A quoter discards a request for quote.
 */
public class DiscardQuoteRequest extends AbstractQuoterRequest implements QuoterMessage {

	public static final short CODEC_TYPE = 80;

	private String reason;
	private Boolean triggerRFQDestroy;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String value) {
		reason = value;
	}

	public boolean isSetReason() {
		return reason != null;
	}

	public boolean getTriggerRFQDestroy() {
		// Unset reads as false; isSetTriggerRFQDestroy tells that apart from an explicit false.
		return triggerRFQDestroy == null ? false : triggerRFQDestroy;
	}

	public void setTriggerRFQDestroy(boolean value) {
		triggerRFQDestroy = value;
	}

	public boolean isSetTriggerRFQDestroy() {
		return triggerRFQDestroy != null;
	}

	@Override
	public DiscardQuoteRequest clone() {
		DiscardQuoteRequest copy = (DiscardQuoteRequest) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Inherited fields come first; since substring(2) below strips two characters from the
		// start, appendFields must use the same leading ", " form.
		appendFields(sb);
		if (reason != null) {
			sb.append(", reason=").append(reason);
		}
		if (triggerRFQDestroy != null) {
			sb.append(", triggerRFQDestroy=").append(triggerRFQDestroy);
		}
		return "DiscardQuoteRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
