/*
 * Holds an RPCRequestID of the same type RPCRequest carries, plus a status, an optional reason and
 * a return value of any type. All four fields are nullable and independent. toString lists only
 * the fields that are not null, and clone adds nothing to the superclass copy.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.RPCRequestID;
import com.ixvalio.messages.fields.Status;

/**
 * The result of an RPC request.
 */
public class RPCResponse extends AbstractMessage {

	public static final short CODEC_TYPE = 1205;

	private RPCRequestID rpcRequestID;
	private Status status;
	private String reason;
	private Object returnValue;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public RPCRequestID getRPCRequestID() {
		return rpcRequestID;
	}

	public void setRPCRequestID(RPCRequestID value) {
		rpcRequestID = value;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status value) {
		status = value;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String value) {
		reason = value;
	}

	public Object getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(Object value) {
		returnValue = value;
	}

	@Override
	public RPCResponse clone() {
		return (RPCResponse) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("RPCResponse{");
		if (rpcRequestID != null) {
			sb.append("rpcRequestID=").append(rpcRequestID).append(", ");
		}
		if (status != null) {
			sb.append("status=").append(status).append(", ");
		}
		if (reason != null) {
			sb.append("reason=").append(reason).append(", ");
		}
		if (returnValue != null) {
			// returnValue is printed with its own toString, so what appears here depends on its
			// runtime class.
			sb.append("returnValue=").append(returnValue).append(", ");
		}
		// The last field's ", " is cut; with only status s set the result is
		// RPCResponse{status=s}.
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
