/*
 * Holds the reply to a logon: the user, the logon status, the peer, the request ID, the node
 * status, a reason and two flags. Every field starts as null, meaning unset. The two Boolean flags
 * read as false until they are set, and the isSet methods report whether a value was given.
 * toString lists the set fields in declaration order.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.LogonStatus;
import com.ixvalio.messages.fields.NodeStatus;
import com.ixvalio.messages.fields.PeerID;

/**
 * The answer to a logon.
 */
public class LogonResponse extends AbstractMessage {

	public static final short CODEC_TYPE = 84;

	private User user;
	private LogonStatus logonStatus;
	private PeerID peerID;
	private String logonRequestID;
	private NodeStatus nodeStatus;
	private String reason;
	/**
	 * Boolean rather than boolean so that unset stays visible through isSetGenerateAliveOrders;
	 * the setter takes a primitive, so once set, the field cannot be made unset again through this
	 * class.
	 */
	private Boolean generateAliveOrders;
	/**
	 * Same null-means-unset rule as generateAliveOrders; getAlreadyConnected answers false both
	 * when the field is unset and when it was set to false.
	 */
	private Boolean alreadyConnected;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User value) {
		user = value;
	}

	public boolean isSetUser() {
		return user != null;
	}

	public LogonStatus getLogonStatus() {
		return logonStatus;
	}

	public void setLogonStatus(LogonStatus value) {
		logonStatus = value;
	}

	public boolean isSetLogonStatus() {
		return logonStatus != null;
	}

	public PeerID getPeerID() {
		return peerID;
	}

	public void setPeerID(PeerID value) {
		peerID = value;
	}

	public boolean isSetPeerID() {
		return peerID != null;
	}

	public String getLogonRequestID() {
		return logonRequestID;
	}

	public void setLogonRequestID(String value) {
		logonRequestID = value;
	}

	public boolean isSetLogonRequestID() {
		return logonRequestID != null;
	}

	public NodeStatus getNodeStatus() {
		return nodeStatus;
	}

	public void setNodeStatus(NodeStatus value) {
		nodeStatus = value;
	}

	public boolean isSetNodeStatus() {
		return nodeStatus != null;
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

	public boolean getGenerateAliveOrders() {
		return generateAliveOrders == null ? false : generateAliveOrders;
	}

	public void setGenerateAliveOrders(boolean value) {
		generateAliveOrders = value;
	}

	public boolean isSetGenerateAliveOrders() {
		return generateAliveOrders != null;
	}

	public boolean getAlreadyConnected() {
		return alreadyConnected == null ? false : alreadyConnected;
	}

	public void setAlreadyConnected(boolean value) {
		alreadyConnected = value;
	}

	public boolean isSetAlreadyConnected() {
		return alreadyConnected != null;
	}

	/**
	 * Returns the parent's copy cast to this type; none of the eight fields is copied separately
	 * here.
	 */
	@Override
	public LogonResponse clone() {
		LogonResponse copy = (LogonResponse) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (user != null) {
			sb.append(", user=").append(user);
		}
		if (logonStatus != null) {
			sb.append(", logonStatus=").append(logonStatus);
		}
		if (peerID != null) {
			sb.append(", peerID=").append(peerID);
		}
		if (logonRequestID != null) {
			sb.append(", logonRequestID=").append(logonRequestID);
		}
		if (nodeStatus != null) {
			sb.append(", nodeStatus=").append(nodeStatus);
		}
		if (reason != null) {
			sb.append(", reason=").append(reason);
		}
		if (generateAliveOrders != null) {
			sb.append(", generateAliveOrders=").append(generateAliveOrders);
		}
		if (alreadyConnected != null) {
			sb.append(", alreadyConnected=").append(alreadyConnected);
		}
		// Every appended part starts with ", " and substring(2) removes the first one: with
		// logonStatus and reason set, the text is "LogonResponse{logonStatus=..., reason=...}",
		// and with nothing set it is "LogonResponse{}".
		return "LogonResponse{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
