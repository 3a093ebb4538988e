/*
 * Wraps a quote identifier string, which can be built only through the static factory.
 */
package com.ixvalio.messages.fields;

/**
 * Identifier of a quote.
 */
public final class QuoteID extends AbstractStringField {

	private QuoteID(String value) {
		super(value);
	}

	public static QuoteID createQuoteID(String value) {
		return new QuoteID(value);
	}
}
