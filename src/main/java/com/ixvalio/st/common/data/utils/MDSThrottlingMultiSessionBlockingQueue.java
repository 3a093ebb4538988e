package com.ixvalio.st.common.data.utils;

import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.TradeInformation;
import com.ixvalio.util.concurrent.queue.ThrottlingMultiSessionsBlockingQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * Throttling queue of market data snapshots: a newer snapshot from the same source replaces the
 * one still waiting in its session, taking over the waiting one's trade informations so no trade
 * is lost. When the trade informations would exceed the threshold, or throttling is disabled, the
 * newer snapshot is queued after the waiting one instead.
 */
public abstract class MDSThrottlingMultiSessionBlockingQueue<K> extends ThrottlingMultiSessionsBlockingQueue<K, MarketDataSnapshot> {

	private final String name;
	private final String jmxRoot;
	private final boolean enabled;
	/**
	 * The most trade informations a merged snapshot may hold; volatile, so a change is seen by the
	 * queue's threads without locking.
	 */
	private volatile int tradeInfoThreshold = 50;

	public MDSThrottlingMultiSessionBlockingQueue(String name, String jmxRoot, boolean enabled) {
		this.name = name;
		this.jmxRoot = jmxRoot;
		this.enabled = enabled;
	}

	public void setTradeInfoThreshold(int tradeInfoThreshold) {
		this.tradeInfoThreshold = tradeInfoThreshold;
	}

	@Override
	protected boolean mayThrottle(K sessionKey, MarketDataSnapshot waiting, MarketDataSnapshot newer) {
		// With a threshold of 50, 30 waiting plus 20 newer merge, while 30 plus 21 are queued one
		// after the other.
		return enabled && count(waiting) + count(newer) <= tradeInfoThreshold;
	}

	@Override
	protected MarketDataSnapshot throttle(K sessionKey, MarketDataSnapshot waiting, MarketDataSnapshot newer) {
		mergeElements(sessionKey, waiting, newer);
		// The newer snapshot takes the waiting one's place, carrying both lists of trades.
		return newer;
	}

	/** Puts the trade informations of the older snapshot before those of the newer one. */
	@Override
	public void mergeElements(K sessionKey, MarketDataSnapshot oldElement, MarketDataSnapshot newElement) {
		if (count(oldElement) == 0) {
			// Nothing to keep: the newer snapshot's list is left as it is, even when null.
			return;
		}
		// A new list, so neither snapshot's own list is changed; older trades come first and keep
		// their order.
		List<TradeInformation> merged = new ArrayList<TradeInformation>(oldElement.getTradeInformations());
		if (count(newElement) > 0) {
			merged.addAll(newElement.getTradeInformations());
		}
		newElement.setTradeInformations(merged);
	}

	private static int count(MarketDataSnapshot mds) {
		List<TradeInformation> infos = mds.getTradeInformations();
		return infos == null ? 0 : infos.size();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{name=" + name + ", jmxRoot=" + jmxRoot + ", enabled=" + enabled
				+ ", size=" + size() + ", throttled=" + getThrottledCount() + "}";
	}
}
