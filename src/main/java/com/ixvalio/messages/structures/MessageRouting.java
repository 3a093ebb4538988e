/*
 * Keeps the routing data of a message: sender, target and supervised user ids, the sending peer,
 * and an ordered list of check points. Check points only grow, because appendCheckPoints adds to
 * the end of the current list and no setter replaces it. clone gives the copy its own check point
 * list, so check points appended to the copy do not show up in the original.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.PeerID;
import com.ixvalio.messages.fields.UserID;

import java.util.ArrayList;
import java.util.List;

/**
 * Routing header of a message: sender and target users, the supervised user, the sending peer and
 * the check points the message went through.
 */
public class MessageRouting extends AbstractStructure {

	public static final short CODEC_TYPE = 1402;

	private UserID senderSubID;
	private UserID targetSubID;
	private UserID supervisedSubID;
	private PeerID senderPeerID;
	/**
	 * Starts empty and is replaced only in clone, so it is never null.
	 */
	private List<CheckPoint> checkPoints = new ArrayList<CheckPoint>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public UserID getSenderSubID() {
		return senderSubID;
	}

	public void setSenderSubID(UserID value) {
		senderSubID = value;
	}

	public boolean isSetSenderSubID() {
		return senderSubID != null;
	}

	/**
	 * Unlike senderSubID, this id and the supervised and peer ids have no isSet method; callers
	 * test them against null.
	 */
	public UserID getTargetSubID() {
		return targetSubID;
	}

	public void setTargetSubID(UserID value) {
		targetSubID = value;
	}

	public UserID getSupervisedSubID() {
		return supervisedSubID;
	}

	public void setSupervisedSubID(UserID value) {
		supervisedSubID = value;
	}

	public PeerID getSenderPeerID() {
		return senderPeerID;
	}

	public void setSenderPeerID(PeerID value) {
		senderPeerID = value;
	}

	public List<CheckPoint> getCheckPoints() {
		return checkPoints;
	}

	public void appendCheckPoints(List<CheckPoint> values) {
		// A null argument is ignored; duplicates are kept, and the order follows the order of
		// calls.
		if (values != null) {
			checkPoints.addAll(values);
		}
	}

	/**
	 * True once at least one check point has been appended.
	 */
	public boolean isSetCheckPoints() {
		return !checkPoints.isEmpty();
	}

	@Override
	public MessageRouting clone() {
		MessageRouting copy = (MessageRouting) super.clone();
		copy.checkPoints = new ArrayList<CheckPoint>(checkPoints);
		return copy;
	}

	@Override
	public String toString() {
		// senderSubID and targetSubID are always printed, as null when unset; the other fields
		// appear only when set.
		return "MessageRouting{senderSubID=" + senderSubID + ", targetSubID=" + targetSubID
				+ (supervisedSubID != null ? ", supervisedSubID=" + supervisedSubID : "")
				+ (senderPeerID != null ? ", senderPeerID=" + senderPeerID : "")
				+ (checkPoints.isEmpty() ? "" : ", checkPoints=" + checkPoints) + "}";
	}
}
