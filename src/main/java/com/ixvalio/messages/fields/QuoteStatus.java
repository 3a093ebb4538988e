/*
 * Holds the quote states NEW on code '0' and CANCELED on '4', each a shared instance. The private
 * constructor allows no further values.
 */
package com.ixvalio.messages.fields;

/**
 * Status of a quote.
 */
public final class QuoteStatus extends AbstractCharEnumField {

	private static final QuoteStatus NEW = new QuoteStatus('0', "NEW");
	private static final QuoteStatus CANCELED = new QuoteStatus('4', "CANCELED");

	private QuoteStatus(char value, String name) {
		super(value, name);
	}

	public static QuoteStatus NEW() {
		return NEW;
	}

	public static QuoteStatus CANCELED() {
		return CANCELED;
	}
}
