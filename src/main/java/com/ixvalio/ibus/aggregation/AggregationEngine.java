/*
 * Declares the aggregation engine's life cycle, its two injected collaborators, and its message
 * entry points. Market data requests, cancels and snapshots come in through the on-methods, and
 * each request type has a matching rollback. It also declares the listener, halt, restore and
 * invalidation operations that AggregationController mirrors, plus hooks for user connection,
 * disconnection and gateway restate.
 */
package com.ixvalio.ibus.aggregation;

import com.ixvalio.ibus.distribution.MarketDataTransformer;
import com.ixvalio.ibus.feed.MarketListener;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.GatewayRestate;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.User;
import com.ixvalio.services.BaseInvokationService;
import java.util.Collection;

/**
 * Engine that aggregates incoming market data and distributes snapshots to subscribers.
 */
public interface AggregationEngine {

	void start();

	void stop();

	/**
	 * The invocation service and the market data transformer are passed in through setters rather
	 * than the constructor, so the implementation decides whether they must be set before start.
	 */
	void setBaseInvokationService(BaseInvokationService baseInvokationService);

	void setMarketDataTransformer(MarketDataTransformer marketDataTransformer);

	void onMarketDataRequest(MarketDataRequest mdr);

	void onCancelMarketDataRequest(CancelMarketDataRequest cmdr);

	void onMarketDataSnapshot(MarketDataSnapshot mds);

	/**
	 * Takes the same argument type as onMarketDataRequest; rollbackCancelMarketDataRequest pairs
	 * with onCancelMarketDataRequest in the same way.
	 */
	void rollbackMarketDataRequest(MarketDataRequest mdr);

	void rollbackCancelMarketDataRequest(CancelMarketDataRequest cmdr);

	boolean isSubscribed(MarketDataRequest mdr);

	Collection<MarketDataRequest> getAllMarketDataRequests();

	MarketDataSnapshot snapshotMarket(MarketDataRequest mdr);

	/**
	 * IllegalArgumentException is unchecked, so callers are not forced to handle it; the throws
	 * clause here and on removeMarketListener only documents it.
	 */
	void registerMarketListener(MarketDataRequest mdr, MarketListener marketListener) throws IllegalArgumentException;

	void removeMarketListener(CancelMarketDataRequest cmdr, MarketListener marketListener) throws IllegalArgumentException;

	boolean isMarketListenerRegistered(SecurityID securityID, UserID observer, MarketListener marketListener);

	void forceResendMarketDataSnapshot(SecurityID securityID, UserID contributor);

	void haltMarketData(UserID userID, SecurityID securityID, String reason);

	void restoreMarketData(UserID userID, SecurityID securityID);

	void invalidateDistribution(UserID subscriber, MDReqID mdReqID);

	void invalidateRequest(UserID subscriber, MDReqID mdReqID);

	void resetInstrumentStats(SecurityID securityID);

	void onUserConnection(User user);

	void onUserDisconnection(User user);

	/**
	 * Receives the gateway restate message together with the affected user.
	 */
	void onUserRestate(User user, GatewayRestate gatewayRestate);
}
