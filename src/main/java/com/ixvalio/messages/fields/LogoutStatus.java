/*
 * Three logout results are singletons coded '0' to '2'. They are compared by identity, since the
 * base class does not override equals.
 */
package com.ixvalio.messages.fields;

/**
 * Result of a logout.
 */
public final class LogoutStatus extends AbstractCharEnumField {

	/**
	 * readResolve keeps this identity across serialization by returning the static field with the
	 * same code.
	 */
	private static final LogoutStatus DISCONNECTED = new LogoutStatus('0', "DISCONNECTED");
	private static final LogoutStatus ALREADY_DISCONNECTED = new LogoutStatus('1', "ALREADY_DISCONNECTED");
	private static final LogoutStatus TECHNICAL_INCIDENT = new LogoutStatus('2', "TECHNICAL_INCIDENT");

	private LogoutStatus(char value, String name) {
		super(value, name);
	}

	public static LogoutStatus DISCONNECTED() {
		return DISCONNECTED;
	}

	public static LogoutStatus ALREADY_DISCONNECTED() {
		return ALREADY_DISCONNECTED;
	}

	public static LogoutStatus TECHNICAL_INCIDENT() {
		return TECHNICAL_INCIDENT;
	}
}
