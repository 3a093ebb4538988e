package com.ixvalio.messages.fields;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the enumerated fields: each value is a singleton made once by its type, so values are
 * compared with ==. A value has a code (its wire value) and a name.
 */
public abstract class AbstractEnumeratedField implements Serializable {

	/**
	 * There is no equals or hashCode override, so values compare by identity and each one must
	 * stay a singleton.
	 */
	private final int code;
	private final String name;

	protected AbstractEnumeratedField(int code, String name) {
		this.code = code;
		this.name = name;
	}

	protected int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/**
	 * The match is case-sensitive and the first one wins. An unknown or null name throws
	 * IllegalArgumentException.
	 */
	protected static <T extends AbstractEnumeratedField> T findByName(T[] values, String name) {
		for (T v : values) {
			if (v.getName().equals(name)) {
				return v;
			}
		}
		throw new IllegalArgumentException("Unknown name: " + name);
	}

	/**
	 * A deserialized value is replaced by the singleton of its type with the same code.
	 */
	protected Object readResolve() throws ObjectStreamException {
		try {
			for (Field field : getClass().getDeclaredFields()) {
				// Only static fields typed exactly as this class count. setAccessible is needed
				// because the constants are private.
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == getClass()) {
					field.setAccessible(true);
					AbstractEnumeratedField value = (AbstractEnumeratedField) field.get(null);
					if (value.code == code) {
						return value;
					}
				}
			}
		} catch (IllegalAccessException e) {
			// readResolve may only throw ObjectStreamException, so the access failure is wrapped.
			throw new InvalidObjectException(e.toString());
		}
		throw new InvalidObjectException("Unknown " + getClass().getSimpleName() + " code: " + code);
	}
}
