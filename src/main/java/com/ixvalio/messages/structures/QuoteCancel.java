/*
 * Names a quote to cancel by its quote id, an orig quote id and the request-for-quote id, together
 * with a SecurityDefinition, and is declared as a SecurityMessage. Only the security definition
 * has an isSet check; the other fields are read and written as given, and toString lists the
 * non-null ones in declaration order.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.QuoteID;
import com.ixvalio.messages.fields.RFQID;

/**
 * A quoter cancels one of its quotes on a request for quote.
 */
public class QuoteCancel extends AbstractMessage implements SecurityMessage {

	public static final short CODEC_TYPE = 314;

	private SecurityDefinition securityDefinition;
	private QuoteID quoteID;
	private QuoteID origQuoteID;
	private RFQID rfqID;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public SecurityDefinition getSecurityDefinition() {
		return securityDefinition;
	}

	public void setSecurityDefinition(SecurityDefinition value) {
		securityDefinition = value;
	}

	public boolean isSetSecurityDefinition() {
		return securityDefinition != null;
	}

	public QuoteID getQuoteID() {
		return quoteID;
	}

	public void setQuoteID(QuoteID value) {
		quoteID = value;
	}

	public QuoteID getOrigQuoteID() {
		return origQuoteID;
	}

	public void setOrigQuoteID(QuoteID value) {
		origQuoteID = value;
	}

	public RFQID getRFQID() {
		return rfqID;
	}

	public void setRFQID(RFQID value) {
		rfqID = value;
	}

	@Override
	public QuoteCancel clone() {
		// Narrowed to QuoteCancel; this class copies none of its fields itself.
		return (QuoteCancel) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("QuoteCancel{");
		if (securityDefinition != null) {
			sb.append("securityDefinition=").append(securityDefinition).append(", ");
		}
		if (quoteID != null) {
			sb.append("quoteID=").append(quoteID).append(", ");
		}
		if (origQuoteID != null) {
			sb.append("origQuoteID=").append(origQuoteID).append(", ");
		}
		if (rfqID != null) {
			sb.append("rfqID=").append(rfqID).append(", ");
		}
		// Trims the ", " after the last printed field; with only an rfqID that prints as F1, the
		// result is QuoteCancel{rfqID=F1}.
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
