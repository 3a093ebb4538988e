/*
 * Stores a pending trade as a mutable structure, with one protected field per PendingTrade
 * property and an isSet check for each. The two market snapshot lists are never null in this bean.
 * They start empty, the setters copy the given list into a new one and turn null into an empty
 * list, and clone gives the copy lists of its own. The static toString reads only PendingTrade
 * getters, so other implementations can share it, and the instance toString delegates to it.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.PendingTradeType;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TradeConfirmationState;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.TransactionID;
import java.util.ArrayList;
import java.util.List;

/**
 * Default PendingTrade implementation holding each field as a plain value.
 */
public class PendingTradeBean extends AbstractStructure implements PendingTrade {

	/**
	 * Value returned by getCodecType for every instance.
	 */
	public static final short CODEC_TYPE = 292;

	protected TradeID tradeID;
	protected DateField date;
	protected Quantity quantity;
	protected Price price;
	/**
	 * Held as Order objects; the setters store the reference they are given.
	 */
	protected Order buyerOrder;
	protected Order sellerOrder;
	/**
	 * Type and confirmation state are independent fields; nothing here keeps them consistent with
	 * each other.
	 */
	protected PendingTradeType pendingTradeType;
	protected TradeConfirmationState tradeConfirmation;
	protected Side aggressorSide;
	protected SecurityDefinition securityDefinition;
	protected TransactionID transactionID;
	/**
	 * Both lists start empty, so the getters never return null from a fresh bean.
	 */
	protected List<MarketDataSnapshot> internalMarketSnapshots = new ArrayList<MarketDataSnapshot>();
	protected List<MarketDataSnapshot> externalMarketSnapshots = new ArrayList<MarketDataSnapshot>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public TradeID getTradeID() {
		return tradeID;
	}

	public void setTradeID(TradeID value) {
		tradeID = value;
	}

	public boolean isSetTradeID() {
		return tradeID != null;
	}

	public DateField getDate() {
		return date;
	}

	public void setDate(DateField value) {
		date = value;
	}

	public boolean isSetDate() {
		return date != null;
	}

	public Quantity getQuantity() {
		return quantity;
	}

	public void setQuantity(Quantity value) {
		quantity = value;
	}

	public boolean isSetQuantity() {
		return quantity != null;
	}

	public Price getPrice() {
		return price;
	}

	public void setPrice(Price value) {
		price = value;
	}

	public boolean isSetPrice() {
		return price != null;
	}

	public Order getBuyerOrder() {
		return buyerOrder;
	}

	/**
	 * Passing null clears the order, and isSetBuyerOrder then reports false.
	 */
	public void setBuyerOrder(Order value) {
		buyerOrder = value;
	}

	public boolean isSetBuyerOrder() {
		return buyerOrder != null;
	}

	public Order getSellerOrder() {
		return sellerOrder;
	}

	public void setSellerOrder(Order value) {
		sellerOrder = value;
	}

	public boolean isSetSellerOrder() {
		return sellerOrder != null;
	}

	public PendingTradeType getPendingTradeType() {
		return pendingTradeType;
	}

	public void setPendingTradeType(PendingTradeType value) {
		pendingTradeType = value;
	}

	public boolean isSetPendingTradeType() {
		return pendingTradeType != null;
	}

	public TradeConfirmationState getTradeConfirmation() {
		return tradeConfirmation;
	}

	public void setTradeConfirmation(TradeConfirmationState value) {
		tradeConfirmation = value;
	}

	public boolean isSetTradeConfirmation() {
		return tradeConfirmation != null;
	}

	public Side getAggressorSide() {
		return aggressorSide;
	}

	public void setAggressorSide(Side value) {
		aggressorSide = value;
	}

