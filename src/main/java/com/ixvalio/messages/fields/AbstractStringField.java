package com.ixvalio.messages.fields;

import java.io.Serializable;

/**
 * Base of the fields holding a string value (identifiers, names, queries): immutable, equal when
 * of the same type with the same value, ordered on the value.
 */
public abstract class AbstractStringField implements Comparable<AbstractStringField>, Serializable {

	private final String value;

	protected AbstractStringField(String value) {
		// Only null is refused, for every subclass; empty strings pass.
		if (value == null) {
			throw new IllegalArgumentException(getClass().getSimpleName() + " value must not be null");
		}
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Compares the text only, so values of two different ID types can compare as 0 yet not be
	 * equal.
	 */
	public int compareTo(AbstractStringField other) {
		return value.compareTo(other.value);
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && value.equals(((AbstractStringField) obj).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
