/*
 * Adapts an AggregationEngine to the AggregationController interface by forwarding every call to
 * the engine given at construction, with the same arguments and, where there is one, the engine's
 * return value. The class holds no state beyond that engine reference and adds no checks, locking
 * or error handling, so every rule and failure comes from the engine. Two calls change name on the
 * way: injectMarketDataSnapshot goes to onMarketDataSnapshot and updateMarketDataRequest goes to
 * onMarketDataRequest.
 */
package com.ixvalio.st.aggregation;

import com.ixvalio.ibus.aggregation.AggregationController;
import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.feed.MarketListener;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;

import java.util.Collection;

/**
 * 
 * Implementation for AggregationController
 *
 */
public class AggregationControllerImpl implements AggregationController {
	
	/** engine every call is delegated to */
	private final AggregationEngine aggregationEngine;
	
	/**
	 * Default constructor
	 * @param aggregationEngine: mandatory; must not be {@code null}
	 */
	public AggregationControllerImpl(final AggregationEngine aggregationEngine) {
		// Nothing checks for null here, so a null engine only shows up as a NullPointerException
		// on the first forwarded call.
		this.aggregationEngine = aggregationEngine;
	}

	@Override
	public boolean isMarketListenerRegistered(SecurityID securityID, UserID observer, MarketListener marketListener) {
		return aggregationEngine.isMarketListenerRegistered(securityID, observer, marketListener);
	}

	@Override
	public void registerMarketListener(MarketDataRequest mdr, MarketListener marketListener) {
		aggregationEngine.registerMarketListener(mdr, marketListener);
	}

	@Override
	public void removeMarketListener(final CancelMarketDataRequest cmdr, final MarketListener marketListener) {
		aggregationEngine.removeMarketListener(cmdr, marketListener);
	}	
	
	@Override
	public MarketDataSnapshot snapshotMarket(final MarketDataRequest mdr) {
		return aggregationEngine.snapshotMarket(mdr);
	}
	
	@Override
	public void forceResendMarketDataSnapshot(SecurityID securityID, UserID contributorID) {
		aggregationEngine.forceResendMarketDataSnapshot(securityID, contributorID);
	}
	
	@Override
	public void injectMarketDataSnapshot(final MarketDataSnapshot message) {
		// An injected snapshot goes to the engine's onMarketDataSnapshot handler, as there is no
		// separate inject method on the engine.
		aggregationEngine.onMarketDataSnapshot(message);
	}

	@Override
	public void haltMarketData(UserID userID, SecurityID securityID, String text){
		aggregationEngine.haltMarketData(userID, securityID, text);
	}

	@Override
	public void updateMarketDataRequest(MarketDataRequest mdr) {
		// An update is passed to the engine's onMarketDataRequest handler; this controller keeps
		// no copy of the earlier request to compare with.
		aggregationEngine.onMarketDataRequest(mdr);
	}
	
	@Override
	public void restoreMarketData(UserID userID, SecurityID securityID){
		aggregationEngine.restoreMarketData(userID, securityID);
	}

	@Override
	public Collection<MarketDataRequest> getAllMarketDataRequests() {
		// The engine's collection is handed back directly, with no copying or filtering in this
		// class.
		return aggregationEngine.getAllMarketDataRequests();
	}

	@Override
	public void invalidateDistribution(UserID subscriber, MDReqID mdReqID) {
		aggregationEngine.invalidateDistribution(subscriber, mdReqID);
		
	}

	@Override
	public void invalidateRequest(UserID subscriber, MDReqID mdReqID) {
		aggregationEngine.invalidateRequest(subscriber, mdReqID);
	}
	
	@Override
	public void resetInstrumentStats(SecurityID securityID) {
		aggregationEngine.resetInstrumentStats(securityID);
	}
} //~ AggregationControllerImpl