	public boolean isSetAggressorSide() {
		return aggressorSide != null;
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

	public TransactionID getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(TransactionID value) {
		transactionID = value;
	}

	public boolean isSetTransactionID() {
		return transactionID != null;
	}

	/**
	 * Returns the held list itself, so changes made through it are seen by this bean and by its
	 * toString.
	 */
	public List<MarketDataSnapshot> getInternalMarketSnapshots() {
		return internalMarketSnapshots;
	}

	public void setInternalMarketSnapshots(List<MarketDataSnapshot> values) {
		// Copies into a new list, so later changes to the caller's list do not reach this bean;
		// null gives an empty list.
		internalMarketSnapshots = values == null ? new ArrayList<MarketDataSnapshot>() : new ArrayList<MarketDataSnapshot>(values);
	}

	public boolean isSetInternalMarketSnapshots() {
		// Set means non-empty here, unlike the other isSet checks, which test for null.
		return !internalMarketSnapshots.isEmpty();
	}

	public List<MarketDataSnapshot> getExternalMarketSnapshots() {
		return externalMarketSnapshots;
	}

	public void setExternalMarketSnapshots(List<MarketDataSnapshot> values) {
		externalMarketSnapshots = values == null ? new ArrayList<MarketDataSnapshot>() : new ArrayList<MarketDataSnapshot>(values);
	}

	public boolean isSetExternalMarketSnapshots() {
		return !externalMarketSnapshots.isEmpty();
	}

	@Override
	public PendingTradeBean clone() {
		// Gives the copy new lists holding the same snapshot objects, so adding or removing
		// snapshots on one does not touch the other.
		PendingTradeBean copy = (PendingTradeBean) super.clone();
		copy.internalMarketSnapshots = new ArrayList<MarketDataSnapshot>(internalMarketSnapshots);
		copy.externalMarketSnapshots = new ArrayList<MarketDataSnapshot>(externalMarketSnapshots);
		return copy;
	}

	@Override
	public String toString() {
		// Delegates to the static form so that every PendingTrade implementation prints the same
		// way.
		return toString(this);
	}

	/**
	 * Simple class name of the structure followed by its set fields.
	 */
	public static String toString(PendingTrade o) {
		// Uses the runtime class name, so a subclass prints under its own name.
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		// Marks the position after the brace. A separator is written only once the builder has
		// grown past it.
		int start = sb.length();
		if (o.getTradeID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("tradeID=").append(o.getTradeID());
		}
		if (o.getDate() != null) {
			sb.append(sb.length() > start ? ", " : "").append("date=").append(o.getDate());
		}
		if (o.getQuantity() != null) {
			sb.append(sb.length() > start ? ", " : "").append("quantity=").append(o.getQuantity());
		}
		if (o.getPrice() != null) {
			sb.append(sb.length() > start ? ", " : "").append("price=").append(o.getPrice());
		}
		if (o.getBuyerOrder() != null) {
			sb.append(sb.length() > start ? ", " : "").append("buyerOrder=").append(o.getBuyerOrder());
		}
		if (o.getSellerOrder() != null) {
			sb.append(sb.length() > start ? ", " : "").append("sellerOrder=").append(o.getSellerOrder());
		}
		if (o.getPendingTradeType() != null) {
			sb.append(sb.length() > start ? ", " : "").append("pendingTradeType=").append(o.getPendingTradeType());
		}
		if (o.getTradeConfirmation() != null) {
			sb.append(sb.length() > start ? ", " : "").append("tradeConfirmation=").append(o.getTradeConfirmation());
		}
		if (o.getAggressorSide() != null) {
			sb.append(sb.length() > start ? ", " : "").append("aggressorSide=").append(o.getAggressorSide());
		}
		if (o.getSecurityDefinition() != null) {
			sb.append(sb.length() > start ? ", " : "").append("securityDefinition=").append(o.getSecurityDefinition());
		}
		if (o.getTransactionID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("transactionID=").append(o.getTransactionID());
		}
		// In this bean the lists are never null, so both are always printed, as [] when empty. A
		// trade with only a price set therefore prints PendingTradeBean{price=<price>,
		// internalMarketSnapshots=[], externalMarketSnapshots=[]}.
		if (o.getInternalMarketSnapshots() != null) {
			sb.append(sb.length() > start ? ", " : "").append("internalMarketSnapshots=").append(o.getInternalMarketSnapshots());
		}
		if (o.getExternalMarketSnapshots() != null) {
			sb.append(sb.length() > start ? ", " : "").append("externalMarketSnapshots=").append(o.getExternalMarketSnapshots());
		}
		// The snapshot lists appear through the list's own toString, which prints each snapshot's
		// toString between brackets.
		return sb.append('}').toString();
	}
}
