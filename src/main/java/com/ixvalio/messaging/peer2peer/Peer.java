package com.ixvalio.messaging.peer2peer;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.fields.PeerID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messaging.ServerAdapter;
import com.ixvalio.st.common.data.PeerDesc;

import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One end point of the peer-to-peer messaging: a client session reached through a server
 * adapter, with the users attached to it. A static peer is declared in the configuration and
 * keeps its users; a dynamic one is opened by a client's logon. Messages sent to the peer wait in
 * its outgoing queue until its transport takes them.
 */
public class Peer implements PeerDesc {

	private final PeerID peerID;
	private final ServerAdapter serverAdapter;
	private final String address;
	private final boolean staticPeer;
	/**
	 * A copy-on-write set: iteration never throws while users are attached or detached elsewhere,
	 * and attaching the same user twice keeps a single entry.
	 */
	private final Set<UserID> attachedUserIds = new CopyOnWriteArraySet<UserID>();
	/**
	 * Unbounded and non-blocking: sendMessage never waits and pollMessage returns null when
	 * nothing is waiting, so senders and the transport can run on different threads.
	 */
	private final Queue<Message> outgoing = new ConcurrentLinkedQueue<Message>();

	public Peer(PeerID peerID, ServerAdapter serverAdapter, String address, boolean staticPeer) {
		this.peerID = peerID;
		this.serverAdapter = serverAdapter;
		this.address = address;
		this.staticPeer = staticPeer;
	}

	public PeerID getPeerID() {
		return peerID;
	}

	public ServerAdapter getServerAdapter() {
		return serverAdapter;
	}

	public String getAddress() {
		return address;
	}

	public boolean isStatic() {
		return staticPeer;
	}

	/**
	 * A snapshot iterator: users attached or detached while iterating are not seen.
	 */
	public Iterator<UserID> getAttachedUserIds() {
		return attachedUserIds.iterator();
	}

	void attachUser(UserID userID) {
		attachedUserIds.add(userID);
	}

	void detachUser(UserID userID) {
		attachedUserIds.remove(userID);
	}

	public void sendMessage(Message message) {
		outgoing.add(message);
	}

	/**
	 * Takes the oldest message sent to this peer and not yet taken, or null.
	 */
	public Message pollMessage() {
		return outgoing.poll();
	}

	@Override
	public String toString() {
		// The address part is left out when the address is null.
		return "Peer{peerID=" + peerID + (address != null ? ", address=" + address : "")
				+ ", static=" + staticPeer + ", users=" + attachedUserIds + "}";
	}
}
