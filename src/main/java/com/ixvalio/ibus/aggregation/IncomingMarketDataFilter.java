package com.ixvalio.ibus.aggregation;

import com.ixvalio.messages.structures.MarketDataSnapshot;
import java.util.List;

/**
 * Filters an incoming snapshot into the snapshots actually processed.
 */
public interface IncomingMarketDataFilter {

	/**
	 * One incoming snapshot may give none, one or several snapshots to process.
	 */
	List<MarketDataSnapshot> filter(MarketDataSnapshot mds);
}
