/*
 * One packet of an answer to a holiday query. It carries the request ID, a QueryStatus, an
 * optional reason, a last-packet flag and the Holiday entries. HolidayListRequest has a field with
 * the same hlReqID name. The holiday list is never null: it starts empty, the setter copies its
 * argument or substitutes an empty list for null, and clone gives the copy a new list.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.QueryStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * A packet of holidays.
 */
public class HolidayList extends AbstractMessage {

	public static final short CODEC_TYPE = 1014;

	private String hlReqID;
	private QueryStatus status;
	private String reason;
	/**
	 * Boxed so that "not sent" can be told apart from an explicit false.
	 */
	private Boolean lastPacket;
	private List<Holiday> holidays = new ArrayList<Holiday>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getHLReqID() {
		return hlReqID;
	}

	public void setHLReqID(String value) {
		hlReqID = value;
	}

	public boolean isSetHLReqID() {
		return hlReqID != null;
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
		// Unset reads as false; isSetLastPacket shows whether the flag was given at all.
		return lastPacket == null ? false : lastPacket;
	}

	public void setLastPacket(boolean value) {
		lastPacket = value;
	}

	public boolean isSetLastPacket() {
		return lastPacket != null;
	}

	public List<Holiday> getHolidays() {
		// Returns the live list, so appending here changes this packet.
		return holidays;
	}

	public void setHolidays(List<Holiday> values) {
		// Copies its argument, so later changes to the caller's list do not affect this packet;
		// null clears the holidays.
		holidays = values == null ? new ArrayList<Holiday>() : new ArrayList<Holiday>(values);
	}

	@Override
	public HolidayList clone() {
		HolidayList copy = (HolidayList) super.clone();
		// Gives the copy a separate list of the same Holiday objects.
		copy.holidays = new ArrayList<>(holidays);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (hlReqID != null) {
			sb.append(", hlReqID=").append(hlReqID);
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
		if (!holidays.isEmpty()) {
			sb.append(", holidays=").append(holidays);
		}
		// Parts are written with a leading ", ", which substring(2) removes. For example,
		// lastPacket true alone gives "HolidayList{lastPacket=true}".
		return "HolidayList{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
