package com.ixvalio.ibus.store;

import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.PendingTrade;
import java.util.Collection;

/**
 * State rebuilt from the transactional store: the live orders and the pending trades.
 */
public class ContextData {

	/**
	 * The collections are kept as passed, not copied; the in-memory store hands in fresh lists.
	 */
	private final Collection<Order> activeOrders;
	private final Collection<PendingTrade> pendingTrades;

	/**
	 * Null collections are accepted.
	 */
	public ContextData(Collection<Order> activeOrders, Collection<PendingTrade> pendingTrades) {
		this.activeOrders = activeOrders;
		this.pendingTrades = pendingTrades;
	}

	public Collection<Order> getActiveOrders() {
		return activeOrders;
	}

	public Collection<PendingTrade> getPendingTrades() {
		return pendingTrades;
	}
}
