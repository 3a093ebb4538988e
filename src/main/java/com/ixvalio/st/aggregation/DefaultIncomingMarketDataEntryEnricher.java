package com.ixvalio.st.aggregation;

import com.ixvalio.ibus.aggregation.AggregatedMarketDataEntry;
import com.ixvalio.ibus.aggregation.IncomingMarketDataEntryEnricher;

/**
 * Default implementation for incoming market data entries (when empty).
 * It does nothing extra
 *
 */
public class DefaultIncomingMarketDataEntryEnricher implements
		IncomingMarketDataEntryEnricher {

	@Override
	public void enrichMarketDataEntry(AggregatedMarketDataEntry newEntry) {
		//EMPTY Implementation by default
	}	
}
