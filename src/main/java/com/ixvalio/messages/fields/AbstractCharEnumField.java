package com.ixvalio.messages.fields;

/**
 * An enumerated field whose wire value is a character, as in FIX ('1' for a buy side ...).
 */
public abstract class AbstractCharEnumField extends AbstractEnumeratedField {

	/**
	 * The char widens to the int code, so '1' is stored as 49.
	 */
	protected AbstractCharEnumField(char value, String name) {
		super(value, name);
	}

	public char getValue() {
		return (char) getCode();
	}

	@Override
	public String toString() {
		// Prints the wire character, not the name.
		return String.valueOf(getValue());
	}
}
