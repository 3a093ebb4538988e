/*
 * Holds a batch resume request as a mutable message with just a batch request identifier and a
 * query. Both start null, their isSet checks test for null, and toString prints only the fields
 * that are set, giving OrderResumeRequestBatch{} when neither is.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.Query;

/**
 * Resumes the orders a query selects.
 */
public class OrderResumeRequestBatch extends AbstractMessage {

	/**
	 * Value returned by getCodecType for every instance.
	 */
	public static final short CODEC_TYPE = 70;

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

	public boolean isSetBatchReqID() {
		return batchReqID != null;
	}

	public Query getQuery() {
		return query;
	}

	public void setQuery(Query value) {
		query = value;
	}

	public boolean isSetQuery() {
		return query != null;
	}

	/**
	 * Adds no copy step of its own beyond the superclass clone.
	 */
	@Override
	public OrderResumeRequestBatch clone() {
		OrderResumeRequestBatch copy = (OrderResumeRequestBatch) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (batchReqID != null) {
			sb.append(", batchReqID=").append(batchReqID);
		}
		if (query != null) {
			sb.append(", query=").append(query);
		}
		return "OrderResumeRequestBatch{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
