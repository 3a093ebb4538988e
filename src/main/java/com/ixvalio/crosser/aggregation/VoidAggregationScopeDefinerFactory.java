/*
 * Assigns aggregation scope from each market-data entry's quantity alone, ignoring the sorted
 * entry set.
 */
package com.ixvalio.crosser.aggregation;

import com.ixvalio.ibus.aggregation.AggregationScopeDefinerFactory;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.structures.MarketDataEntry;

import java.util.NavigableSet;

/**
 * Hands out a single shared, stateless aggregation scope definer.
 */
public class VoidAggregationScopeDefinerFactory implements
		AggregationScopeDefinerFactory {

	/**
	 * Created once in the constructor and returned by every newAggregationScopeDefiner call, so
	 * all callers share this instance.
	 */
	private final VoidAggregationScopeDefiner aggregationScopeDefiner;

	public VoidAggregationScopeDefinerFactory() {
		aggregationScopeDefiner = new VoidAggregationScopeDefiner();
	}

	@Override
	public AggregationScopeDefiner newAggregationScopeDefiner() {
		return aggregationScopeDefiner;
	}

	protected class VoidAggregationScopeDefiner implements
			AggregationScopeDefiner {

		@Override
		public void reset() {
		}

		// zero-quantity entries get no scope, all others get both
		@Override
		public AggregationScope getScopeFor(MarketDataEntry mdEntry,
				NavigableSet<MarketDataEntry> sortedEntries) {
			// The check uses Quantity.ZERO.equals on the entry's quantity, and reset does nothing
			// because no state is kept.
			if (Quantity.ZERO.equals(mdEntry.getQuantity())) {
				return AggregationScope.None;
			}
			return AggregationScope.Both;
		}
	}

}
