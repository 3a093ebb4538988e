package com.ixvalio.ibus.marketdata;

import com.ixvalio.messages.structures.MarketDataRequest;

/**
 * Creates the market data group of a request.
 */
public interface MarketDataGroupFactory {

	/**
	 * Creates a group for the request that reports to the listener.
	 */
	MarketDataGroup newMarketDataGroup(MarketDataGroupListener listener, MarketDataRequest mdr);
}
