package com.ixvalio.st.aggregation;

import com.ixvalio.ibus.aggregation.AggregatedMarketDataEntry;
import com.ixvalio.ibus.aggregation.AggregationScopeDefinerFactory;
import com.ixvalio.messages.structures.MarketDataEntry;

import java.util.NavigableSet;

/**
 * 
 * The Default AggregationScopeDefiner inner class restricts from which (Market Data Entries, side) 
 * the aggregator can take entries to aggregate
 *
 */
public class DefaultAggregationScopeDefinerFactory implements AggregationScopeDefinerFactory {

	/** single instance reused forever */
	private final DefaultAggregationScopeDefiner aggregationScopeDefiner;
	
	/**
	 * Default constructor
	 */
	public DefaultAggregationScopeDefinerFactory() {
		// One definer is built here and shared by every caller of newAggregationScopeDefiner, so
		// it must keep no per-aggregation state.
		aggregationScopeDefiner = new DefaultAggregationScopeDefiner();
	}
	
	/**
	 * The Default AggregationScopeDefiner accepts entries on both sides, unless the entry's user is halted.
	 * 
	 */
	protected class DefaultAggregationScopeDefiner implements AggregationScopeDefiner {
		
		@Override
		public void reset() {
		} 

		@Override
		public AggregationScope getScopeFor(MarketDataEntry mdEntry, NavigableSet<MarketDataEntry> sortedEntries){
			// The cast assumes every entry passed in is an AggregatedMarketDataEntry; any other
			// type throws ClassCastException.
			AggregatedMarketDataEntry md = (AggregatedMarketDataEntry) mdEntry; 

			// An entry with no user is still aggregated on both sides; only a halted user removes
			// it from aggregation.
			if (md.getUser()  != null  &&  md.getUser().getHalted()) {
				return AggregationScope.None;
			}

			else {
				return AggregationScope.Both;
			}
		}
	}
	
	@Override
	public AggregationScopeDefiner newAggregationScopeDefiner() {
		return aggregationScopeDefiner;
	}
}
