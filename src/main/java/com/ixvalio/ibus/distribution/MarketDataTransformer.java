package com.ixvalio.ibus.distribution;

import com.ixvalio.messages.structures.MarketDataSnapshot;

/**
 * Transforms an outgoing snapshot; null vetoes it.
 */
public interface MarketDataTransformer {

	/**
	 * Returns the snapshot to send, or null so it is not sent.
	 */
	MarketDataSnapshot transform(MarketDataSnapshot mds);
}
