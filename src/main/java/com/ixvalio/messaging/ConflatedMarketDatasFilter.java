package com.ixvalio.messaging;

import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messaging.peer2peer.AbstractPeerManager;
import com.ixvalio.messaging.peer2peer.Peer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds back a snapshot whose content is the same as the last one sent on the same subscription
 * (target user and MDReqID), so a peer only gets rates that changed. The content is compared
 * through a hash code calculator; without one, or while the filter is stopped, every snapshot
 * passes.
 */
public class ConflatedMarketDatasFilter implements MarketDatasFilter {

	private static final Logger log = LoggerFactory.getLogger(ConflatedMarketDatasFilter.class);

	/**
	 * Computes the hash of a snapshot's content: two snapshots with the same hash are the same
	 * rate.
	 */
	public interface MarketDataHashCodeCalculator {
		int calculate(MarketDataSnapshot mds);
	}

	/**
	 * Hashes the price and quantity of every bid and offer entry, in order.
	 */
	public static class DefaultHashCodeCalculator implements MarketDataHashCodeCalculator {
		@Override
		public int calculate(MarketDataSnapshot mds) {
			// The bids are folded in first, then the offers from 31 times that. Entry order
			// counts. With no entries the hash is 31 * 17 = 527.
			int hash = hash(17, mds.getBidEntries());
			return hash(31 * hash, mds.getOfferEntries());
		}

		private static int hash(int hash, List<MarketDataEntry> entries) {
			// A null list adds nothing, so a null list and an empty one hash the same.
			if (entries != null) {
				for (MarketDataEntry entry : entries) {
					hash = 31 * hash + Objects.hash(entry.getPrice(), entry.getQuantity());
				}
			}
			return hash;
		}
	}

	/**
	 * The key is [targetSubID, MDReqID]. Lists compare element by element, so a key built anew for
	 * the same subscription finds the same entry.
	 */
	private final Map<List<Object>, Integer> lastSentHashes = new ConcurrentHashMap<List<Object>, Integer>();
	private MarketDataHashCodeCalculator marketDataHashCodeCalculator;
	private AbstractPeerManager peerManager;
	private volatile boolean started;

	public void setMarketDataHashCodeCalculator(MarketDataHashCodeCalculator marketDataHashCodeCalculator) {
		this.marketDataHashCodeCalculator = marketDataHashCodeCalculator;
	}

	@Override
	public void setPeerManager(AbstractPeerManager peerManager) {
		this.peerManager = peerManager;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		// Clearing the hashes means that after a restart the first snapshot of each subscription
		// is sent again.
		started = false;
		lastSentHashes.clear();
	}

	@Override
	public void filterMessage(Peer peer, MarketDataSnapshot mds) {
		// The calculator is read once, so the null check and the call use the same one even if it
		// is replaced meanwhile.
		final MarketDataHashCodeCalculator calculator = marketDataHashCodeCalculator;
		if (started && calculator != null) {
			final List<Object> key = Arrays.<Object>asList(mds.getMessageRouting().getTargetSubID(), mds.getMDReqID());
			final Integer hash = calculator.calculate(mds);
			// put stores the new hash and returns the old one in one step. The first snapshot of a
			// key gets null back and is sent.
			if (hash.equals(lastSentHashes.put(key, hash))) {
				if (log.isDebugEnabled()) {
					log.debug("Unchanged snapshot held back for {}", key);
				}
				return;
			}
		}
		peer.sendMessage(mds);
	}

	@Override
	public void removeFilter(MarketDataReport report) {
		// Forgets the subscription, so if it is opened again under the same key its first snapshot
		// is not held back.
		lastSentHashes.remove(Arrays.<Object>asList(report.getMessageRouting().getTargetSubID(), report.getMDReqID()));
	}

	@Override
	public String toString() {
		return "ConflatedMarketDatasFilter{started=" + started + ", hashCodeCalculator="
				+ (marketDataHashCodeCalculator == null ? null : marketDataHashCodeCalculator.getClass().getSimpleName())
				+ ", peerManager=" + (peerManager != null) + ", subscriptions=" + lastSentHashes.size() + "}";
	}
}
