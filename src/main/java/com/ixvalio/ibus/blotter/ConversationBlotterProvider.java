/*
 * Lookups of conversations by query or by ID, each returning a list; fetchVersions asks for the
 * conversations' versions as well.
 */
package com.ixvalio.ibus.blotter;

import com.ixvalio.messages.fields.ClientConversationID;
import com.ixvalio.messages.fields.ConversationID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Conversation;
import java.util.List;

/**
 * The history of chat conversations.
 */
public interface ConversationBlotterProvider {

    List<Conversation> getConversationsByQuery(Query query, boolean fetchVersions);

    List<Conversation> getConversationByID(ConversationID conversationID, boolean fetchVersions);

    /**
     * Looks up by the owner's user ID with the client's own conversation ID instead of the server
     * ID.
     */
    List<Conversation> getConversationByID(UserID ownerID, ClientConversationID clientConversationID, boolean fetchVersions);
}
