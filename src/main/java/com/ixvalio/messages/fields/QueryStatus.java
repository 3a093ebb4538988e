/*
 * Holds the list request outcomes OK on '0' and KO on '1', each a single shared instance returned
 * by its accessor.
 */
package com.ixvalio.messages.fields;

/**
 * Result of a list request.
 */
public final class QueryStatus extends AbstractCharEnumField {

	private static final QueryStatus OK = new QueryStatus('0', "OK");
	private static final QueryStatus KO = new QueryStatus('1', "KO");

	private QueryStatus(char value, String name) {
		super(value, name);
	}

	public static QueryStatus OK() {
		return OK;
	}

	public static QueryStatus KO() {
		return KO;
	}
}
