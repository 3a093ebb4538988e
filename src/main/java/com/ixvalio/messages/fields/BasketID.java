package com.ixvalio.messages.fields;

/**
 * Identifier of a basket of orders.
 */
public final class BasketID extends AbstractStringField {

	/**
	 * There is no factory here; null is still refused by the base constructor.
	 */
	private BasketID(String value) {
		super(value);
	}
}
