package com.ixvalio.messages.reusable;

import com.ixvalio.messages.structures.MarketDataEntryBean;

/**
 * A market data entry kept in a preallocated slot and filled again for each new snapshot.
 */
public class ReusableMarketDataEntry extends MarketDataEntryBean {

	/**
	 * Clears every field and custom field so the entry can be filled again.
	 */
	public void recycle() {
		// Every field of the bean must be reset here; one left out carries its value into the next
		// snapshot.
		mDEntryID = null;
		isIndicative = null;
		isActive = null;
		locallyTradable = null;
		activationReason = null;
		client = null;
		execAuthority = null;
		depthPosition = null;
		minQty = null;
		updateAction = null;
		hiddenQty = null;
		currency = null;
		orderCount = null;
		timeStamp = null;
		date = null;
		owner = null;
		quantity = null;
		price = null;
		timeOut = null;
		orderID = null;
		inHouseQuantity = null;
		// Cleared rather than nulled, so the same list is kept and refilled.
		tradingConditions.clear();
		clearCustomFields();
	}
}
