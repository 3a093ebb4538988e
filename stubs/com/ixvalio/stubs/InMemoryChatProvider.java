package com.ixvalio.stubs;

import com.ixvalio.ibus.chat.ChatProvider;
import com.ixvalio.ibus.directory.DirectoryProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ChatActionType;
import com.ixvalio.messages.fields.ChatNotificationType;
import com.ixvalio.messages.fields.ConversationID;
import com.ixvalio.messages.fields.PartyID;
import com.ixvalio.messages.fields.UserGroupID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ChatAction;
import com.ixvalio.messages.structures.Conversation;
import com.ixvalio.messages.structures.Distrib;
import com.ixvalio.messages.structures.DistribEndPoint;
import com.ixvalio.messages.structures.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chat rules system for running the server without it: active directory users
 * may start conversations and join them; the owner and the participants may act on them.
 */
public class InMemoryChatProvider implements ChatProvider {

	private DirectoryProvider directoryProvider = new InMemoryDirectoryProvider();

	public void setDirectoryProvider(DirectoryProvider directoryProvider) {
		this.directoryProvider = directoryProvider;
	}

	public boolean isAllowed(UserID userID, ChatAction chatAction, Conversation conversation) {
		User user = directoryProvider.getUser(userID);
		if (user == null || user.getHalted()) {
			return false;
		}
		if (conversation == null || chatAction.getType() == ChatActionType.JOIN()) {
			return true;
		}
		return (conversation.getOwner() != null && userID.equals(conversation.getOwner().getUserID()))
				|| isParticipant(user, conversation.getDistrib());
	}

	private static boolean isParticipant(User user, Distrib distrib) {
		if (distrib != null) {
			for (DistribEndPoint endPoint : distrib.getEndPoints()) {
				PartyID party = endPoint.getPartyID();
				if (user.getUserID().equals(party) || (party != null && party.equals(user.getParentID()))) {
					return true;
				}
			}
		}
		return false;
	}

	/** The conversation ID the action names, so that a START on a known one reuses it. */
	public ConversationID tryGenerateConversationID(ChatAction chatAction) {
		return chatAction.getConversationID();
	}

	/** A new conversation gets the participants of the action. */
	public Conversation enrichConversation(Conversation conversation, ChatAction chatAction) {
		conversation.getDistrib().appendEndPoints(getParticipants(chatAction).getEndPoints());
		return conversation;
	}

	/** The end points of the action naming users or groups of the directory. */
	public Distrib getParticipants(ChatAction chatAction) {
		List<DistribEndPoint> known = new ArrayList<DistribEndPoint>();
		if (chatAction.getDistrib() != null) {
			for (DistribEndPoint endPoint : chatAction.getDistrib().getEndPoints()) {
				PartyID party = endPoint.getPartyID();
				if (party instanceof UserID ? directoryProvider.getUser((UserID) party) != null
						: party instanceof UserGroupID && directoryProvider.getUserGroup((UserGroupID) party) != null) {
					known.add(endPoint);
				}
			}
		}
		return STMessageFactory.newDistrib(known);
	}

	/** Active directory users are notified, except the author of a text. */
	public boolean isValidTarget(User notifier, User target, ChatNotificationType chatNotificationType,
			Conversation conversation) {
		User known = directoryProvider.getUser(target.getUserID());
		if (known == null || known.getHalted()) {
			return false;
		}
		return chatNotificationType != ChatNotificationType.TEXT() || notifier == null
				|| !target.getUserID().equals(notifier.getUserID());
	}
}
