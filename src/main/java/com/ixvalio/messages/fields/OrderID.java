package com.ixvalio.messages.fields;

/**
 * Identifier of an order given by the server.
 */
public final class OrderID extends AbstractStringField {

	private OrderID(String value) {
		super(value);
	}

	/**
	 * Creates a new object on every call; identifiers are not cached or shared.
	 */
	public static OrderID createOrderID(String value) {
		return new OrderID(value);
	}
}
