package com.ixvalio.messages.fields;

/**
 * What triggers the sending of the alive orders list.
 */
public final class AliveOrdersTrigger extends AbstractCharEnumField {

	/**
	 * This is the only value, so any other received code fails deserialization.
	 */
	private static final AliveOrdersTrigger LOGON = new AliveOrdersTrigger('0', "LOGON");

	private AliveOrdersTrigger(char value, String name) {
		super(value, name);
	}

	public static AliveOrdersTrigger LOGON() {
		return LOGON;
	}
}
