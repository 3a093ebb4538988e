/*
 * Wraps a transaction identifier string, which is created only through the static factory method.
 */
package com.ixvalio.messages.fields;

/**
 * Identifier of a transaction.
 */
public final class TransactionID extends AbstractStringField {

	private TransactionID(String value) {
		super(value);
	}

	public static TransactionID createTransactionID(String value) {
		return new TransactionID(value);
	}
}
