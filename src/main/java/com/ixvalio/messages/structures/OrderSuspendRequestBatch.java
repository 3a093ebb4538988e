/*
 * Holds a batch suspend request as a mutable message with a batch request identifier and a query,
 * both null until set and with no isSet checks.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.Query;

/**
 * A request to suspend every order selected by a query.
 */
public class OrderSuspendRequestBatch extends AbstractMessage {

	public static final short CODEC_TYPE = 69;

	private String batchReqID;
	private Query query;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getBatchReqID() {
		return batchReqID;
	}

	public void setBatchReqID(String value) {
		batchReqID = value;
	}

	public Query getQuery() {
		return query;
	}

	public void setQuery(Query value) {
		query = value;
	}

	@Override
	public OrderSuspendRequestBatch clone() {
		return (OrderSuspendRequestBatch) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("OrderSuspendRequestBatch{");
		if (batchReqID != null) {
			sb.append("batchReqID=").append(batchReqID).append(", ");
		}
		if (query != null) {
			sb.append("query=").append(query).append(", ");
		}
		// Removes the trailing ", " left by the last written field. With only batchReqID B set the
		// text becomes OrderSuspendRequestBatch{batchReqID=B}, and with nothing set no characters
		// are cut.
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
