/*
 * Describes one target of a distribution through a party id, an end point type, a dismissal reason
 * and a comment, each nullable with a getter, a setter and an isSet check. DistribBean keeps
 * instances of this class in its end point list. toString lists only the non-null fields in
 * declaration order.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.EndPointType;
import com.ixvalio.messages.fields.PartyID;

/**
 * A target of a distribution.
 */
public class DistribEndPoint extends AbstractStructure {

	public static final short CODEC_TYPE = 1010;

	private PartyID partyID;
	private EndPointType endPointType;
	private String endPointDismissedReason;
	private String comment;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public PartyID getPartyID() {
		return partyID;
	}

	public void setPartyID(PartyID value) {
		partyID = value;
	}

	public boolean isSetPartyID() {
		return partyID != null;
	}

	public EndPointType getEndPointType() {
		return endPointType;
	}

	public void setEndPointType(EndPointType value) {
		endPointType = value;
	}

	public boolean isSetEndPointType() {
		return endPointType != null;
	}

	public String getEndPointDismissedReason() {
		return endPointDismissedReason;
	}

	public void setEndPointDismissedReason(String value) {
		endPointDismissedReason = value;
	}

	public boolean isSetEndPointDismissedReason() {
		return endPointDismissedReason != null;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String value) {
		comment = value;
	}

	public boolean isSetComment() {
		return comment != null;
	}

	@Override
	public DistribEndPoint clone() {
		// DistribBean.clone copies its list but not its elements, so end points stay shared
		// between copies unless this method is called on each one.
		DistribEndPoint copy = (DistribEndPoint) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (partyID != null) {
			sb.append(", partyID=").append(partyID);
		}
		if (endPointType != null) {
			sb.append(", endPointType=").append(endPointType);
		}
		if (endPointDismissedReason != null) {
			sb.append(", endPointDismissedReason=").append(endPointDismissedReason);
		}
		if (comment != null) {
			sb.append(", comment=").append(comment);
		}
		// Drops the leading ", " of the first part; with only comment "late" set the result is
		// "DistribEndPoint{comment=late}", and with none set it is "DistribEndPoint{}".
		return "DistribEndPoint{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
