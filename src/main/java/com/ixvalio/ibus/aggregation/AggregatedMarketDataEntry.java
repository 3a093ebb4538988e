package com.ixvalio.ibus.aggregation;

import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.User;

/**
 * Market data entry as held by an aggregation: it knows the contributing user and its arrival order.
 */
public interface AggregatedMarketDataEntry extends MarketDataEntry {

	User getUser();

	void setUser(User user);

	/**
	 * Settable after creation, like the user, so the order can be stamped once the entry is held.
	 */
	long getSequenceNumber();

	void setSequenceNumber(long sequenceNumber);
}
