/*
 * Exposes peer and user administration by delegating to a UsersManager and an AbstractPeerManager,
 * both fixed at construction. Disconnecting a peer chains the user lookup, the logout and the
 * unregistration. User status queries build a complete one-packet reply that reports failure
 * instead of throwing. Outgoing messages go through the current transaction rather than through
 * either manager.
 */
package com.ixvalio.core.peering;

import com.ixvalio.ibus.peer.PeeringController;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.PeerID;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.UserStatus;
import com.ixvalio.messages.structures.UserStatusList;
import com.ixvalio.messages.structures.UserStatusListRequest;
import com.ixvalio.messaging.peer2peer.AbstractPeerManager;
import com.ixvalio.messaging.peer2peer.Peer;
import com.ixvalio.st.commands.UserStatusListRequestCommand;
import com.ixvalio.st.common.data.PeerDesc;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.usermgt.UsersManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Class implementing a peering controller. */
public class PeeringControllerImpl implements PeeringController {
	/** Logger. */
	protected static final Logger log = LoggerFactory.getLogger("AbstractPeeringController");

	/** Users manager. */
	protected final UsersManager usersManager;

	/** Peer manager. */
	protected final AbstractPeerManager peerManager;

	/**
	 * Build an instance.
	 * 
	 * @param usersManager
	 *        Users manager
	 * @param peerManager
	 *        Peer manager
	 */
	public PeeringControllerImpl(UsersManager usersManager, AbstractPeerManager peerManager) {
		this.usersManager = usersManager;
		this.peerManager = peerManager;
	}

	/**
	 * Logs out the given users.
	 */
	public void disconnectUsers(List<UserID> userIds, UserID administratorID) {
		usersManager.logoutUsers(userIds, administratorID);
	}

	/**
	 * Logs out the users attached to the peer, then unregisters the peer.
	 */
	public void disconnectPeer(PeerID peerID, UserID administratorID) {
		// The attached user IDs are read and logged out first, while the peer is still registered
		// with the peer manager; only then is the peer looked up and unregistered.
		disconnectUsers(getUserIdsForPeer(peerID), administratorID);
		peerManager.unregisterPeer(peerManager.getPeer(peerID));
	}

	/**
	 * Returns the IDs of the users attached to the peer.
	 */
	public List<UserID> getUserIdsForPeer(PeerID peerID) {
		// Copies the peer manager's iterator into a fresh list, so callers get a detached
		// snapshot; a peer with no attached users yields an empty list.
		ArrayList<UserID> userIDs = new ArrayList<UserID>();

		Iterator<UserID> i = peerManager.getAttachedUserIDsToPeerID(peerID);
		while(i.hasNext()) {
			userIDs.add(i.next());
		}
		return userIDs;
	}

	/**
	 * Returns the IDs of all known peers.
	 */
	public List<PeerID> getPeerIds() {
		List<PeerID> peerIDs = new ArrayList<PeerID>();
		for(Peer peer : peerManager.getPeers()) {
			peerIDs.add(peer.getPeerID());
		}
		return peerIDs;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isUserConnected(UserID userID) {
		return usersManager.isConnected(userID);
	}

	/**
	 * Any Throwable from the command, including errors, is caught; the reply then carries KO, the
	 * exception message as reason (possibly null) and an empty status list instead of propagating.
	 */
	public UserStatusList getUserStatus(UserStatusListRequest userStatusListRequest) {
		UserStatusListRequestCommand userStatusListRequestCommand = new UserStatusListRequestCommand(userStatusListRequest,
				usersManager);
		UserStatusList userStatusList = STMessageFactory.newUserStatusList();
		List<UserStatus> userStatus = null;
		try {
			userStatus = userStatusListRequestCommand.getUserStatus();
			userStatusList.setStatus(QueryStatus.OK());
		} catch (Throwable th) {
			userStatus = Collections.emptyList();
			userStatusList.setStatus(QueryStatus.KO());
			userStatusList.setReason(th.getMessage());
		}
		userStatusList.setUserStatuses(userStatus);
		// Every reply is a single, final packet that echoes the request's USLReqID so the caller
		// can match it to its request.
		userStatusList.setLastPacket(true);
		userStatusList.setUSLReqID(userStatusListRequest.getUSLReqID());

		return userStatusList;
	}

	public void sendMessage(Message message) {
		// Requires a transaction to be current when called; the message is handed to it instead of
		// being sent directly.
		AbstractTransaction.getCurrent().sendMessage(message);

	}

	public PeerDesc getPeerDesc(PeerID peerID) {
		return peerManager.getPeer(peerID);
	}
}
