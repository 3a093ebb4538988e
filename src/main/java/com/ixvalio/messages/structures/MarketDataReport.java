/*
 * Holds the reply to a market data request or cancel, with the security, request ID, request type,
 * status, reason and conflation settings. Every field is null until set, and the conflation
 * getters return false or 0 in that case. toString lists only the fields that were set. The class
 * defines no equals, so comparison follows the parent.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.MDRequestType;
import com.ixvalio.messages.fields.Status;

/**
 * The answer to a market data request or cancel.
 */
public class MarketDataReport extends AbstractMessage implements SecurityMessage {

	public static final short CODEC_TYPE = 60;

	private SecurityDefinition securityDefinition;
	private MDReqID mdReqID;
	private MDRequestType requestType;
	private Status status;
	private String reason;
	/**
	 * Boolean and Integer so that null can mean unset; getConflationEnabled and
	 * getConflationPeriod report false and 0 for null, and the isSet methods tell an unset value
	 * from those defaults.
	 */
	private Boolean conflationEnabled;
	private Integer conflationPeriod;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public SecurityDefinition getSecurityDefinition() {
		return securityDefinition;
	}

	public void setSecurityDefinition(SecurityDefinition value) {
		securityDefinition = value;
	}

	public boolean isSetSecurityDefinition() {
		return securityDefinition != null;
	}

	public MDReqID getMDReqID() {
		return mdReqID;
	}

	public void setMDReqID(MDReqID value) {
		mdReqID = value;
	}

	public boolean isSetMDReqID() {
		return mdReqID != null;
	}

	public MDRequestType getRequestType() {
		return requestType;
	}

	public void setRequestType(MDRequestType value) {
		requestType = value;
	}

	public boolean isSetRequestType() {
		return requestType != null;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status value) {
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

	public boolean getConflationEnabled() {
		return conflationEnabled == null ? false : conflationEnabled;
	}

	public void setConflationEnabled(boolean value) {
		conflationEnabled = value;
	}

	public boolean isSetConflationEnabled() {
		return conflationEnabled != null;
	}

	public int getConflationPeriod() {
		// A period explicitly set to 0 and one never set both read as 0; only
		// isSetConflationPeriod separates them.
		return conflationPeriod == null ? 0 : conflationPeriod;
	}

	public void setConflationPeriod(int value) {
		conflationPeriod = value;
	}

	public boolean isSetConflationPeriod() {
		return conflationPeriod != null;
	}

	@Override
	public MarketDataReport clone() {
		// Returns the parent's copy cast to this type; no field is copied separately here.
		MarketDataReport copy = (MarketDataReport) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (securityDefinition != null) {
			sb.append(", securityDefinition=").append(securityDefinition);
		}
		if (mdReqID != null) {
			sb.append(", mdReqID=").append(mdReqID);
		}
		if (requestType != null) {
			sb.append(", requestType=").append(requestType);
		}
		if (status != null) {
			sb.append(", status=").append(status);
		}
		if (reason != null) {
			sb.append(", reason=").append(reason);
		}
		// Checks the raw fields rather than the getters, so a flag or period appears only when it
		// was explicitly set, even if its value equals the default.
		if (conflationEnabled != null) {
			sb.append(", conflationEnabled=").append(conflationEnabled);
		}
		if (conflationPeriod != null) {
			sb.append(", conflationPeriod=").append(conflationPeriod);
		}
		// The leading ", " of the first part is cut by substring(2): with status and reason set,
		// the text is "MarketDataReport{status=..., reason=...}".
		return "MarketDataReport{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
