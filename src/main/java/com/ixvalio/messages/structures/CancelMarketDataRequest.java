/*
 * Names a market data subscription to cancel by its instrument definition and MDReqID, both
 * optional and each reported as set when not null.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.MDReqID;

/**
 * Cancels a market data subscription.
 */
public class CancelMarketDataRequest extends AbstractMessage implements SecurityMessage {

	public static final short CODEC_TYPE = 58;

	private SecurityDefinition securityDefinition;
	private MDReqID mdReqID;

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

	@Override
	public CancelMarketDataRequest clone() {
		// Only narrows the return type; any copying of the two fields is done by the parent clone.
		CancelMarketDataRequest copy = (CancelMarketDataRequest) super.clone();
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
		// With only mdReqID set to M the builder holds ", mdReqID=M" and the result is
		// "CancelMarketDataRequest{mdReqID=M}"; with neither set it is
		// "CancelMarketDataRequest{}".
		return "CancelMarketDataRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
