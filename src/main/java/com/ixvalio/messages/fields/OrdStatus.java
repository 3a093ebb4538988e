/*
 * Defines thirteen order statuses as char-coded singletons, each with a static accessor. Most
 * share their code with the matching ExecType constant, such as FILLED and FILL both being '2'.
 * The two classes are still distinct types, and their values never compare equal.
 */
package com.ixvalio.messages.fields;

/**
 * Status of an order.
 */
public final class OrdStatus extends AbstractCharEnumField {

	/**
	 * Codes must stay distinct, since the base readResolve returns the first static field of this
	 * type whose code matches.
	 */
	private static final OrdStatus NEW = new OrdStatus('0', "NEW");
	private static final OrdStatus PARTIALLY_FILLED = new OrdStatus('1', "PARTIALLY_FILLED");
	private static final OrdStatus FILLED = new OrdStatus('2', "FILLED");
	private static final OrdStatus DONE_FOR_DAY = new OrdStatus('3', "DONE_FOR_DAY");
	private static final OrdStatus CANCELED = new OrdStatus('4', "CANCELED");
	private static final OrdStatus REPLACED = new OrdStatus('5', "REPLACED");
	private static final OrdStatus PENDING_CANCEL = new OrdStatus('6', "PENDING_CANCEL");
	private static final OrdStatus REJECTED = new OrdStatus('8', "REJECTED");
	private static final OrdStatus SUSPENDED = new OrdStatus('9', "SUSPENDED");
	private static final OrdStatus PENDING_NEW = new OrdStatus('A', "PENDING_NEW");
	/**
	 * 'B' is the only code here with no ExecType constant, so a lookup by the same char in
	 * ExecType finds nothing for it.
	 */
	private static final OrdStatus AWAITS_COUNTERPART_ACKNOWLEDGEMENT = new OrdStatus('B', "AWAITS_COUNTERPART_ACKNOWLEDGEMENT");
	private static final OrdStatus EXPIRED = new OrdStatus('C', "EXPIRED");
	private static final OrdStatus PENDING_REPLACE = new OrdStatus('E', "PENDING_REPLACE");

	private OrdStatus(char value, String name) {
		super(value, name);
	}

	public static OrdStatus NEW() {
		return NEW;
	}

	public static OrdStatus PARTIALLY_FILLED() {
		return PARTIALLY_FILLED;
	}

	public static OrdStatus FILLED() {
		return FILLED;
	}

	public static OrdStatus DONE_FOR_DAY() {
		return DONE_FOR_DAY;
	}

	public static OrdStatus CANCELED() {
		return CANCELED;
	}

	public static OrdStatus REPLACED() {
		return REPLACED;
	}

	public static OrdStatus PENDING_CANCEL() {
		return PENDING_CANCEL;
	}

	public static OrdStatus REJECTED() {
		return REJECTED;
	}

	public static OrdStatus SUSPENDED() {
		return SUSPENDED;
	}

	public static OrdStatus PENDING_NEW() {
		return PENDING_NEW;
	}

	public static OrdStatus AWAITS_COUNTERPART_ACKNOWLEDGEMENT() {
		return AWAITS_COUNTERPART_ACKNOWLEDGEMENT;
	}

	public static OrdStatus EXPIRED() {
		return EXPIRED;
	}

	public static OrdStatus PENDING_REPLACE() {
		return PENDING_REPLACE;
	}
}
