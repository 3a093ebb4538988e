/*
 * Message asking for holidays, identified only by an optional request ID; its toString omits the
 * ID while it is null.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

/**
 * Asks for holidays.
 */
public class HolidayListRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 244;

	private String hlReqID;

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

	@Override
	public HolidayListRequest clone() {
		HolidayListRequest copy = (HolidayListRequest) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (hlReqID != null) {
			sb.append(", hlReqID=").append(hlReqID);
		}
		// With the ID "R" set this gives "HolidayListRequest{hlReqID=R}"; without it,
		// "HolidayListRequest{}".
		return "HolidayListRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
