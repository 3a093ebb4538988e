/*
 * Holds four quote report types as shared instances, with codes '0', '4', '8' and 'C' for
 * ACCEPTED, CANCELED, REJECTED and EXPIRED. Each accessor returns its static instance, and the
 * private constructor keeps outside code from adding values.
 */
package com.ixvalio.messages.fields;

/**
 * Type of a quote report.
 */
public final class QuoteExecType extends AbstractCharEnumField {

	private static final QuoteExecType ACCEPTED = new QuoteExecType('0', "ACCEPTED");
	private static final QuoteExecType CANCELED = new QuoteExecType('4', "CANCELED");
	private static final QuoteExecType REJECTED = new QuoteExecType('8', "REJECTED");
	private static final QuoteExecType EXPIRED = new QuoteExecType('C', "EXPIRED");

	private QuoteExecType(char value, String name) {
		super(value, name);
	}

	public static QuoteExecType ACCEPTED() {
		return ACCEPTED;
	}

	public static QuoteExecType CANCELED() {
		return CANCELED;
	}

	public static QuoteExecType REJECTED() {
		return REJECTED;
	}

	public static QuoteExecType EXPIRED() {
		return EXPIRED;
	}
}
