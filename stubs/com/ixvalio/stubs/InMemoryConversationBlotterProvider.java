/*
 * Keeps in memory, per conversation ID and in arrival order, a clone of each committed
 * transaction's conversation, and answers lookups by ID, by owner and client ID, or by query from
 * those versions.
 */
package com.ixvalio.stubs;

import com.ixvalio.ibus.blotter.ConversationBlotterProvider;
import com.ixvalio.ibus.replication.TransactionDataListener;
import com.ixvalio.ibus.store.TransactionData;
import com.ixvalio.messages.fields.ClientConversationID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.ConversationID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Conversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the conversation history for running the server without it: keeps each version of
 * the conversations of committed transactions.
 */
public class InMemoryConversationBlotterProvider implements ConversationBlotterProvider, TransactionDataListener {

	private final Map<ConversationID, List<Conversation>> conversations = new LinkedHashMap<ConversationID, List<Conversation>>();

	public synchronized void onTransactionData(TransactionData transactionData) {
		Conversation conversation = transactionData.getConversation();
		if (conversation != null) {
			StubSupport.keep(conversations, conversation.getConversationID(), conversation.clone());
		}
	}

	public synchronized List<Conversation> getConversationsByQuery(Query query, boolean fetchVersions) {
		return StubSupport.select(query, StubSupport.versions(conversations.values(), fetchVersions));
	}

	public synchronized List<Conversation> getConversationByID(ConversationID conversationID, boolean fetchVersions) {
		List<Conversation> versions = conversations.get(conversationID);
		return versions == null ? new ArrayList<Conversation>()
				: StubSupport.versions(Collections.singletonList(versions), fetchVersions);
	}

	public synchronized List<Conversation> getConversationByID(UserID ownerID, ClientConversationID clientConversationID,
			boolean fetchVersions) {
		for (List<Conversation> versions : conversations.values()) {
			Conversation last = versions.get(versions.size() - 1);
			if (last.getOwner() != null && ownerID.equals(last.getOwner().getUserID())
					&& clientConversationID.equals(last.getClientConversationID())) {
				return StubSupport.versions(Collections.singletonList(versions), fetchVersions);
			}
		}
		return new ArrayList<Conversation>();
	}
}
