/*
 * Extends a quote bean with a sequence number from a shared counter, an attached expiration
 * command, a cached system quote ID and two market data entry views, one for the bid side and one
 * for the offer side. Setting a non-null bid or offer price creates the matching inner entry. That
 * entry's getters call the enclosing quote, so later changes to its price, quantity, owner, client
 * or timestamp show up through the entry. The entry's ID is the system quote ID, which is built
 * from the owner and quote ID, so both must be set before that ID is first read.
 */
package com.ixvalio.st.rfq.stm.datamodel;

import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.MDEntryID;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataEntryBean;
import com.ixvalio.messages.structures.QuoteBean;
import com.ixvalio.st.rfqengine.commands.QuoteExpirationCommand;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class QuoteImpl extends QuoteBean {

	private static final char SYSTEM_QUOTE_ID_SEP = '#';
	/**
	 * One counter shared by every instance, so each constructor call and each changeSeqNum call
	 * takes a distinct value that is higher than all values taken before it, even across threads.
	 */
	private static final AtomicLong seqNumberCounter = new AtomicLong();
	private long seqNum;
	private QuoteExpirationCommand quoteExpirationCommand;
	
	
	public QuoteImpl() {
		super();
		this.seqNum = seqNumberCounter.incrementAndGet();
	}

	public long getSeqNum() {
		return seqNum;
	}

	/**
	 * Gives this quote a new number from the shared counter, so it now sorts after every quote
	 * numbered before this call.
	 */
	public void changeSeqNum() {
		this.seqNum = seqNumberCounter.incrementAndGet();
	}

	public QuoteExpirationCommand getQuoteExpirationCommand() {
		return quoteExpirationCommand;
	}

	public void setQuoteExpirationCommand(QuoteExpirationCommand quoteExpirationCommand) {
		this.quoteExpirationCommand = quoteExpirationCommand;
	}

	/**
	 * Built on the first call from the owner value, the separator and the quote ID value, and then
	 * cached, so later changes to the owner or quote ID do not change it.
	 */
	private MDEntryID systemQuoteID;
	public MDEntryID getSystemQuoteID() {
		if (systemQuoteID == null) 
			systemQuoteID = MDEntryID.createMDEntryID(getOwner().getValue() + SYSTEM_QUOTE_ID_SEP + getQuoteID().getValue());
		return systemQuoteID;
	}

	/**
	 * Null until a non-null bid price is set; the getter returns the live inner entry.
	 */
	private QuoteMarketDataEntry bidMarketDataEntry = null;
	public MarketDataEntry getAsBidMarketDataEntry() {
		return bidMarketDataEntry;
	}
	
	private QuoteMarketDataEntry offerMarketDataEntry = null;
	public MarketDataEntry getAsOfferMarketDataEntry() {
		return offerMarketDataEntry;
	}

	
	/**
	 * Each non-null price replaces the entry with a new one, while a null price leaves any earlier
	 * entry in place, so the getter can return an entry whose price reads null.
	 */
	@Override
	public void setBidPrice(Price bidPrice) {
		super.setBidPrice(bidPrice);
		if (bidPrice != null)
			bidMarketDataEntry = new QuoteMarketDataEntry(true);
	}
	@Override
	public void setOfferPrice(Price offerPrice) {
		super.setOfferPrice(offerPrice);
		if (offerPrice != null)
			offerMarketDataEntry = new QuoteMarketDataEntry(false);
	}

	
	/**
	 * Non-static so that each entry reads through to its enclosing quote; the bid flag chooses
	 * which side's price and quantity it reports.
	 */
	private final class QuoteMarketDataEntry extends MarketDataEntryBean {

		final boolean bid;
		
		public QuoteMarketDataEntry(boolean bid) {
			this.bid = bid;
		}
		public Object getCustomField(String tag) {
			return QuoteImpl.this.getCustomField(tag);
		}
		public boolean hasCustomFields() {
			return QuoteImpl.this.hasCustomFields();
		}
		public boolean hasCustomField(String tag) {
			return QuoteImpl.this.hasCustomField(tag);
		}
		@Override
		public Set<Map.Entry<String, Object>> getCustomFields() {
			return QuoteImpl.this.getCustomFields();
		}
		public boolean isCustomField(String tag) {
			return QuoteImpl.this.isCustomField(tag);
		}
		// marketdataentry partial impl
		public boolean isSetMDEntryID() {
			return true;
		}
		@Override
		public MDEntryID getMDEntryID() {
			return getSystemQuoteID();
		}
		public boolean isSetTimeStamp() {
			return true;
		}
		@Override
		public DateField getTimeStamp() {
			return QuoteImpl.this.getTimeStamp();
		}
		public boolean isSetDate() {
			return true;
		}
		@Override
		public DateField getDate() {
			// The date is read from the quote's timestamp, the same value that getTimeStamp
			// returns.
			return QuoteImpl.this.getTimeStamp();
		}
		public boolean isSetOwner() {
			return true;
		}
		@Override
		public UserID getOwner() {
			return QuoteImpl.this.getOwner();
		}
		public boolean isSetClient() {
			return getClient() != null;
		}
		@Override
		public UserID getClient() {
			return QuoteImpl.this.getClient();
		}
		public boolean isSetPrice() {
			return getPrice() != null;
		}
		@Override
		public Price getPrice() {
			return bid ? QuoteImpl.this.getBidPrice() : QuoteImpl.this.getOfferPrice();
		}
		public boolean isSetQuantity() {
			return getQuantity() != null;
		}
		@Override
		public Quantity getQuantity() {
			return bid ? QuoteImpl.this.getBidQuantity() : QuoteImpl.this.getOfferQuantity();
		}
		
		
	}
	
	
}
