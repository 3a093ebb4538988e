/*
 * Wraps a security identifier string, which is created only through its static factory method.
 */
package com.ixvalio.messages.fields;

/**
 * Identifier of a security.
 */
public final class SecurityID extends AbstractStringField {

	private SecurityID(String value) {
		super(value);
	}

	public static SecurityID createSecurityID(String value) {
		return new SecurityID(value);
	}
}
