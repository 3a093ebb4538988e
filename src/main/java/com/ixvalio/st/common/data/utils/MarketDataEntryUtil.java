package com.ixvalio.st.common.data.utils;

import com.ixvalio.messages.structures.MarketDataEntry;

/**
 * Helpers on {@link MarketDataEntry} structures.
 */
public final class MarketDataEntryUtil {

	private MarketDataEntryUtil() {
	}

	/** A detached copy of the market data entry as its default bean, nested structures included. */
	public static MarketDataEntry toMarketDataEntryBean(MarketDataEntry value) {
		// Null gives null; nested structures in the entry become their beans as well.
		return BeanCopier.toBean(MarketDataEntry.class, value, true);
	}
}
