/*
 * Holds one subscription served by a market data group and builds, once, the snapshot that carries
 * its updates. That snapshot is created for the requested instrument, stamped with the request ID,
 * addressed back to the requester, and given only the conflation settings the request sets. The
 * other getters read straight from the request. The group link is filled in by
 * MarketDataGroup.addChildMarketDataRequestInfo.
 */
package com.ixvalio.ibus.marketdata;

import com.ixvalio.ibus.feed.MarketListener;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.SecurityDefinition;
import java.util.Map;
import java.util.Set;

/**
 * A subscription served by a market data group: the request, its optional listener, its group and the snapshot reused for each of its updates.
 */
public class MarketDataRequestInfo {

	private final MarketDataRequest marketDataRequest;
	private final MarketListener marketListener;
	/**
	 * Final and built in the constructor, so getMarketDataSnapshot always returns the same
	 * instance.
	 */
	private final MarketDataSnapshot marketDataSnapshot;
	/**
	 * Null until a group adds this info. Removing the info from the group does not clear it.
	 */
	private MarketDataGroup marketDataGroup;

	public MarketDataRequestInfo(MarketDataRequest marketDataRequest, MarketListener marketListener) {
		this.marketDataRequest = marketDataRequest;
		this.marketListener = marketListener;
		this.marketDataSnapshot = STMessageFactory.newMarketDataSnapshot(marketDataRequest.getSecurityDefinition());
		this.marketDataSnapshot.setMDReqID(marketDataRequest.getMDReqID());
		// The snapshot's target is the request's sender, so updates go back to whoever subscribed.
		this.marketDataSnapshot.getMessageRouting().setTargetSubID(marketDataRequest.getMessageRouting().getSenderSubID());
		// Each conflation field is copied only if the request sets it; unset fields keep the new
		// snapshot's own values.
		if (marketDataRequest.isSetConflationEnabled()) {
			this.marketDataSnapshot.setConflationEnabled(marketDataRequest.getConflationEnabled());
		}
		if (marketDataRequest.isSetConflationPeriod()) {
			this.marketDataSnapshot.setConflationPeriod(marketDataRequest.getConflationPeriod());
		}
		if (marketDataRequest.isSetConflationType()) {
			this.marketDataSnapshot.setConflationType(marketDataRequest.getConflationType());
		}
	}

	public MarketDataRequest getMarketDataRequest() {
		return marketDataRequest;
	}

	public MarketListener getMarketListener() {
		return marketListener;
	}

	public MarketDataSnapshot getMarketDataSnapshot() {
		return marketDataSnapshot;
	}

	public MarketDataGroup getMarketDataGroup() {
		return marketDataGroup;
	}

	public void setMarketDataGroup(MarketDataGroup marketDataGroup) {
		this.marketDataGroup = marketDataGroup;
	}

	public MDReqID getMDReqID() {
		return marketDataRequest.getMDReqID();
	}

	public UserID getSenderSubID() {
		return marketDataRequest.getMessageRouting().getSenderSubID();
	}

	public SecurityDefinition getSecurityDefinition() {
		return marketDataRequest.getSecurityDefinition();
	}

	public SecurityID getSecurityID() {
		return marketDataRequest.getSecurityDefinition().getSecurityID();
	}

	/**
	 * These getters read the request, not the snapshot, and skip the isSet checks the constructor
	 * makes.
	 */
	public boolean getMarketChangeFeedbackEnabled() {
		return marketDataRequest.getMarketChangeFeedbackEnabled();
	}

	public boolean getMarketDataConflationEnabled() {
		return marketDataRequest.getConflationEnabled();
	}

	public int getMarketDataConflationPeriod() {
		return marketDataRequest.getConflationPeriod();
	}

	public Set<Map.Entry<String, Object>> getMdrCustomFields() {
		return marketDataRequest.getCustomFields();
	}

	@Override
	public String toString() {
		return "MarketDataRequestInfo{" + getSenderSubID() + "/" + getMDReqID() + "}";
	}
}
