package com.ixvalio.messages.fields;

/**
 * Identifier of a negotiation that groups orders, such as the legs of a multi-leg order.
 */
public final class NegoID extends AbstractStringField {

	/**
	 * There is no factory here; null is still refused by the base constructor.
	 */
	private NegoID(String value) {
		super(value);
	}
}
