package com.ixvalio.ibus.feed;

import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataSnapshot;

/**
 * Receives the market data of a subscription registered on the aggregation engine.
 */
public interface MarketListener {

    /**
     * Both carry the data of the subscription the listener was registered for.
     */
    void onMarketDataSnapshot(MarketDataSnapshot marketDataSnapshot);

    void onMarketDataReport(MarketDataReport marketDataReport);
}
