package com.ixvalio.ibus.execution;

/**
 * Creates price order comparators.
 */
public interface PriceOrderComparatorFactory {

	/**
	 * Each call gives a new comparator, which is set to its own order to match.
	 */
	PriceOrderComparator newComparator();
}
