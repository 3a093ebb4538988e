/*
 * Structure holding one optional market data snapshot, reported by isSetMarketDataSnapshot and
 * shown by toString only while set.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;

/**
 * What an orchestrator keeps about a routed order or request for quote.
 */
public class OrchestrationContext extends AbstractStructure {

	public static final short CODEC_TYPE = 1019;

	private MarketDataSnapshot marketDataSnapshot;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public MarketDataSnapshot getMarketDataSnapshot() {
		return marketDataSnapshot;
	}

	/**
	 * Stores the given reference as is; passing null clears it, after which
	 * isSetMarketDataSnapshot returns false.
	 */
	public void setMarketDataSnapshot(MarketDataSnapshot value) {
		marketDataSnapshot = value;
	}

	public boolean isSetMarketDataSnapshot() {
		return marketDataSnapshot != null;
	}

	@Override
	public OrchestrationContext clone() {
		OrchestrationContext copy = (OrchestrationContext) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// An unset snapshot is skipped, so an empty context prints as OrchestrationContext{}.
		if (marketDataSnapshot != null) {
			sb.append(", marketDataSnapshot=").append(marketDataSnapshot);
		}
		return "OrchestrationContext{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
