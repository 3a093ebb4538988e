/*
 * Holds the trade report results as shared instances, ACCEPTED on code '0' and REJECTED on '1'.
 * The accessors return the same objects, and no others can be built outside the class.
 */
package com.ixvalio.messages.fields;

/**
 * Result of a trade report.
 */
public final class TradeReportStatus extends AbstractCharEnumField {

	private static final TradeReportStatus ACCEPTED = new TradeReportStatus('0', "ACCEPTED");
	private static final TradeReportStatus REJECTED = new TradeReportStatus('1', "REJECTED");

	private TradeReportStatus(char value, String name) {
		super(value, name);
	}

	public static TradeReportStatus ACCEPTED() {
		return ACCEPTED;
	}

	public static TradeReportStatus REJECTED() {
		return REJECTED;
	}
}
