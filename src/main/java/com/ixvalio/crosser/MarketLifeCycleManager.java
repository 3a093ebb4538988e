/*
 * Tracks whether trading is open or suspended, both for the engine as a whole and for each
 * security. Each state sits in a MarketState holder, created lazily on first lookup and kept in
 * the map from then on, and every holder starts OPENED. Transitions are single compare-and-set
 * steps, so when two callers race, only one wins each switch.
 */
package com.ixvalio.crosser;

import com.ixvalio.messages.fields.LocalTradingStatus;
import com.ixvalio.messages.fields.SecurityID;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

public class MarketLifeCycleManager {
	
	private final ConcurrentMap<SecurityID, MarketState> marketStateBySecID =
		new ConcurrentHashMap<SecurityID, MarketState>();
	
	private final MarketState globalMarketState = new MarketState();

	public MarketState getMarketState(SecurityID secID) {
		// Two threads may both miss here and each build a holder; putIfAbsent keeps the first one
		// stored and the loser adopts it, so each SecurityID maps to exactly one holder.
		MarketState marketState = marketStateBySecID.get(secID);
		if (marketState== null) {
			marketState= new MarketState();
			MarketState tmp= marketStateBySecID.putIfAbsent(secID, marketState);
			if (tmp != null) {
				marketState= tmp;
			}				
		}
		return marketState;		
	}
	public LocalTradingStatus getEngineState() {
		return globalMarketState.get();
	}
	/**
	 * Holder for a market state. This class allows nice atomic switch between all legal market states
	 */
	public class MarketState {
		AtomicReference<LocalTradingStatus> status =
		new AtomicReference<LocalTradingStatus>(LocalTradingStatus.OPENED());

		public LocalTradingStatus get() { return status.get(); }
	}

	/**
	 * Only OPENED to SUSPENDED succeeds, and it returns false if the engine is already suspended;
	 * per-security states are left untouched.
	 */
	public boolean suspendEngine() { return globalMarketState.status.compareAndSet(LocalTradingStatus.OPENED(), LocalTradingStatus.SUSPENDED()); }

	public boolean resumeEngine() { return globalMarketState.status.compareAndSet(LocalTradingStatus.SUSPENDED(), LocalTradingStatus.OPENED()); }

	public boolean suspendMarket(SecurityID secID) {
		// An unknown secID gets a fresh OPENED holder here, so the first suspend call for it
		// returns true.
		MarketState marketState= getMarketState(secID);		
		return marketState.status.compareAndSet(LocalTradingStatus.OPENED(), LocalTradingStatus.SUSPENDED());
	}

	public boolean openMarket(SecurityID secID) {
		MarketState marketState= getMarketState(secID);		
		return marketState.status.compareAndSet(LocalTradingStatus.SUSPENDED(), LocalTradingStatus.OPENED());
	}
}
