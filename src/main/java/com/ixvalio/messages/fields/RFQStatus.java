/*
 * Holds nine request for quote states as shared instances on consecutive codes '0' to '8',
 * following declaration order from NEW to REJECTED. Each accessor returns its static instance, and
 * the private constructor keeps outside code from adding values.
 */
package com.ixvalio.messages.fields;

/**
 * Status of a request for quote.
 */
public final class RFQStatus extends AbstractCharEnumField {

	private static final RFQStatus NEW = new RFQStatus('0', "NEW");
	private static final RFQStatus ACCEPTED = new RFQStatus('1', "ACCEPTED");
	private static final RFQStatus REPLACED = new RFQStatus('2', "REPLACED");
	private static final RFQStatus MINE = new RFQStatus('3', "MINE");
	private static final RFQStatus CANCELED = new RFQStatus('4', "CANCELED");
	/**
	 * The executed state is split into two values, EXECUTED_ME on '5' and EXECUTED_OTHER on '6'.
	 * They have distinct codes and instances, so a test against one never matches the other.
	 */
	private static final RFQStatus EXECUTED_ME = new RFQStatus('5', "EXECUTED_ME");
	private static final RFQStatus EXECUTED_OTHER = new RFQStatus('6', "EXECUTED_OTHER");
	private static final RFQStatus DISCARDED = new RFQStatus('7', "DISCARDED");
	private static final RFQStatus REJECTED = new RFQStatus('8', "REJECTED");

	private RFQStatus(char value, String name) {
		super(value, name);
	}

	public static RFQStatus NEW() {
		return NEW;
	}

	public static RFQStatus ACCEPTED() {
		return ACCEPTED;
	}

	public static RFQStatus REPLACED() {
		return REPLACED;
	}

	public static RFQStatus MINE() {
		return MINE;
	}

	public static RFQStatus CANCELED() {
		return CANCELED;
	}

	public static RFQStatus EXECUTED_ME() {
		return EXECUTED_ME;
	}

	public static RFQStatus EXECUTED_OTHER() {
		return EXECUTED_OTHER;
	}

	public static RFQStatus DISCARDED() {
		return DISCARDED;
	}

	public static RFQStatus REJECTED() {
		return REJECTED;
	}
}
