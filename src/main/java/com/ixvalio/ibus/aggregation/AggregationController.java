/*
 * Declares the public operations on market data aggregation: registering and removing local market
 * listeners, taking or re-sending snapshots, injecting a snapshot, halting and restoring a user's
 * data on an instrument, and invalidating a subscriber's distribution or request by MDReqID.
 * AggregationEngine declares methods with the same signatures for each of these.
 */
package com.ixvalio.ibus.aggregation;

import com.ixvalio.ibus.feed.MarketListener;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import java.util.Collection;

/**
 * Public control of market data aggregation: subscriptions through listeners, snapshots, halts and distribution changes.
 */
public interface AggregationController {

	boolean isMarketListenerRegistered(SecurityID securityID, UserID observer, MarketListener marketListener);

	void registerMarketListener(MarketDataRequest mdr, MarketListener marketListener);

	void removeMarketListener(CancelMarketDataRequest cmdr, MarketListener marketListener);

	MarketDataSnapshot snapshotMarket(MarketDataRequest mdr);

	void forceResendMarketDataSnapshot(SecurityID securityID, UserID contributorID);

	/**
	 * The engine interface declares no method named injectMarketDataSnapshot; its nearest inbound
	 * entry point is onMarketDataSnapshot.
	 */
	void injectMarketDataSnapshot(MarketDataSnapshot message);

	void haltMarketData(UserID userID, SecurityID securityID, String text);

	void updateMarketDataRequest(MarketDataRequest mdr);

	void restoreMarketData(UserID userID, SecurityID securityID);

	/**
	 * Has the same return type as the engine's getAllMarketDataRequests.
	 */
	Collection<MarketDataRequest> getAllMarketDataRequests();

	void invalidateDistribution(UserID subscriber, MDReqID mdReqID);

	void invalidateRequest(UserID subscriber, MDReqID mdReqID);

	void resetInstrumentStats(SecurityID securityID);
}
