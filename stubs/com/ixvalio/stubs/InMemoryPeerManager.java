/*
 * Stand-in for the peer-to-peer transport (the product's concrete AbstractPeerManager over its
 * server adapters), which is not part of this program. Peers live in this process: a caller opens
 * them, static ones with their users bound, and reads what the server sent to each peer.
 */
package com.ixvalio.stubs;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.fields.PeerID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messaging.peer2peer.AbstractPeerManager;
import com.ixvalio.messaging.peer2peer.Peer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Peer manager whose peers are in memory; messages sent to a peer wait in its queue until read.
 */
public class InMemoryPeerManager extends AbstractPeerManager {

	private final AtomicLong peerIDs = new AtomicLong();

	/**
	 * Opens a dynamic peer, as a client connection does before its logon.
	 */
	public Peer connectPeer(String address) {
		final Peer peer = new Peer(nextPeerID(), null, address, false);
		registerPeer(peer);
		return peer;
	}

	/**
	 * Opens a static peer with the given users bound to it, as configured static peers are.
	 */
	public Peer connectStaticPeer(String address, UserID... userIDs) {
		final Peer peer = new Peer(nextPeerID(), null, address, true);
		registerStaticPeer(peer, Arrays.asList(userIDs));
		return peer;
	}

	public void disconnect(Peer peer) {
		unregisterPeer(peer);
	}

	/**
	 * Takes the messages sent to the peer and not yet taken, oldest first.
	 */
	public List<Message> takeMessages(PeerID peerID) {
		final List<Message> messages = new ArrayList<Message>();
		final Peer peer = getPeer(peerID);
		if (peer != null) {
			for (Message m = peer.pollMessage(); m != null; m = peer.pollMessage()) {
				messages.add(m);
			}
		}
		return messages;
	}

	private PeerID nextPeerID() {
		return PeerID.createPeerID("peer-" + peerIDs.incrementAndGet());
	}
}
