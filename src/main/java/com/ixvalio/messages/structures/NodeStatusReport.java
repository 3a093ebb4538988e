/*
 * Message carrying a node's peer ID, synchronized flag, name and status, each set separately and
 * each left out of toString while unset. The synchronized flag is boxed so an unset value can be
 * told apart from false.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.NodeStatus;
import com.ixvalio.messages.fields.PeerID;

/**
 * The status of the node.
 */
public class NodeStatusReport extends AbstractMessage {

	public static final short CODEC_TYPE = 95;

	private PeerID peerID;
	/**
	 * Boxed so null means never set; setSynchronizedNode takes a primitive, so once set the flag
	 * cannot be cleared again through the setter.
	 */
	private Boolean synchronizedNode;

	private String nodeName;
	private NodeStatus nodeStatus;
	public short getCodecType() {
		return CODEC_TYPE;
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

	/**
	 * Reports false while unset; call isSetSynchronizedNode to tell unset from an explicit false.
	 */
	public boolean getSynchronizedNode() {
		return synchronizedNode == null ? false : synchronizedNode;
	}

	public void setSynchronizedNode(boolean value) {
		synchronizedNode = value;
	}

	public boolean isSetSynchronizedNode() {
		return synchronizedNode != null;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String value) {
		nodeName = value;
	}

	public NodeStatus getNodeStatus() {
		return nodeStatus;
	}

	public void setNodeStatus(NodeStatus value) {
		nodeStatus = value;
	}

	@Override
	public NodeStatusReport clone() {
		NodeStatusReport copy = (NodeStatusReport) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Each present field is written with a leading comma and space, and substring(2) strips
		// the first one: with only peerID and nodeName set the result is
		// NodeStatusReport{peerID=..., nodeName=...}.
		if (peerID != null) {
			sb.append(", peerID=").append(peerID);
		}
		if (synchronizedNode != null) {
			sb.append(", synchronizedNode=").append(synchronizedNode);
		}
		if (nodeName != null) {
			sb.append(", nodeName=").append(nodeName);
		}
		if (nodeStatus != null) {
			sb.append(", nodeStatus=").append(nodeStatus);
		}
		return "NodeStatusReport{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
