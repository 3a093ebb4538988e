/*
 * Gives the generic entry duplicator a concrete target type, reusable entries, with one shared
 * instance at hand.
 */
package com.ixvalio.messages.reusable.duplicator;

import com.ixvalio.messages.duplicator.MarketDataEntryDuplicator;
import com.ixvalio.messages.reusable.ReusableMarketDataEntry;

/**
 * Copies a market data entry into a reusable entry.
 */
public class ReusableMarketDataEntryDuplicator extends MarketDataEntryDuplicator<ReusableMarketDataEntry> {

	public static final ReusableMarketDataEntryDuplicator instance = new ReusableMarketDataEntryDuplicator();

	/**
	 * Protected so subclasses can extend it, while other callers use the shared instance.
	 */
	protected ReusableMarketDataEntryDuplicator() {
	}
}
