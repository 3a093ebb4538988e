/*
 * Callbacks for market data messages: snapshots and reports arrive once routed, while requests and
 * cancellations arrive from the side that originated them, each with its own method.
 */
package com.ixvalio.ibus.aggregation;

import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;

/**
 * Notified of routed market data messages.
 */
public interface MarketDataWorkflowListener {

	void onRoutedMarketDataSnapshot(MarketDataSnapshot marketDataSnapshot);

	void onRoutedMarketDataReport(MarketDataReport marketDataReport);

	void onOriginMarketDataRequest(MarketDataRequest marketDataRequest);

	void onOriginCancelMarketDataRequest(CancelMarketDataRequest cancelMarketDataRequest);
}
