/*
 * Routes each outgoing message to one or more peers. Every message is first handed to each
 * producer listener, each call timed by a shared latency monitor, and only then routed by codec
 * type. Depending on the type, the target is the peer attached to the message's target sub id, a
 * peer named by a PeerID inside the message, a disconnected peer, or every peer by broadcast.
 * Market data snapshots pass through the market data filter when one is configured, and some
 * successful reports remove a filter. Errors from sending to a peer are logged, not thrown.
 */
package com.ixvalio.st.server;

import com.ixvalio.ibus.remoting.MessageProducerListener;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.fields.MDRequestType;
import com.ixvalio.messages.fields.PeerID;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.LogonResponse;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.NodeStatusReport;
import com.ixvalio.messaging.MarketDatasFilter;
import com.ixvalio.messaging.peer2peer.AbstractPeerManager;
import com.ixvalio.messaging.peer2peer.Peer;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.services.BaseInvokationService;
import com.ixvalio.st.config.engine.EngineConfiguration;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Distributes outgoing messages. Sends messages to the corresponding Peers or broadcasts them to all Peers.
 */
public class MessageBroker implements BaseInvokationService {

	private static final Logger log = LoggerFactory.getLogger("MessageBroker");

	private final AbstractPeerManager abstractPeerManager;
	private final MarketDatasFilter marketDatasFilter;
	private final List<MessageProducerListener> messageProducerListeners;

	private static final LatencyMonitor messageProducerListenerLatencyMonitor 
		= Monitor.getLatencyMonitor("MessageProducerListener_onMessageProcessingLatency");

	public MessageBroker(AbstractPeerManager abstractPeerManager, MarketDatasFilter marketDatasFilter,
			List<MessageProducerListener> messageProducerListeners, EngineConfiguration conf) {
		this.abstractPeerManager = abstractPeerManager;
		this.marketDatasFilter = marketDatasFilter;
		this.messageProducerListeners = messageProducerListeners;
	}

	/**
	 * A null id returns null without asking the peer manager, which callers treat as an unknown
	 * peer.
	 */
	private final Peer getPeer(PeerID peerID) {
		if (peerID == null)
			return null;
		else
			return abstractPeerManager.getPeer(peerID);
	}

	/**
	 * Resolves the peer attached to a user id rather than a peer by its own id.
	 */
	private final Peer getPeer(UserID targetSubID) {
		if (targetSubID == null)
			return null;
		else
			return abstractPeerManager.getAttachedPeer(targetSubID);
	}

	@Override
	public final void sendMessage(Message message) {
		Peer peer = null;
		// Listeners see every message, including those later dropped because no peer is found.
		notifyOutgoingMessage(message);
		final UserID targetSubID = message.getMessageRouting().getTargetSubID();
	
		switch (message.getCodecType()) {
		// sent only to the peer attached to the target sub id
		case 19:
		case 62:
		case 92:
			// For codec types 19, 62 and 92 there is no broadcast fallback: without an attached
			// peer the message is only logged.
			peer = getPeer(targetSubID);
			if (peer != null) {
				invokeOnPeer(peer, message);
			} else {
				log.warn("Invalid targetSubID: {} for message: {}", targetSubID, message);
			}
			break;
		
		// market data snapshot
		case 59:
			peer = getPeer(targetSubID);
			if (peer != null) {
				final MarketDataSnapshot mds = (MarketDataSnapshot) message;
				// When a filter exists, it alone decides delivery of the snapshot; the message is
				// not sent directly here.
				if (marketDatasFilter != null) {
					marketDatasFilter.filterMessage(peer, mds);
				} else {
					invokeOnPeer(peer, message);
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug(
							message.getClass().getSimpleName() + " sent to an invalid targetSubID: " + targetSubID);
				}
			}
			break;
		
		// market data report
		case 60:
			peer = getPeer(targetSubID);
			final MarketDataReport report = (MarketDataReport) message;
			// The filter is removed only for a CMDR request type with OK status, and the report is
			// still delivered afterwards if the peer exists.
			if (marketDatasFilter != null && MDRequestType.CMDR().equals(report.getRequestType())
					&& Status.OK().equals(report.getStatus())) {
				marketDatasFilter.removeFilter(report);
			}
	
			// we allow report to be sent to non-existing peer
			if (peer != null) {
				invokeOnPeer(peer, message);
			}
			break;
	
		// logon response
		case 84:
			final PeerID peerID = ((LogonResponse) message).getPeerID();
			peer = getPeer(peerID);
			if (peer != null) {
				invokeOnPeer(peer, message);
			} else {
				log.warn("Invalid PeerID : {} for message: {}", peerID, message);
			}
			break;
	
		case 86:
			peer = getPeer(targetSubID);
			if (peer == null) {
				// peer no longer attached, fall back to the disconnected peers
				peer = abstractPeerManager.removeDisconnectedPeer(targetSubID);
			}
	
			if (peer != null) {
				invokeOnPeer(peer, message);
			}
			break;
	
		// node status report
		case 95:
			// The target comes from the report's own PeerID, not the target sub id, and an unknown
			// peer turns the message into a broadcast.
			peer = getPeer(((NodeStatusReport) message).getPeerID());
	
			if (peer != null) {
				invokeOnPeer(peer, message);
			} else {
				broadcast(message);
			}
			break;
	
		default:
			// A message with no target sub id goes to every peer known to the manager.
			if (targetSubID == null) { // all peers
				broadcast(message);
			} else {
				peer = getPeer(targetSubID);
				if (peer != null) {
					invokeOnPeer(peer, message);
				} else {
					log.warn("Invalid targetSubID: {} for message: {}", targetSubID, message);
				}
			}
		}
	}

	private void notifyOutgoingMessage(Message message) {
		if(messageProducerListeners!=null){
			// Listeners run in list order, and the finally block stops the monitor even when a
			// listener throws; that exception then leaves sendMessage before any routing happens.
			for(int i = 0;i != messageProducerListeners.size();i++) { 
				final MessageProducerListener messageListener = messageProducerListeners.get(i);
				
				messageProducerListenerLatencyMonitor.start();			
				try {
					messageListener.onMessage(message);
				} finally {
					messageProducerListenerLatencyMonitor.stop();
				}
			}
		}
	}

	private void broadcast(Message message) {
		for (Peer peer : abstractPeerManager.getPeers()) {
			invokeOnPeer(peer, message);
		}
	}
	
	private void invokeOnPeer(Peer peer, Message message) {
		// A peer without a PeerID is skipped with a warning, and a send exception is only logged,
		// so a broadcast still reaches the remaining peers.
		if (peer != null && peer.getPeerID() != null) {
			try {
				peer.sendMessage(message);
			} catch (Exception e) {
				log.error("Error during peer request transmission: peerID=" + peer.getPeerID() + ", message={}", message, e);
			}
		} else {
			log.warn("Invalid Peer: {} for message: {}", peer, message);
		}
	}
}
