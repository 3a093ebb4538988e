package com.ixvalio.messages.fields;

/**
 * An enumerated field whose wire value is an integer.
 */
public abstract class AbstractIntEnumField extends AbstractEnumeratedField {

	protected AbstractIntEnumField(int value, String name) {
		super(value, name);
	}

	public int getValue() {
		return getCode();
	}

	/**
	 * Prints the number, not the name; getName gives the name.
	 */
	@Override
	public String toString() {
		return String.valueOf(getValue());
	}
}
