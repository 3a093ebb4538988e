package com.ixvalio.messages.fields;

/**
 * Identifier of a class of securities.
 */
public final class SecurityClassID extends AbstractStringField {

	private SecurityClassID(String value) {
		super(value);
	}

	/**
	 * A new object on every call; nothing is cached.
	 */
	public static SecurityClassID createSecurityClassID(String value) {
		return new SecurityClassID(value);
	}
}
