package com.ixvalio.ibus.aggregation;

/**
 * Completes each market data entry once the engine has normalized it.
 */
public interface IncomingMarketDataEntryEnricher {

	/**
	 * Returns nothing, so any enrichment is made on the given entry itself.
	 */
	void enrichMarketDataEntry(AggregatedMarketDataEntry newEntry);
}
