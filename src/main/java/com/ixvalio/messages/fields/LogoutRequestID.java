/*
 * Wraps a non-null string as a logout request identifier; null throws IllegalArgumentException.
 */
package com.ixvalio.messages.fields;

/**
 * Identifier of a logout request.
 */
public final class LogoutRequestID extends AbstractStringField {

	private LogoutRequestID(String value) {
		super(value);
	}

	public static LogoutRequestID createLogoutRequestID(String value) {
		return new LogoutRequestID(value);
	}
}
