/*
 * Holds the entry actions NEW, CHANGE and DELETE on codes '0' to '2' as shared instances, reached
 * either through their accessors or by name through the VALUES table.
 */
package com.ixvalio.messages.fields;

/**
 * Action a market data entry carries.
 */
public final class UpdateAction extends AbstractCharEnumField {

	private static final UpdateAction NEW = new UpdateAction('0', "NEW");
	private static final UpdateAction CHANGE = new UpdateAction('1', "CHANGE");
	private static final UpdateAction DELETE = new UpdateAction('2', "DELETE");
	/**
	 * Must stay below the three constants: static fields initialise in textual order, so if
	 * declared earlier this array would hold nulls.
	 */
	private static final UpdateAction[] VALUES = { NEW, CHANGE, DELETE };

	private UpdateAction(char value, String name) {
		super(value, name);
	}

	public static UpdateAction NEW() {
		return NEW;
	}

	public static UpdateAction CHANGE() {
		return CHANGE;
	}

	public static UpdateAction DELETE() {
		return DELETE;
	}

	/**
	 * The value of the given name (NEW, CHANGE, DELETE).
	 */
	public static UpdateAction getUniqueInstanceByName(String name) {
		return findByName(VALUES, name);
	}
}
