/*
 * Carries a conversation list request: a request id, a request type, optional conversation, client
 * conversation and user identifiers, a query and a flag for fetching versions. Each field is
 * nullable with a getter, a setter and an isSet check, and the flag is boxed so its getter can
 * return false when it was never set. toString prints only the set fields, in declaration order.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.AbstractIntEnumField;
import com.ixvalio.messages.fields.ClientConversationID;
import com.ixvalio.messages.fields.ConversationID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.UserID;

/**
 * Asks for conversations.
 */
public class ConversationListRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 357;

	private String convLReqID;
	/**
	 * Typed as the abstract int enum field base, so any subclass of it can be stored; nothing in
	 * this class narrows which one.
	 */
	private AbstractIntEnumField requestType;
	private ConversationID conversationID;
	private ClientConversationID clientConversationID;
	private UserID userID;
	private Query query;
	private Boolean fetchVersions;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getConvLReqID() {
		return convLReqID;
	}

	public void setConvLReqID(String value) {
		convLReqID = value;
	}

	public boolean isSetConvLReqID() {
		return convLReqID != null;
	}

	public AbstractIntEnumField getRequestType() {
		return requestType;
	}

	public void setRequestType(AbstractIntEnumField value) {
		requestType = value;
	}

	public boolean isSetRequestType() {
		return requestType != null;
	}

	public ConversationID getConversationID() {
		return conversationID;
	}

	public void setConversationID(ConversationID value) {
		conversationID = value;
	}

	public boolean isSetConversationID() {
		return conversationID != null;
	}

	public ClientConversationID getClientConversationID() {
		return clientConversationID;
	}

	public void setClientConversationID(ClientConversationID value) {
		clientConversationID = value;
	}

	public boolean isSetClientConversationID() {
		return clientConversationID != null;
	}

	public UserID getUserID() {
		return userID;
	}

	public void setUserID(UserID value) {
		userID = value;
	}

	public boolean isSetUserID() {
		return userID != null;
	}

	public Query getQuery() {
		return query;
	}

	public void setQuery(Query value) {
		query = value;
	}

	public boolean isSetQuery() {
		return query != null;
	}

	public boolean getFetchVersions() {
		// Returns false when never set; isSetFetchVersions tells that apart from an explicit
		// false.
		return fetchVersions == null ? false : fetchVersions;
	}

	public void setFetchVersions(boolean value) {
		// Autoboxes the argument, so after any call, setFetchVersions(false) included,
		// isSetFetchVersions returns true.
		fetchVersions = value;
	}

	public boolean isSetFetchVersions() {
		return fetchVersions != null;
	}

	@Override
	public ConversationListRequest clone() {
		// Adds no copying to the superclass clone; every field here is a reference and stays as
		// that clone leaves it.
		ConversationListRequest copy = (ConversationListRequest) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (convLReqID != null) {
			sb.append(", convLReqID=").append(convLReqID);
		}
		if (requestType != null) {
			sb.append(", requestType=").append(requestType);
		}
		if (conversationID != null) {
			sb.append(", conversationID=").append(conversationID);
		}
		if (clientConversationID != null) {
			sb.append(", clientConversationID=").append(clientConversationID);
		}
		if (userID != null) {
			sb.append(", userID=").append(userID);
		}
		if (query != null) {
			sb.append(", query=").append(query);
		}
		if (fetchVersions != null) {
			sb.append(", fetchVersions=").append(fetchVersions);
		}
		// Each appended part starts with ", " and substring(2) drops the first one; with only
		// convLReqID "r1" set the result is "ConversationListRequest{convLReqID=r1}".
		return "ConversationListRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
