/*
 * Five logon results are held as singletons coded '0' to '4' and reached through static accessors.
 * The private constructor allows no other values, and deserialized copies are swapped back for
 * these by code.
 */
package com.ixvalio.messages.fields;

/**
 * Result of a logon.
 */
public final class LogonStatus extends AbstractCharEnumField {

	/**
	 * These codes are separate from LogoutStatus: TECHNICAL_INCIDENT is '4' for a logon but '2'
	 * for a logout.
	 */
	private static final LogonStatus CONNECTED = new LogonStatus('0', "CONNECTED");
	private static final LogonStatus INVALID_LOGIN = new LogonStatus('1', "INVALID_LOGIN");
	private static final LogonStatus NOT_ALLOWED = new LogonStatus('2', "NOT_ALLOWED");
	private static final LogonStatus NOMORE_LICENCETOKEN = new LogonStatus('3', "NOMORE_LICENCETOKEN");
	private static final LogonStatus TECHNICAL_INCIDENT = new LogonStatus('4', "TECHNICAL_INCIDENT");

	private LogonStatus(char value, String name) {
		super(value, name);
	}

	public static LogonStatus CONNECTED() {
		return CONNECTED;
	}

	public static LogonStatus INVALID_LOGIN() {
		return INVALID_LOGIN;
	}

	public static LogonStatus NOT_ALLOWED() {
		return NOT_ALLOWED;
	}

	public static LogonStatus NOMORE_LICENCETOKEN() {
		return NOMORE_LICENCETOKEN;
	}

	public static LogonStatus TECHNICAL_INCIDENT() {
		return TECHNICAL_INCIDENT;
	}
}
