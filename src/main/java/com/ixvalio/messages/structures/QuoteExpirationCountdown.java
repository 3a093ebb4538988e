/*
 * Pairs a quote id and its request-for-quote id with a TimeOut and a SecurityDefinition, and is
 * declared as a SecurityMessage. Only the security definition has an isSet check; toString prints
 * just the non-null fields in declaration order.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.QuoteID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.TimeOut;

/**
 * Tells the quoter how long its quote stays valid.
 */
public class QuoteExpirationCountdown extends AbstractMessage implements SecurityMessage {

	public static final short CODEC_TYPE = 1203;

	private SecurityDefinition securityDefinition;
	private QuoteID quoteID;
	private RFQID rfqID;
	/**
	 * Left null until set; no default is filled in here, and toString leaves it out while it is
	 * null.
	 */
	private TimeOut timeOut;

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

	public RFQID getRFQID() {
		return rfqID;
	}

	public void setRFQID(RFQID value) {
		rfqID = value;
	}

	public TimeOut getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(TimeOut value) {
		timeOut = value;
	}

	@Override
	public QuoteExpirationCountdown clone() {
		// Narrows super.clone() to this type; no field is copied in this class.
		return (QuoteExpirationCountdown) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("QuoteExpirationCountdown{");
		if (securityDefinition != null) {
			sb.append("securityDefinition=").append(securityDefinition).append(", ");
		}
		if (quoteID != null) {
			sb.append("quoteID=").append(quoteID).append(", ");
		}
		if (rfqID != null) {
			sb.append("rfqID=").append(rfqID).append(", ");
		}
		if (timeOut != null) {
			sb.append("timeOut=").append(timeOut).append(", ");
		}
		// Drops the trailing ", "; if every field is null nothing was appended, the last character
		// is '{', and the result is QuoteExpirationCountdown{}.
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
