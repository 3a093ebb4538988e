package com.ixvalio.messaging;

import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messaging.peer2peer.AbstractPeerManager;
import com.ixvalio.messaging.peer2peer.Peer;

/**
 * Decides which outgoing market data snapshots reach a peer.
 */
public interface MarketDatasFilter {

	/**
	 * Gives the filter the peer manager. The conflated filter uses it only to show in toString
	 * whether one was set.
	 */
	void setPeerManager(AbstractPeerManager peerManager);

	/**
	 * Sends the snapshot to the peer unless the filter holds it back.
	 */
	void filterMessage(Peer peer, MarketDataSnapshot mds);

	/**
	 * Forgets what the filter keeps for the subscription the (cancel) report closes.
	 */
	void removeFilter(MarketDataReport report);
}
