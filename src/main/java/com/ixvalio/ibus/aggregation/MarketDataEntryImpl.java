package com.ixvalio.ibus.aggregation;

import com.ixvalio.messages.structures.MarketDataEntryBean;
import com.ixvalio.messages.structures.User;

/**
 * Market data entry received from a liquidity provider, with the contributing user and its arrival sequence number.
 */
public class MarketDataEntryImpl extends MarketDataEntryBean implements AggregatedMarketDataEntry {

	/**
	 * The liquidity provider that sent the entry.
	 */
	private User user;
	/**
	 * Arrival order. The entry comparators use it to order entries at the same price, earliest
	 * first.
	 */
	private long sequenceNumber;

	@Override
	public User getUser() {
		return user;
	}

	@Override
	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public long getSequenceNumber() {
		return sequenceNumber;
	}

	@Override
	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

}
