/*
 * Holds the price type DISCOUNT, on code '4', as one shared instance returned by its accessor.
 */
package com.ixvalio.messages.fields;

/**
 * How a price is expressed.
 */
public final class PriceType extends AbstractCharEnumField {

	private static final PriceType DISCOUNT = new PriceType('4', "DISCOUNT");

	private PriceType(char value, String name) {
		super(value, name);
	}

	public static PriceType DISCOUNT() {
		return DISCOUNT;
	}
}
