package com.ixvalio.messages.fields;

import java.io.Serializable;

/**
 * Base of the fields holding an integer value: immutable, equal when of the same type with the
 * same value.
 */
public abstract class AbstractIntField implements Serializable {

	private final int value;

	protected AbstractIntField(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		// The concrete class must match, so equal ints of two field types are not equal.
		return obj != null && obj.getClass() == getClass() && value == ((AbstractIntField) obj).value;
	}

	@Override
	public int hashCode() {
		// Returns the value itself, which stays consistent with equals.
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
