/*
 * Carries a list of market data snapshots as one message whose getCodecType returns 371. The list
 * is never null, because it starts empty and the setter copies its argument and maps null to an
 * empty list. clone gives the copy its own list.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Several market data snapshots sent together.
 */
public class MarketDataSnapshotBatch extends AbstractMessage {

	public static final short CODEC_TYPE = 371;

	private List<MarketDataSnapshot> marketDataSnapshots = new ArrayList<MarketDataSnapshot>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public List<MarketDataSnapshot> getMarketDataSnapshots() {
		// Returns the live list, so callers can add snapshots in place.
		return marketDataSnapshots;
	}

	public void setMarketDataSnapshots(List<MarketDataSnapshot> values) {
		marketDataSnapshots = values == null ? new ArrayList<MarketDataSnapshot>() : new ArrayList<MarketDataSnapshot>(values);
	}

	@Override
	public MarketDataSnapshotBatch clone() {
		MarketDataSnapshotBatch copy = (MarketDataSnapshotBatch) super.clone();
		// The copy gets a separate list that holds the same snapshot objects.
		copy.marketDataSnapshots = new ArrayList<>(marketDataSnapshots);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (!marketDataSnapshots.isEmpty()) {
			sb.append(", marketDataSnapshots=").append(marketDataSnapshots);
		}
		// An empty list prints as MarketDataSnapshotBatch{}; otherwise substring(2) removes the
		// leading ", ".
		return "MarketDataSnapshotBatch{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
