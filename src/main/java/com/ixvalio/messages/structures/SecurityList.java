/*
 * Carries a list of instrument definitions with a list request ID, a query status, an optional
 * reason and a last-packet flag. The list starts empty and can grow one entry at a time through
 * addSecurityDefinition, or be replaced by setSecurities. clone and toString rely on it never
 * being null, which the shown code keeps.
 */
package com.ixvalio.messages.structures;

import java.util.ArrayList;
import java.util.List;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.QueryStatus;

/**
 * A list of instrument definitions: an answer to a security list request, or new instruments.
 */
public class SecurityList extends AbstractMessage {

	public static final short CODEC_TYPE = 42;

	private String slReqID;
	private QueryStatus status;
	private String reason;
	private Boolean lastPacket;
	private List<SecurityDefinition> securities = new ArrayList<SecurityDefinition>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getSLReqID() {
		return slReqID;
	}

	public void setSLReqID(String value) {
		slReqID = value;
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

	public List<SecurityDefinition> getSecurities() {
		return securities;
	}

	public void setSecurities(List<SecurityDefinition> value) {
		securities = value == null ? new ArrayList<SecurityDefinition>() : new ArrayList<SecurityDefinition>(value);
	}

	/**
	 * Appends to the current list, so after setSecurities it adds to that copy, not to the
	 * caller's list. Null and duplicate entries are accepted as given.
	 */
	public void addSecurityDefinition(SecurityDefinition value) {
		securities.add(value);
	}

	@Override
	public SecurityList clone() {
		SecurityList copy = (SecurityList) super.clone();
		// The clone gets its own list of the same definitions, so adding to one message does not
		// change the other.
		copy.securities = new ArrayList<SecurityDefinition>(securities);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("SecurityList{");
		if (slReqID != null) {
			sb.append("slReqID=").append(slReqID).append(", ");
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
		if (!securities.isEmpty()) {
			sb.append("securities=").append(securities).append(", ");
		}
		// "SecurityList{lastPacket=true, " trims to "SecurityList{lastPacket=true}". With no field
		// set the buffer stays "SecurityList{" before the closing brace.
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
