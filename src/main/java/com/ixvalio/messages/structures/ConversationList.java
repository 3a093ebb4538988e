/*
 * Holds one packet of a conversation list answer: the request id it answers, a status, an optional
 * reason, a last-packet flag and the conversations it carries. Scalar fields are nullable with
 * isSet checks, the flag is boxed so unset differs from false, and the list is never null because
 * the initializer, the setter and clone each supply one.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.QueryStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * A packet of conversations answering a conversation list request.
 */
public class ConversationList extends AbstractMessage {

	public static final short CODEC_TYPE = 1009;

	private String convLReqID;
	private QueryStatus status;
	private String reason;
	private Boolean lastPacket;
	/**
	 * getConversations returns this live list, so callers may add to it directly.
	 */
	private List<Conversation> conversations = new ArrayList<Conversation>();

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

	public QueryStatus getStatus() {
		return status;
	}

	public void setStatus(QueryStatus value) {
		status = value;
	}

	public boolean isSetStatus() {
		return status != null;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String value) {
		reason = value;
	}

	public boolean isSetReason() {
		return reason != null;
	}

	public boolean getLastPacket() {
		// Unset reads as false, the same as an explicit false; isSetLastPacket tells them apart.
		return lastPacket == null ? false : lastPacket;
	}

	public void setLastPacket(boolean value) {
		lastPacket = value;
	}

	public boolean isSetLastPacket() {
		return lastPacket != null;
	}

	public List<Conversation> getConversations() {
		return conversations;
	}

	public void setConversations(List<Conversation> values) {
		// Copies the argument so later changes to the caller's list do not reach this message;
		// null resets it to an empty list.
		conversations = values == null ? new ArrayList<Conversation>() : new ArrayList<Conversation>(values);
	}

	@Override
	public ConversationList clone() {
		ConversationList copy = (ConversationList) super.clone();
		// Gives the copy its own list so adding or removing conversations on one message leaves
		// the other unchanged; the Conversation elements stay shared.
		copy.conversations = new ArrayList<>(conversations);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (convLReqID != null) {
			sb.append(", convLReqID=").append(convLReqID);
		}
		if (status != null) {
			sb.append(", status=").append(status);
		}
		if (reason != null) {
			sb.append(", reason=").append(reason);
		}
		if (lastPacket != null) {
			sb.append(", lastPacket=").append(lastPacket);
		}
		// An empty list counts as unset and is left out.
		if (!conversations.isEmpty()) {
			sb.append(", conversations=").append(conversations);
		}
		return "ConversationList{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
