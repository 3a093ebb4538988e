/*
 * Processes a UserStatusList sent by a liquidity provider. For each listed user that is known and
 * has a stored LP status differing from the incoming one, it stores the new status through
 * UsersManager and collects what came back. If forwarding is enabled and something changed, the
 * changed statuses go to every other connected user in chunks. The message is then cut down to the
 * changed statuses and passed to UsersManager.onUserStatusList. Both early returns skip that final
 * notification.
 */
package com.ixvalio.st.commands;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.Profile;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.User;
import com.ixvalio.messages.structures.UserStatus;
import com.ixvalio.messages.structures.UserStatusList;
import com.ixvalio.st.commands.user.UserCommand;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.usermgt.UsersManager;
import com.ixvalio.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserStatusListCommand  extends UserCommand<UserStatusList>{
	private static final String NAME = "UserStatusListCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);
    
	/**
	 * Chunk size handed to Tools.splitList when outgoing statuses are split into separate
	 * UserStatusList packets.
	 */
	private final int maxPacketLength;
	
	public UserStatusListCommand(UserStatusList message, UsersManager usersManager, int maxPacketLength) {
		super(message);
		this.maxPacketLength = maxPacketLength;
	}

	/**
	 * Ready flags must match, and the custom field collections must have equal size and each
	 * contain all elements of the other. Element order is ignored.
	 */
	private boolean equals(UserStatus us1, UserStatus us2) {
		if (us1.getReady() != us2.getReady())
			return false;
		if (us1.getCustomFields().size() != us2.getCustomFields().size())
			return false;
		if (!us1.getCustomFields().containsAll(us2.getCustomFields()))
			return false;
		if (!us2.getCustomFields().containsAll(us1.getCustomFields()))
			return false;
		return true;
	}
	
	@Override
	protected void execute() {
		UserID senderSubID = message.getMessageRouting().getSenderSubID();
		User senderUser = usersManager.getUser(senderSubID);
		// Senders with any profile other than liquidity provider make the command a no-op: nothing
		// is stored, sent or notified.
		if (!senderUser.getProfile().equals(Profile.LIQUIDITY_PROVIDER())) {
			return;
		}
		List<UserStatus> updatedUserStatuses = new ArrayList<UserStatus>();
		for (UserStatus userStatus : message.getUserStatuses()) {
			if (usersManager.getUser(userStatus.getUserID()) == null)
				continue;
			// Users with no stored LP status are skipped, as are statuses identical to the stored
			// one, so only real changes reach updateUserStatus.
			UserStatus lpStatus = usersManager.getLPStatus(userStatus.getUserID());
			if (lpStatus == null) {
				continue;
			}
			if (equals(lpStatus, userStatus))
				continue;
			// A null result from the manager leaves the status out of the forwarded list.
			UserStatus updatedUserStatus = usersManager.updateUserStatus(userStatus.getUserID(), userStatus);
			if (updatedUserStatus != null) {
				updatedUserStatuses.add(updatedUserStatus);
			}
		}
		
		// When forwarding is disabled or nothing changed, the method returns here, before
		// onUserStatusList is called.
		if (!AbstractTransaction.engineConfiguration.isForwardUserStatusList())
			return; //feature is disabled
		
		if (updatedUserStatuses.isEmpty())
			return; //no changes were done by the LP
		
		List<User> allConnectedUser = usersManager.getAllConnectedUsers();
		if (log.isInfoEnabled())
			log.info("Sending updatedUserStatuses to "+allConnectedUser.size()+" connected users: " + updatedUserStatuses);
		for (User connectedUser : allConnectedUser) {
			UserID connectedUserID = connectedUser.getUserID();
			// Connected users lacking an ID or a profile are skipped, and the sender never gets
			// its own update echoed back.
			if (connectedUserID == null || connectedUser.getProfile() == null) {
				continue;
			} 
			if (connectedUserID.equals(senderSubID)) {
				continue;
			}
			sendUserStatusListBack(message, updatedUserStatuses, connectedUserID);
		}
		
		// The original message is overwritten so the manager sees only the statuses that actually
		// changed.
		message.setUserStatuses(updatedUserStatuses);
		usersManager.onUserStatusList(message);
	}

	/**
	 * Builds one UserStatusList per chunk, carrying the request ID and custom fields of the
	 * incoming message. Only the final chunk is flagged as last: if splitList yields three chunks,
	 * the packets carry lastPacket false, false, true.
	 */
	void sendUserStatusListBack(UserStatusList msg, List<UserStatus> userStatuses, UserID recipient) {
		List<List<UserStatus>> split = Tools.splitList(userStatuses, maxPacketLength);
		for (int i = 0; i != split.size(); i++) {
		    List<UserStatus> parties = split.get(i);
		    UserStatusList pl = STMessageFactory.newUserStatusList();
		    pl.setUserStatuses(parties);
		    pl.setUSLReqID(msg.getUSLReqID());
		    pl.getMessageRouting().setTargetSubID(recipient);
		    pl.copyCustomFieldsFrom(msg);
		    // only the last must be set to true
		    pl.setLastPacket(i == split.size() - 1);
		    // Sent through the transaction bound to the current thread, so this must run inside an
		    // active transaction.
		    AbstractTransaction.getCurrent().sendMessage(pl);
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected Logger getLog() {
		return log;
	}
}
