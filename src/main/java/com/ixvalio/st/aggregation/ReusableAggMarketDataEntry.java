package com.ixvalio.st.aggregation;

import com.ixvalio.ibus.aggregation.AggregatedMarketDataEntry;
import com.ixvalio.messages.reusable.ReusableMarketDataEntry;
import com.ixvalio.messages.structures.User;

/**
 * Reusable slot of a ReusableAggMarketDataSnapshot: an aggregated entry (contributing user and
 * arrival order) that is recycled instead of reallocated.
 */
public class ReusableAggMarketDataEntry extends ReusableMarketDataEntry implements AggregatedMarketDataEntry {

	private User user;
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

	@Override
	public void recycle() {
		super.recycle();
		// Cleared after the base entry, so a recycled slot keeps no reference to the previous user
		// and its sequence restarts at 0.
		user = null;
		sequenceNumber = 0;
	}
}
