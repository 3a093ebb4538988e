/*
 * Wraps a currency code string behind a private constructor.
 */
package com.ixvalio.messages.fields;

/**
 * Currency code.
 */
public final class STCurrency extends AbstractStringField {

	private STCurrency(String value) {
		super(value);
	}
}
