/*
 * Carries one packet of a reply listing security classes: the list request ID, a query status, an
 * optional reason, a last-packet flag and the SecurityClassDefinition entries of this packet. The
 * entry list starts empty and the setter never stores null, so clone and toString use it without a
 * null check.
 */
package com.ixvalio.messages.structures;

import java.util.ArrayList;
import java.util.List;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.QueryStatus;

/**
 * One packet of the answer to a security class list request.
 */
public class SecurityClassList extends AbstractMessage {

	public static final short CODEC_TYPE = 1208;

	private String sclReqID;
	private QueryStatus status;
	private String reason;
	/**
	 * Boxed: null means never set. getLastPacket returns false for it, and toString omits it.
	 */
	private Boolean lastPacket;
	private List<SecurityClassDefinition> securityClasses = new ArrayList<SecurityClassDefinition>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getSCLReqID() {
		return sclReqID;
	}

	public void setSCLReqID(String value) {
		sclReqID = value;
	}

	public QueryStatus getStatus() {
		return status;
	}

	public void setStatus(QueryStatus value) {
		status = value;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String value) {
		reason = value;
	}

	public boolean getLastPacket() {
		return lastPacket != null && lastPacket;
	}

	public void setLastPacket(boolean value) {
		lastPacket = value;
	}

	/**
	 * Returns the live list, so changes made through it show in this message, in its toString and
	 * in later clones.
	 */
	public List<SecurityClassDefinition> getSecurityClasses() {
		return securityClasses;
	}

	public void setSecurityClasses(List<SecurityClassDefinition> value) {
		// Null yields an empty list. Otherwise a copy is stored, so the caller's list stays
		// separate.
		securityClasses = value == null ? new ArrayList<SecurityClassDefinition>() : new ArrayList<SecurityClassDefinition>(value);
	}

	@Override
	public SecurityClassList clone() {
		SecurityClassList copy = (SecurityClassList) super.clone();
		// A new list with the same definitions, so list changes on the clone or on the original do
		// not cross over.
		copy.securityClasses = new ArrayList<SecurityClassDefinition>(securityClasses);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("SecurityClassList{");
		if (sclReqID != null) {
			sb.append("sclReqID=").append(sclReqID).append(", ");
		}
		if (status != null) {
			sb.append("status=").append(status).append(", ");
		}
		if (reason != null) {
			sb.append("reason=").append(reason).append(", ");
		}
		if (lastPacket != null) {
			sb.append("lastPacket=").append(lastPacket).append(", ");
		}
		if (!securityClasses.isEmpty()) {
			sb.append("securityClasses=").append(securityClasses).append(", ");
		}
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
