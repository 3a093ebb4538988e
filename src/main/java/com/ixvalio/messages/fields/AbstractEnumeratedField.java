package com.ixvalio.messages.fields;

/**
 * Base of the enumerated fields: each value is a singleton made once by its type, so values are
 * compared with ==. A value has a code (its wire value) and a name.
 */
public abstract class AbstractEnumeratedField {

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

	protected static <T extends AbstractEnumeratedField> T findByName(T[] values, String name) {
		for (T v : values) {
			if (v.getName().equals(name)) {
				return v;
			}
		}
		throw new IllegalArgumentException("Unknown name: " + name);
	}
}
