package com.ixvalio.messages.fields;

/**
 * Text of an STQL query.
 */
public final class Query extends AbstractStringField {

	private Query(String value) {
		super(value);
	}

	/**
	 * A new object on every call; nothing is cached.
	 */
	public static Query createQuery(String value) {
		return new Query(value);
	}
}
