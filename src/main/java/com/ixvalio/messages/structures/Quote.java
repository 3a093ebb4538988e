/*
 * Declares the getters and setters a quote structure exposes: ids for the quote and its request,
 * owner and client, creation and expiry time stamps, bid and offer prices and quantities, and an
 * acknowledge-on-trade flag, plus a clone that returns a Quote.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.QuoteID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.UserID;

/**
 * A quote answering a request for quote.
 */
public interface Quote extends StructureInterface {

	void setBidPrice(Price bidPrice);

	void setOfferPrice(Price offerPrice);

	QuoteID getQuoteID();

	void setQuoteID(QuoteID value);

	RFQID getRFQID();

	void setRFQID(RFQID value);

	UserID getOwner();

	void setOwner(UserID value);

	UserID getClient();

	void setClient(UserID value);

	DateField getTimeStamp();

	void setTimeStamp(DateField value);

	DateField getExpireTimeStamp();

	void setExpireTimeStamp(DateField value);

	Price getBidPrice();

	Quantity getBidQuantity();

	void setBidQuantity(Quantity value);

	Price getOfferPrice();

	Quantity getOfferQuantity();

	void setOfferQuantity(Quantity value);

	/**
	 * Primitive boolean, so an implementation must pick a value when the flag was never set;
	 * QuoteBean answers false.
	 */
	boolean getAcknowledgeOnTrade();

	void setAcknowledgeOnTrade(boolean value);

	Quote clone();
}
