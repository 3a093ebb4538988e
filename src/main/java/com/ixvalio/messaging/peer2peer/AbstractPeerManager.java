package com.ixvalio.messaging.peer2peer;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.PeerID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the peers by id, the users attached to them and the peers of users who just logged out,
 * and tells its listeners about every change. The transport that opens and closes peers is the
 * subclass's: it calls registerPeer, registerStaticPeer, unregisterPeer and
 * unregisterExpiredPeer.
 */
public abstract class AbstractPeerManager {

	private static final Logger log = LoggerFactory.getLogger(AbstractPeerManager.class);

	/**
	 * Listeners can be added while another thread notifies them. Each notifying loop goes over a
	 * snapshot of the list.
	 */
	private final List<PeerManagerListener> listeners = new CopyOnWriteArrayList<PeerManagerListener>();
	private final Map<PeerID, Peer> peers = new ConcurrentHashMap<PeerID, Peer>();
	private final Map<UserID, Peer> attachedPeers = new ConcurrentHashMap<UserID, Peer>();
	private final Map<UserID, User> attachedUsers = new ConcurrentHashMap<UserID, User>();
	private final Map<UserID, Peer> disconnectedPeers = new ConcurrentHashMap<UserID, Peer>();
	private volatile boolean autoLogin;

	public void addPeerManagerListener(PeerManagerListener listener) {
		listeners.add(listener);
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	/**
	 * Registers a dynamic or static peer, without users.
	 */
	public void registerPeer(Peer peer) {
		// A peer with an id already in use replaces the earlier one. Because of the identity check
		// in unregisterPeer, closing the earlier peer then does nothing.
		peers.put(peer.getPeerID(), peer);
		log.info("Peer registered: {}", peer);
		for (PeerManagerListener listener : listeners) {
			listener.onPeerRegistration(peer);
		}
	}

	/**
	 * Registers a static peer and binds the users it is configured for, then tells the listeners
	 * the static peer is connected.
	 */
	public void registerStaticPeer(Peer peer, Collection<UserID> userIDs) {
		registerPeer(peer);
		// userIDs must not be null. The bind passes no User, so these ids get no entry in
		// attachedUsers.
		for (UserID userID : userIDs) {
			bind(peer, userID, null);
		}
		// Sent only after every configured user is bound.
		for (PeerManagerListener listener : listeners) {
			listener.onStaticPeerConnected(peer);
		}
	}

	/**
	 * Unregisters a peer whose connection closed: the listeners are told while its users are still
	 * attached, then the users left are detached. A null or unknown peer is ignored.
	 */
	public void unregisterPeer(Peer peer) {
		// Compares by identity, so closing a stale peer whose id now belongs to a newer one leaves
		// the newer peer in place.
		if (peer == null || peers.get(peer.getPeerID()) != peer) {
			return;
		}
		for (PeerManagerListener listener : listeners) {
			listener.onPeerUnregistration(peer);
		}
		removePeer(peer);
	}

	/**
	 * Unregisters a peer that stopped answering (heart beats lost).
	 */
	public void unregisterExpiredPeer(Peer peer) {
		if (peer == null || peers.get(peer.getPeerID()) != peer) {
			return;
		}
		for (PeerManagerListener listener : listeners) {
			listener.onExpiredPeerUnregistration(peer);
		}
		removePeer(peer);
	}

	private void removePeer(Peer peer) {
		// Users are detached, with their events, before the peer leaves the map, so getPeer still
		// finds the peer while that happens.
		Iterator<UserID> users = peer.getAttachedUserIds();
		while (users.hasNext()) {
			detachUserFromPeer(users.next());
		}
		peers.remove(peer.getPeerID());
		log.info("Peer unregistered: {}", peer);
	}

	public Peer getPeer(PeerID peerID) {
		return peerID == null ? null : peers.get(peerID);
	}

	public Collection<Peer> getPeers() {
		// A read-only view, not a copy: it reflects later registrations and removals.
		return Collections.unmodifiableCollection(peers.values());
	}

	/**
	 * Binds a logged-on user to the peer of its session; a user bound elsewhere is moved. An
	 * unknown peer is reported to the listeners as an invalid user peer.
	 */
	public void attachUserToPeer(PeerID peerID, User user) {
		final Peer peer = getPeer(peerID);
		if (peer == null) {
			// user must not be null, because its id is read both for this log line and for the
			// listeners.
			log.warn("Cannot attach user #{} to unknown peer {}", user.getUserID(), peerID);
			for (PeerManagerListener listener : listeners) {
				listener.onInvalidUserPeer(peerID, user.getUserID());
			}
			return;
		}
		bind(peer, user.getUserID(), user);
	}

	private void bind(Peer peer, UserID userID, User user) {
		final Peer previous = attachedPeers.get(userID);
		// A user bound to another peer is first detached from it, with the usual unbind events,
		// and then bound here.
		if (previous != null && previous != peer) {
			detachUserFromPeer(userID);
		}
		// With no User given, the stored entry is kept when binding to the same peer. After a move
		// it was just removed, so the id is then known without a login.
		if (user != null) {
			attachedUsers.put(userID, user);
		}
		attachedPeers.put(userID, peer);
		// The user is connected again, so any peer kept for its logout is dropped.
		disconnectedPeers.remove(userID);
		peer.attachUser(userID);
		// Fired on every bind, including a repeated bind of a user to the peer it is already on.
		for (PeerManagerListener listener : listeners) {
			listener.onUserBoundToPeer(peer.getPeerID(), userID);
		}
	}

	public void detachUserFromPeer(UserID userID) {
		final Peer peer = getAttachedPeer(userID);
		if (peer == null) {
			return;
		}
		// Fired while the user is still attached, so listeners can still reach it through its
		// peer.
		for (PeerManagerListener listener : listeners) {
			listener.onBeforeUserUnboundFromPeer(peer.getPeerID(), userID);
		}
		attachedPeers.remove(userID);
		attachedUsers.remove(userID);
		peer.detachUser(userID);
		for (PeerManagerListener listener : listeners) {
			listener.onUserUnboundFromPeer(peer.getPeerID(), userID);
		}
	}

	public Peer getAttachedPeer(UserID userID) {
		return userID == null ? null : attachedPeers.get(userID);
	}

	public boolean isConnected(UserID userID) {
		return userID != null && attachedPeers.containsKey(userID);
	}

	public Iterator<UserID> getAttachedUserIDsToPeerID(PeerID peerID) {
		final Peer peer = getPeer(peerID);
		return peer == null ? Collections.<UserID>emptyIterator() : peer.getAttachedUserIds();
	}

	public List<UserID> getConnectedUserIDs() {
		// A copy, so the caller may keep or change it without affecting the map.
		return new ArrayList<UserID>(attachedPeers.keySet());
	}

	/**
	 * The users attached to a peer. A user bound by a static peer is known by its id only: its
	 * entry carries no login.
	 */
	public List<User> getConnectedUsers() {
		final List<User> users = new ArrayList<User>();
		for (UserID userID : attachedPeers.keySet()) {
			final User user = attachedUsers.get(userID);
			// A user bound by a static peer is given an id-only User, built with a null login.
			users.add(user != null ? user : STMessageFactory.newUser(userID, (String) null));
		}
		return users;
	}

	/**
	 * Keeps the peer a user just left so that its logout response can still reach it.
	 */
	public void addDisconnectedPeer(Peer peer, UserID userID) {
		// Null arguments are ignored. A later logout of the same user replaces the peer stored for
		// it.
		if (peer != null && userID != null) {
			disconnectedPeers.put(userID, peer);
		}
	}

	public Peer removeDisconnectedPeer(UserID userID) {
		// Removes the entry as it returns it, so each kept peer is handed out once.
		return userID == null ? null : disconnectedPeers.remove(userID);
	}
}
