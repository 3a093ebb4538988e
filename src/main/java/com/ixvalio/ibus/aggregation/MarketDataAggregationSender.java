package com.ixvalio.ibus.aggregation;

import com.ixvalio.messages.structures.MarketDataSnapshot;

/**
 * Sends the snapshots an aggregation builds for a request.
 */
public interface MarketDataAggregationSender {

	void sendMarketDataSnapshot(AggregationRequestInfo requestInfo, MarketDataSnapshot mds);
}
