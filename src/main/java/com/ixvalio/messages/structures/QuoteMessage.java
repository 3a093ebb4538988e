/*
 * Carries a full quote as a SecurityMessage: quote, orig quote and request-for-quote ids, client,
 * bid and offer prices and quantities, an expiry and an acknowledge-on-trade flag. Unlike
 * QuoteBean it is not declared to implement Quote, and its expiry is typed AbsoluteDate where
 * Quote uses DateField. Getters and setters store values as given, and toString prints only the
 * fields that are set.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.QuoteID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.UserID;

/**
 * A quote sent by a quoter in answer to a request for quote.
 */
public class QuoteMessage extends AbstractMessage implements SecurityMessage {

	public static final short CODEC_TYPE = 313;

	private SecurityDefinition securityDefinition;
	private QuoteID quoteID;
	private QuoteID origQuoteID;
	private RFQID rfqID;
	private UserID client;
	private Price bidPrice;
	private Quantity bidQuantity;
	private Price offerPrice;
	private Quantity offerQuantity;
	private AbsoluteDate expireTimeStamp;
	/**
	 * Boxed so an unset flag stays null; the getter reports it as false, while toString omits it
	 * until it is set.
	 */
	private Boolean acknowledgeOnTrade;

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
	 * The only isSet check in this class; other fields are tested against null directly.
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

	public AbsoluteDate getExpireTimeStamp() {
		return expireTimeStamp;
	}

	public void setExpireTimeStamp(AbsoluteDate value) {
		expireTimeStamp = value;
	}

	public boolean getAcknowledgeOnTrade() {
		// Short-circuits on null so an unset flag never unboxes and reads as false.
		return acknowledgeOnTrade != null && acknowledgeOnTrade;
	}

	public void setAcknowledgeOnTrade(boolean value) {
		acknowledgeOnTrade = value;
	}

	@Override
	public QuoteMessage clone() {
		// Narrowed to QuoteMessage; this class copies no field itself.
		return (QuoteMessage) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("QuoteMessage{");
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
		if (expireTimeStamp != null) {
			sb.append("expireTimeStamp=").append(expireTimeStamp).append(", ");
		}
		// Unlike QuoteBean.toString, which always prints the flag, this prints it only once set,
		// so an unset flag and false produce different text.
		if (acknowledgeOnTrade != null) {
			sb.append("acknowledgeOnTrade=").append(acknowledgeOnTrade).append(", ");
		}
		// Removes the last ", "; with bid price P and bid quantity N set the text is
		// QuoteMessage{bidPrice=P, bidQuantity=N}, fields appearing in declaration order.
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
