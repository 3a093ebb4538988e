package com.ixvalio.messaging.peer2peer;

import com.ixvalio.messages.fields.PeerID;
import com.ixvalio.messages.fields.UserID;

/**
 * Told by the peer manager about peers coming and going and about users bound to them.
 */
public interface PeerManagerListener {

	void onPeerRegistration(Peer peer);

	void onPeerUnregistration(Peer peer);

	void onExpiredPeerUnregistration(Peer peer);

	void onStaticPeerConnected(Peer peer);

	/**
	 * Unlike the registration callbacks, these take IDs rather than a Peer.
	 */
	void onInvalidUserPeer(PeerID peerID, UserID userID);

	void onHeartBeatFailure(PeerID peerID);

	void onUserBoundToPeer(PeerID peerID, UserID userID);

	void onBeforeUserUnboundFromPeer(PeerID peerID, UserID userID);

	void onUserUnboundFromPeer(PeerID peerID, UserID userID);
}
