/*
 * Holds the acknowledgement outcomes as shared instances, OK on code '0' and KO on '1'. The
 * accessors return the same objects each time, and the private constructor allows no others.
 */
package com.ixvalio.messages.fields;

/**
 * Result of a trade acknowledgement.
 */
public final class TradeAcknowledgementStatus extends AbstractCharEnumField {

	private static final TradeAcknowledgementStatus OK = new TradeAcknowledgementStatus('0', "OK");
	private static final TradeAcknowledgementStatus KO = new TradeAcknowledgementStatus('1', "KO");

	private TradeAcknowledgementStatus(char value, String name) {
		super(value, name);
	}

	public static TradeAcknowledgementStatus OK() {
		return OK;
	}

	public static TradeAcknowledgementStatus KO() {
		return KO;
	}
}
