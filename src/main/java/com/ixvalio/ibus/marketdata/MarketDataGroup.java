package com.ixvalio.ibus.marketdata;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Group of subscriptions of one instrument that receive the same transformed market. Subclasses tell which requests belong to the group, the requests it sends out and how snapshots are transformed into cachedMds.
 */
public abstract class MarketDataGroup {

	/**
	 * The request the group was created from; the group's instrument is taken from it.
	 */
	protected final MarketDataRequest marketDataRequest;
	/**
	 * Built empty for the instrument; subclasses fill it as they transform snapshots.
	 */
	protected final MarketDataSnapshot cachedMds;
	/**
	 * Copy-on-write, so requests can be added or removed while another thread iterates the list.
	 */
	private final List<MarketDataRequestInfo> marketDataRequestInfos = new CopyOnWriteArrayList<MarketDataRequestInfo>();
	private String origin;

	public MarketDataGroup(MarketDataRequest mdr) {
		this.marketDataRequest = mdr;
		this.cachedMds = STMessageFactory.newMarketDataSnapshot(mdr.getSecurityDefinition());
	}

	public abstract boolean corresponds(MarketDataRequest mdr);

	public abstract List<MarketDataRequest> getOutgoingMarketDataRequests();

	public abstract MarketDataSnapshot transform(MarketDataSnapshot mds);

	/**
	 * Called when the group is dropped.
	 */
	public abstract void notifyDiscarded();

	public SecurityID getSecurityID() {
		// Needs the founding request to carry a security definition.
		return marketDataRequest.getSecurityDefinition().getSecurityID();
	}

	/**
	 * The transformed market, empty until the first transform.
	 */
	public MarketDataSnapshot getCachedMDS() {
		return cachedMds;
	}

	public void addChildMarketDataRequestInfo(MarketDataRequestInfo requestInfo) {
		// Sets the back-reference first, so the info points at this group by the time it is
		// listed.
		requestInfo.setMarketDataGroup(this);
		marketDataRequestInfos.add(requestInfo);
	}

	public void removeMarketDataRequestInfo(MarketDataRequestInfo requestInfo) {
		// The info keeps its reference to this group.
		marketDataRequestInfos.remove(requestInfo);
	}

	public List<MarketDataRequestInfo> getMarketDataRequestInfos() {
		// The live list, not a copy; an iteration sees the list as it was when the iteration
		// started.
		return marketDataRequestInfos;
	}

	public boolean isMarketDataRequestInfoEmpty() {
		return marketDataRequestInfos.isEmpty();
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + getSecurityID() + ", origin=" + origin + ", requests=" + marketDataRequestInfos.size() + "}";
	}
}
