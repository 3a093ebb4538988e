/*
 * Holds two server states as shared instances, DISCONNECTED on code '0' and DATE_TO_UPDATE on '1'.
 * Each accessor returns its static instance, and no others can be made.
 */
package com.ixvalio.messages.fields;

/**
 * Status of the server.
 */
public final class ServerStatus extends AbstractCharEnumField {

	private static final ServerStatus DISCONNECTED = new ServerStatus('0', "DISCONNECTED");
	private static final ServerStatus DATE_TO_UPDATE = new ServerStatus('1', "DATE_TO_UPDATE");

	private ServerStatus(char value, String name) {
		super(value, name);
	}

	public static ServerStatus DISCONNECTED() {
		return DISCONNECTED;
	}

	public static ServerStatus DATE_TO_UPDATE() {
		return DATE_TO_UPDATE;
	}
}
