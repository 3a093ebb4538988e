/*
 * Two singletons give a security's local trading status, OPENED as '0' and SUSPENDED as '1';
 * getValue yields the char sent on the wire.
 */
package com.ixvalio.messages.fields;

/**
 * Trading status of a security on this server.
 */
public final class LocalTradingStatus extends AbstractCharEnumField {

	private static final LocalTradingStatus OPENED = new LocalTradingStatus('0', "OPENED");
	private static final LocalTradingStatus SUSPENDED = new LocalTradingStatus('1', "SUSPENDED");

	private LocalTradingStatus(char value, String name) {
		super(value, name);
	}

	public static LocalTradingStatus OPENED() {
		return OPENED;
	}

	public static LocalTradingStatus SUSPENDED() {
		return SUSPENDED;
	}
}
