/*
 * Stores every Quote field in a protected reference that starts null, each with a getter, a setter
 * and an isSet check that is true once a non-null value is held. The flag is a Boolean so unset
 * stays distinguishable from false, though its getter folds unset into false. The static
 * toString(Quote) builds the text for any Quote implementation, and the instance toString
 * delegates to it.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.QuoteID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.UserID;

/**
 * Default Quote implementation holding each field as a plain value.
 */
public class QuoteBean extends AbstractStructure implements Quote {

	public static final short CODEC_TYPE = 1400;

	protected Price bidPrice;
	protected Price offerPrice;
	protected QuoteID quoteID;
	protected RFQID rFQID;
	protected UserID owner;
	protected UserID client;
	protected DateField timeStamp;
	protected DateField expireTimeStamp;
	protected Quantity bidQuantity;
	protected Quantity offerQuantity;
	/**
	 * Null until setAcknowledgeOnTrade is called; that setter takes a primitive, so it can't put
	 * the field back to null.
	 */
	protected Boolean acknowledgeOnTrade;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public Price getBidPrice() {
		return bidPrice;
	}

	public void setBidPrice(Price value) {
		bidPrice = value;
	}

	public boolean isSetBidPrice() {
		return bidPrice != null;
	}

	public Price getOfferPrice() {
		return offerPrice;
	}

	public void setOfferPrice(Price value) {
		offerPrice = value;
	}

	public boolean isSetOfferPrice() {
		return offerPrice != null;
	}

	public QuoteID getQuoteID() {
		return quoteID;
	}

	public void setQuoteID(QuoteID value) {
		quoteID = value;
	}

	public boolean isSetQuoteID() {
		return quoteID != null;
	}

	public RFQID getRFQID() {
		return rFQID;
	}

	public void setRFQID(RFQID value) {
		rFQID = value;
	}

	public boolean isSetRFQID() {
		return rFQID != null;
	}

	public UserID getOwner() {
		return owner;
	}

	public void setOwner(UserID value) {
		owner = value;
	}

	public boolean isSetOwner() {
		return owner != null;
	}

	public UserID getClient() {
		return client;
	}

	public void setClient(UserID value) {
		client = value;
	}

	public boolean isSetClient() {
		return client != null;
	}

	public DateField getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(DateField value) {
		timeStamp = value;
	}

	public boolean isSetTimeStamp() {
		return timeStamp != null;
	}

	public DateField getExpireTimeStamp() {
		return expireTimeStamp;
	}

	public void setExpireTimeStamp(DateField value) {
		expireTimeStamp = value;
	}

	public boolean isSetExpireTimeStamp() {
		return expireTimeStamp != null;
	}

	public Quantity getBidQuantity() {
		return bidQuantity;
	}

	public void setBidQuantity(Quantity value) {
		bidQuantity = value;
	}

	public boolean isSetBidQuantity() {
		return bidQuantity != null;
	}

	public Quantity getOfferQuantity() {
		return offerQuantity;
	}

	public void setOfferQuantity(Quantity value) {
		offerQuantity = value;
	}

	public boolean isSetOfferQuantity() {
		return offerQuantity != null;
	}

	public boolean getAcknowledgeOnTrade() {
		// Unboxing null would throw, so unset reads as false; isSetAcknowledgeOnTrade is the way
		// to tell the two apart.
		return acknowledgeOnTrade == null ? false : acknowledgeOnTrade;
	}

	public void setAcknowledgeOnTrade(boolean value) {
		acknowledgeOnTrade = value;
	}

	public boolean isSetAcknowledgeOnTrade() {
		return acknowledgeOnTrade != null;
	}

	@Override
	public QuoteBean clone() {
		// No field is copied here, so the copy is whatever super.clone hands back, unlike
		// PositionList, which rebuilds its list.
		QuoteBean copy = (QuoteBean) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		return toString(this);
	}

	/**
	 * Simple class name of the structure followed by its set fields.
	 */
	public static String toString(Quote o) {
		// Uses the runtime class name, so a subclass prints its own name rather than QuoteBean.
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		// start marks the position right after '{'; a field gets a ", " prefix only when something
		// was already written past it, so no separator leads or trails.
		int start = sb.length();
		// Each getter is called twice per field, once to test for null and once to print.
		if (o.getBidPrice() != null) {
			sb.append(sb.length() > start ? ", " : "").append("bidPrice=").append(o.getBidPrice());
		}
		if (o.getOfferPrice() != null) {
			sb.append(sb.length() > start ? ", " : "").append("offerPrice=").append(o.getOfferPrice());
		}
		if (o.getQuoteID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("quoteID=").append(o.getQuoteID());
		}
		if (o.getRFQID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("rFQID=").append(o.getRFQID());
		}
		if (o.getOwner() != null) {
			sb.append(sb.length() > start ? ", " : "").append("owner=").append(o.getOwner());
		}
		if (o.getClient() != null) {
			sb.append(sb.length() > start ? ", " : "").append("client=").append(o.getClient());
		}
		if (o.getTimeStamp() != null) {
			sb.append(sb.length() > start ? ", " : "").append("timeStamp=").append(o.getTimeStamp());
		}
		if (o.getExpireTimeStamp() != null) {
			sb.append(sb.length() > start ? ", " : "").append("expireTimeStamp=").append(o.getExpireTimeStamp());
		}
		if (o.getBidQuantity() != null) {
			sb.append(sb.length() > start ? ", " : "").append("bidQuantity=").append(o.getBidQuantity());
		}
		if (o.getOfferQuantity() != null) {
			sb.append(sb.length() > start ? ", " : "").append("offerQuantity=").append(o.getOfferQuantity());
		}
		// Always printed, whatever its state, because the getter returns a primitive; an empty
		// QuoteBean prints QuoteBean{acknowledgeOnTrade=false}, and one holding only a quote id
		// that prints as Q1 gives QuoteBean{quoteID=Q1, acknowledgeOnTrade=false}.
		sb.append(sb.length() > start ? ", " : "").append("acknowledgeOnTrade=").append(o.getAcknowledgeOnTrade());
		return sb.append('}').toString();
	}
}
