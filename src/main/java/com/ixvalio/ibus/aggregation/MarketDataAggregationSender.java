package com.ixvalio.ibus.aggregation;

import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.InstrumentStats;
import com.ixvalio.messages.structures.MarketDataSnapshot;

import java.util.List;
import java.util.Set;

/**
 * Sends the snapshots an aggregation builds for a request.
 */
public interface MarketDataAggregationSender {

	/**
	 * SimpleAggregation calls this once per request of the aggregation, and never with a null
	 * snapshot.
	 */
	void sendMarketDataSnapshot(AggregationRequestInfo requestInfo, MarketDataSnapshot mds);

	/**
	 * The statistics last sent on the instrument by each of the given providers; null when they are
	 * not collected.
	 */
	List<InstrumentStats> getInstrumentStatsForDistrib(Set<UserID> distrib, SecurityID secID);
}
