package com.ixvalio.messages.fields;

/**
 * Direction a price last moved in.
 */
public final class MovingDirection extends AbstractCharEnumField {

	/**
	 * This class declares no values and no factory.
	 */
	private MovingDirection(char value, String name) {
		super(value, name);
	}
}
