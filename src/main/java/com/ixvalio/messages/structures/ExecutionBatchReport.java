/*
 * Answers an order batch request with the request id, a status and an optional reason. The id and
 * reason have isSet checks, while status has only a getter and setter, so callers test it for null
 * themselves. toString prints only the non-null fields.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.Status;

/**
 * The answer to an order batch request.
 */
public class ExecutionBatchReport extends AbstractMessage {

	public static final short CODEC_TYPE = 1011;

	private String batchReqID;
	private String reason;
	private Status status;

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

	public String getReason() {
		return reason;
	}

	public void setReason(String value) {
		reason = value;
	}

	public boolean isSetReason() {
		return reason != null;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status value) {
		status = value;
	}

	@Override
	public ExecutionBatchReport clone() {
		ExecutionBatchReport copy = (ExecutionBatchReport) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (batchReqID != null) {
			sb.append(", batchReqID=").append(batchReqID);
		}
		if (reason != null) {
			sb.append(", reason=").append(reason);
		}
		if (status != null) {
			sb.append(", status=").append(status);
		}
		// With batchReqID "b1" and no other field set the result is
		// "ExecutionBatchReport{batchReqID=b1}"; substring(2) removes the separator of the first
		// part.
		return "ExecutionBatchReport{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
