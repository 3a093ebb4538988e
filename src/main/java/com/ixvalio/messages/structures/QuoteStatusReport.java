/*
 * Reports the state of a quote as a SecurityMessage: quote, orig quote and rfq ids, a
 * QuoteExecType and a QuoteStatus, the client, bid and offer prices and quantities, free text and
 * a time stamp. Its fields mirror QuoteMessage's, with exec type, status, text and time stamp
 * added and no acknowledge flag or expiry. Every field starts null; setters store values as given,
 * and toString prints the non-null ones.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.QuoteExecType;
import com.ixvalio.messages.fields.QuoteID;
import com.ixvalio.messages.fields.QuoteStatus;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.UserID;

/**
 * The answer to a quote or a quote cancel.
 */
public class QuoteStatusReport extends AbstractMessage implements SecurityMessage {

	public static final short CODEC_TYPE = 315;

	private SecurityDefinition securityDefinition;
	private QuoteID quoteID;
	private QuoteID origQuoteID;
	private RFQID rfqID;
	/**
	 * quoteExecType and quoteStatus are set separately; nothing in this class keeps them
	 * consistent with each other.
	 */
	private QuoteExecType quoteExecType;
	private QuoteStatus quoteStatus;
	private UserID client;
	private Price bidPrice;
	private Quantity bidQuantity;
	private Price offerPrice;
	private Quantity offerQuantity;
	/**
	 * Plain String, printed as is by toString; while null it is left out.
	 */
	private String text;
	/**
	 * A DateField, as in QuoteBean, rather than the AbsoluteDate used for QuoteMessage's expiry.
	 */
	private DateField timeStamp;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public SecurityDefinition getSecurityDefinition() {
		return securityDefinition;
	}

	public void setSecurityDefinition(SecurityDefinition value) {
		securityDefinition = value;
	}

	/**
	 * The only isSet check here; other fields are compared with null directly.
	 */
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

	public QuoteExecType getQuoteExecType() {
		return quoteExecType;
	}

	public void setQuoteExecType(QuoteExecType value) {
		quoteExecType = value;
	}

	public QuoteStatus getQuoteStatus() {
		return quoteStatus;
	}

	public void setQuoteStatus(QuoteStatus value) {
		quoteStatus = value;
	}

	public UserID getClient() {
		return client;
	}

	public void setClient(UserID value) {
		client = value;
	}

	public Price getBidPrice() {
		return bidPrice;
	}

	public void setBidPrice(Price value) {
		bidPrice = value;
	}

	public Quantity getBidQuantity() {
		return bidQuantity;
	}

	public void setBidQuantity(Quantity value) {
		bidQuantity = value;
	}

	public Price getOfferPrice() {
		return offerPrice;
	}

	public void setOfferPrice(Price value) {
		offerPrice = value;
	}

	public Quantity getOfferQuantity() {
		return offerQuantity;
	}

	public void setOfferQuantity(Quantity value) {
		offerQuantity = value;
	}

	public String getText() {
		return text;
	}

	public void setText(String value) {
		text = value;
	}

	public DateField getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(DateField value) {
		timeStamp = value;
	}

	@Override
	public QuoteStatusReport clone() {
		// Narrowed to QuoteStatusReport; this class copies no field itself.
		return (QuoteStatusReport) super.clone();
	}

	@Override
	public String toString() {
		// Fields are written in declaration order, each followed by ", "; for quoteStatus S and
		// text ok the buffer holds QuoteStatusReport{quoteStatus=S, text=ok, before trimming.
		StringBuilder sb = new StringBuilder("QuoteStatusReport{");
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
		if (quoteExecType != null) {
			sb.append("quoteExecType=").append(quoteExecType).append(", ");
		}
		if (quoteStatus != null) {
			sb.append("quoteStatus=").append(quoteStatus).append(", ");
		}
		if (client != null) {
			sb.append("client=").append(client).append(", ");
		}
		if (bidPrice != null) {
			sb.append("bidPrice=").append(bidPrice).append(", ");
		}
		if (bidQuantity != null) {
			sb.append("bidQuantity=").append(bidQuantity).append(", ");
		}
		if (offerPrice != null) {
			sb.append("offerPrice=").append(offerPrice).append(", ");
		}
		if (offerQuantity != null) {
			sb.append("offerQuantity=").append(offerQuantity).append(", ");
		}
		if (text != null) {
			sb.append("text=").append(text).append(", ");
		}
		if (timeStamp != null) {
			sb.append("timeStamp=").append(timeStamp).append(", ");
		}
		// Cuts that final ", " to give QuoteStatusReport{quoteStatus=S, text=ok}; when no field is
		// set the last character is '{' and the text stays QuoteStatusReport{}.
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
