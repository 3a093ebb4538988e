package com.ixvalio.ibus.chat;

import com.ixvalio.messages.fields.ChatNotificationType;
import com.ixvalio.messages.fields.ConversationID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ChatAction;
import com.ixvalio.messages.structures.Conversation;
import com.ixvalio.messages.structures.Distrib;
import com.ixvalio.messages.structures.User;

/**
 * Rules of the chat: who may act on a conversation, who takes part in it and who is notified.
 */
public interface ChatProvider {

    /**
     * @param conversation the conversation acted on, or null when it is being created
     */
    boolean isAllowed(UserID userID, ChatAction chatAction, Conversation conversation);

    /**
     * @return the ID to give a new conversation, or null to let the server generate one
     */
    ConversationID tryGenerateConversationID(ChatAction chatAction);

    /**
     * Completes the conversation for the action, and the returned conversation is the one used.
     */
    Conversation enrichConversation(Conversation conversation, ChatAction chatAction);

    /**
     * The users taking part in the conversation the action concerns.
     */
    Distrib getParticipants(ChatAction chatAction);

    /**
     * Whether the notifier may send this type of notification to the target.
     */
    boolean isValidTarget(User notifier, User target, ChatNotificationType chatNotificationType, Conversation conversation);
}
