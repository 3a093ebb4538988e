/*
 * Reports the outcome of a market view change with a request id, a status and a free-text reason,
 * each null until set and tested by its isSet method. It has no list fields, and toString prints
 * only the set fields, joined by ", ".
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.MarketViewChangeStatus;

/**
 * The answer to a market view change.
 */
public class MarketViewChangeReport extends AbstractMessage {

	public static final short CODEC_TYPE = 1016;

	/**
	 * A plain String rather than a field type; MarketViewChangeRequest declares an id of the same
	 * name and type.
	 */
	private String mvcReqID;
	private MarketViewChangeStatus status;
	private String reason;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getMVCReqID() {
		return mvcReqID;
	}

	public void setMVCReqID(String value) {
		mvcReqID = value;
	}

	public boolean isSetMVCReqID() {
		return mvcReqID != null;
	}

	public MarketViewChangeStatus getStatus() {
		return status;
	}

	public void setStatus(MarketViewChangeStatus value) {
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

	@Override
	public MarketViewChangeReport clone() {
		MarketViewChangeReport copy = (MarketViewChangeReport) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (mvcReqID != null) {
			sb.append(", mvcReqID=").append(mvcReqID);
		}
		if (status != null) {
			sb.append(", status=").append(status);
		}
		if (reason != null) {
			sb.append(", reason=").append(reason);
		}
		// With only status set the result is MarketViewChangeReport{status=...}; substring(2)
		// strips the separator of the first entry.
		return "MarketViewChangeReport{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
