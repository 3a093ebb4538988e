package com.ixvalio.ibus.aggregation;

import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.MarketDataRequest;
import java.util.Set;

/**
 * Creates the aggregation that serves a market data request.
 */
public interface AggregationFactory {

	/**
	 * Takes the definer factory rather than a definer, because each Aggregation holds its own
	 * definer.
	 */
	Aggregation newAggregation(MarketDataAggregationSender sender, MarketDataRequest mdr, Set<UserID> lpEndPoints,
			AggregationScopeDefinerFactory scopeDefinerFactory);
}
