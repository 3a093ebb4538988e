package com.ixvalio.messages.fields;

/**
 * Depth of market data asked for: 0 for the full book, else the number of price levels.
 */
public final class MarketDepth extends AbstractIntField {

	public static final MarketDepth FULL = new MarketDepth(0);

	private MarketDepth(int value) {
		super(value);
	}

	/**
	 * The depth of the given value; 0 gives {@link #FULL}.
	 */
	public static MarketDepth createMarketDepth(int value) {
		// Zero reuses FULL. Other values, negative ones included, are not range-checked.
		return value == 0 ? FULL : new MarketDepth(value);
	}
}
