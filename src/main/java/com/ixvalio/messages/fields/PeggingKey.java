package com.ixvalio.messages.fields;

/**
 * Key of the reference that pegged orders follow.
 */
public final class PeggingKey extends AbstractStringField {

	private PeggingKey(String value) {
		super(value);
	}

	/**
	 * A new object on every call; nothing is cached.
	 */
	public static PeggingKey createPeggingKey(String value) {
		return new PeggingKey(value);
	}
}
