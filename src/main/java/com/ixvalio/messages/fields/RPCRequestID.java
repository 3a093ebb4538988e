package com.ixvalio.messages.fields;

/**
 * Identifier of a remote call request.
 */
public final class RPCRequestID extends AbstractStringField {

	private RPCRequestID(String value) {
		super(value);
	}

	/**
	 * A new object on every call; nothing is cached.
	 */
	public static RPCRequestID createRPCRequestID(String value) {
		return new RPCRequestID(value);
	}
}
