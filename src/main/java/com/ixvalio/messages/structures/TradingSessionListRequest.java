/*
 * Asks for trading sessions with a request ID, a request type and a query, all plain nullable
 * references with no checks or defaults. clone casts super.clone(), and toString prints the
 * non-null fields.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.TradingSessionListRequestType;

/**
 * A request for trading sessions.
 */
public class TradingSessionListRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 378;

	private String tslReqID;
	private TradingSessionListRequestType requestType;
	private Query query;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getTSLReqID() {
		return tslReqID;
	}

	public void setTSLReqID(String value) {
		tslReqID = value;
	}

	public TradingSessionListRequestType getRequestType() {
		return requestType;
	}

	public void setRequestType(TradingSessionListRequestType value) {
		requestType = value;
	}

	public Query getQuery() {
		return query;
	}

	public void setQuery(Query value) {
		query = value;
	}

	@Override
	public TradingSessionListRequest clone() {
		// With no lists to copy, the clone is super.clone() cast to this type.
		return (TradingSessionListRequest) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("TradingSessionListRequest{");
		if (tslReqID != null) {
			sb.append("tslReqID=").append(tslReqID).append(", ");
		}
		if (requestType != null) {
			sb.append("requestType=").append(requestType).append(", ");
		}
		if (query != null) {
			sb.append("query=").append(query).append(", ");
		}
		// Trims the ", " after the last non-null field, so "TradingSessionListRequest{query=Q, "
		// closes as "TradingSessionListRequest{query=Q}".
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
