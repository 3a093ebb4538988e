/*
 * Answers a market view list request with the request id, a query status, an optional reason and a
 * list of markets. Single fields are null until set. The markets list is never null, because it
 * starts empty and setMarkets maps null to an empty copy. clone gives the copy its own list, and
 * toString leaves out null fields and an empty list.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.QueryStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The market views of a user.
 */
public class MarketViewList extends AbstractMessage {

	public static final short CODEC_TYPE = 1017;

	/**
	 * String id; MarketViewListRequest holds an id with the same name and type.
	 */
	private String mvlReqID;
	private QueryStatus status;
	private String reason;
	private List<Market> markets = new ArrayList<Market>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getMVLReqID() {
		return mvlReqID;
	}

	public void setMVLReqID(String value) {
		mvlReqID = value;
	}

	public boolean isSetMVLReqID() {
		return mvlReqID != null;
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

	public List<Market> getMarkets() {
		// Returns the live list; there is no isSet method, so test for markets with
		// getMarkets().isEmpty().
		return markets;
	}

	public void setMarkets(List<Market> values) {
		// Copies the argument, so the caller's list and this message can change independently
		// afterwards.
		markets = values == null ? new ArrayList<Market>() : new ArrayList<Market>(values);
	}

	@Override
	public MarketViewList clone() {
		MarketViewList copy = (MarketViewList) super.clone();
		copy.markets = new ArrayList<>(markets);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (mvlReqID != null) {
			sb.append(", mvlReqID=").append(mvlReqID);
		}
		if (status != null) {
			sb.append(", status=").append(status);
		}
		if (reason != null) {
			sb.append(", reason=").append(reason);
		}
		if (!markets.isEmpty()) {
			sb.append(", markets=").append(markets);
		}
		return "MarketViewList{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
