/*
 * Names a bean, a method on it and an ordered argument list, tagged with an RPCRequestID. The
 * request owns its argument list: setArguments copies its input, clone gives the copy its own
 * list, and toString leaves the list out when it is empty.
 */
package com.ixvalio.messages.structures;

import java.util.ArrayList;
import java.util.List;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.RPCRequestID;

/**
 * A call of a method of a named bean of the server.
 */
public class RPCRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 331;

	private RPCRequestID rpcRequestID;
	private String beanName;
	private String method;
	/**
	 * Never null through this class's methods. Arguments keep the order of the addArgument calls
	 * and may include null or repeated values.
	 */
	private List<Object> arguments = new ArrayList<Object>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public RPCRequestID getRPCRequestID() {
		return rpcRequestID;
	}

	public void setRPCRequestID(RPCRequestID value) {
		rpcRequestID = value;
	}

	public String getBeanName() {
		return beanName;
	}

	public void setBeanName(String value) {
		beanName = value;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String value) {
		method = value;
	}

	public List<Object> getArguments() {
		// Returns the live list, so edits made through it change this request.
		return arguments;
	}

	public void setArguments(List<Object> value) {
		// A null argument list becomes an empty one, so getArguments never yields null after this
		// call.
		arguments = value == null ? new ArrayList<Object>() : new ArrayList<Object>(value);
	}

	public void addArgument(Object value) {
		arguments.add(value);
	}

	@Override
	public RPCRequest clone() {
		RPCRequest copy = (RPCRequest) super.clone();
		copy.arguments = new ArrayList<Object>(arguments);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("RPCRequest{");
		if (rpcRequestID != null) {
			sb.append("rpcRequestID=").append(rpcRequestID).append(", ");
		}
		if (beanName != null) {
			sb.append("beanName=").append(beanName).append(", ");
		}
		if (method != null) {
			sb.append("method=").append(method).append(", ");
		}
		if (!arguments.isEmpty()) {
			sb.append("arguments=").append(arguments).append(", ");
		}
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
