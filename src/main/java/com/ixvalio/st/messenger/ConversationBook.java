/*
 * Keeps conversations in two concurrent indexes: one keyed by conversation ID, and one keyed by
 * the owner's user ID that leads to a per-owner map keyed by client conversation ID. Adding writes
 * to both indexes, removing clears both, and each lookup reads whichever index matches the key the
 * caller holds. The per-owner maps are created lazily and possibly by several threads at once, so
 * adding relies on putIfAbsent to make every thread share one map per owner.
 */
package com.ixvalio.st.messenger;

import com.ixvalio.messages.fields.ClientConversationID;
import com.ixvalio.messages.fields.ConversationID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Conversation;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Simple class used to manage conversations in a Messenger.
 */
public class ConversationBook {

	/**
	 * Indexes conversations by their {@link ConversationID}.
	 */
	private final Map<ConversationID, Conversation> conversationByID = new ConcurrentHashMap<ConversationID, Conversation>();
	
	/**
	 * Indexes conversations by their owner, then by their {@link ClientConversationID} 
	 */
	private final ConcurrentMap<UserID, UserConversation> conversationByOwnerAndClientID = new ConcurrentHashMap<UserID, UserConversation>();
	
	/**
	 * Per-owner map from client conversation ID to conversation, created on the first add for that
	 * owner and then reused.
	 */
	protected class UserConversation {
		Map<ClientConversationID, Conversation> conversationByClientID = new ConcurrentHashMap<ClientConversationID, Conversation>();
	}
	
	
	public void addConversation(Conversation conversation){
		conversationByID.put(conversation.getConversationID(), conversation);
		
		UserID initiatorID = conversation.getOwner().getUserID();
		UserConversation userConversation = conversationByOwnerAndClientID.get(initiatorID);
		
		if (userConversation == null) {
			userConversation = new UserConversation();
			// Two threads may both see no entry and build one each; putIfAbsent keeps only the
			// first stored map, and the losing thread switches to it so no conversation lands in a
			// discarded map.
			UserConversation temp = conversationByOwnerAndClientID.putIfAbsent(initiatorID, userConversation);
			if (temp != null) {
				userConversation = temp;
			}
		}
		
		userConversation.conversationByClientID.put(conversation.getClientConversationID(), conversation);
	}
	

	public void removeConversation(Conversation conversation) {
		Conversation removedConversation = conversationByID.remove(conversation.getConversationID());
		// A conversation whose ID was not indexed returns here and leaves the per-owner index
		// untouched.
		if (removedConversation == null) return;
		UserID initiatorID = conversation.getOwner().getUserID();
		UserConversation userConversation = conversationByOwnerAndClientID.get(initiatorID);
		if(userConversation  != null){
			userConversation.conversationByClientID.remove(conversation.getClientConversationID());
		}
	}
	
	
	public Conversation getConversation(ConversationID convId){
		return conversationByID.get(convId);
	}
	
	
	public Conversation getConversation(UserID userID, ClientConversationID clientConversationID){
		UserConversation userConversation = conversationByOwnerAndClientID.get(userID);
		if(userConversation == null){
			return null;
		}
		return userConversation.conversationByClientID.get(clientConversationID);
	}
	
	public Collection<? extends Conversation> getConversationsByOwner(UserID userID){
		UserConversation userConversation = conversationByOwnerAndClientID.get(userID);
		if(userConversation == null){
			return Collections.emptyList();
		}
		// This is the values view of the concurrent map, so it reflects later additions and
		// removals for this owner.
		return userConversation.conversationByClientID.values();
	}
	
	public Collection<? extends Conversation> getAllConversations(){
		return conversationByID.values();
	}
	
	
}
