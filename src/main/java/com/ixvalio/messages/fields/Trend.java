/*
 * Holds the trend value DOWN, on code '2', as one shared instance.
 */
package com.ixvalio.messages.fields;

/**
 * Trend of a price.
 */
public final class Trend extends AbstractCharEnumField {

	private static final Trend DOWN = new Trend('2', "DOWN");

	private Trend(char value, String name) {
		super(value, name);
	}

	public static Trend DOWN() {
		return DOWN;
	}
}
