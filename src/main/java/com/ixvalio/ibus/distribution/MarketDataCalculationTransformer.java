package com.ixvalio.ibus.distribution;

import com.ixvalio.messages.structures.MarketDataSnapshot;

/**
 * Transforms a snapshot for a calculation group.
 */
public interface MarketDataCalculationTransformer {

	/**
	 * Transforms the snapshot for the given group's subscribers.
	 */
	MarketDataSnapshot transform(MarketDataSnapshot mds, CalculationGroup calculationGroup);
}
