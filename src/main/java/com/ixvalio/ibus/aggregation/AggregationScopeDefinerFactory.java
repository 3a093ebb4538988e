package com.ixvalio.ibus.aggregation;

import com.ixvalio.messages.structures.MarketDataEntry;
import java.util.NavigableSet;

/**
 * Creates the definers that tell, entry by entry, which side of an aggregation an entry enters.
 */
public interface AggregationScopeDefinerFactory {

	/**
	 * Where an entry is aggregated.
	 */
	enum AggregationScope {
		/**
		 * Only two scopes: an entry enters both sides or neither.
		 */
		None, Both
	}

	/**
	 * Decides the scope of each entry while an aggregation walks its sorted entries.
	 */
	interface AggregationScopeDefiner {

		/**
		 * Clears any state the definer kept between entries of an earlier walk.
		 */
		void reset();

		AggregationScope getScopeFor(MarketDataEntry mdEntry, NavigableSet<MarketDataEntry> sortedEntries);
	}

	AggregationScopeDefiner newAggregationScopeDefiner();
}
