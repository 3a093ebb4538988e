package com.ixvalio.messages.fields;

/**
 * Identifier of a party: a user or a group of users, told apart by their codec type.
 */
public abstract class PartyID extends AbstractStringField {

	/**
	 * Package-private, so only classes in this package can be parties.
	 */
	PartyID(String value) {
		super(value);
	}

	public abstract short getCodecType();
}
