package com.ixvalio.ibus.execution;

import com.ixvalio.messages.structures.Trade;

/**
 * Completes trades before they are sent.
 */
public interface TradeEnricher {

	/**
	 * Fills the trade in place before it is sent.
	 */
	void enrichTrade(Trade trade);
}
