/*
 * Message holding only an optional peer ID; getCodecType returns 94 and toString lists the peer ID
 * when it is set.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.PeerID;

/**
 * Asks for the status of the node.
 */
public class NodeStatusRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 94;

	private PeerID peerID;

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

	@Override
	public NodeStatusRequest clone() {
		NodeStatusRequest copy = (NodeStatusRequest) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Without a peer ID the builder stays empty and the result is NodeStatusRequest{}; with
		// one, substring(2) drops the leading comma and space.
		if (peerID != null) {
			sb.append(", peerID=").append(peerID);
		}
		return "NodeStatusRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
