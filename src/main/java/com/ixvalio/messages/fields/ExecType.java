/*
 * Defines sixteen execution report types as char-coded singletons, each with one static accessor.
 * The codes are single characters, digits then letters, and are not contiguous. getValue returns
 * the char and toString prints it alone, while getName gives the constant's name.
 */
package com.ixvalio.messages.fields;

/**
 * Type of an execution report.
 */
public final class ExecType extends AbstractCharEnumField {

	/**
	 * Each constant must keep a code unique within this class. The base readResolve scans the
	 * static fields of this type in order and returns the first one with a matching code, so a
	 * duplicate would turn one value into another after deserialization.
	 */
	private static final ExecType NEW = new ExecType('0', "NEW");
	private static final ExecType PARTIAL_FILL = new ExecType('1', "PARTIAL_FILL");
	private static final ExecType FILL = new ExecType('2', "FILL");
	private static final ExecType DONE_FOR_DAY = new ExecType('3', "DONE_FOR_DAY");
	private static final ExecType CANCELED = new ExecType('4', "CANCELED");
	private static final ExecType REPLACE = new ExecType('5', "REPLACE");
	private static final ExecType PENDING_CANCEL = new ExecType('6', "PENDING_CANCEL");
	/**
	 * The codes jump here from '6' to '8', and later pass over 'B' and 'D'. Deserializing a code
	 * that no constant carries throws InvalidObjectException.
	 */
	private static final ExecType REJECTED = new ExecType('8', "REJECTED");
	private static final ExecType SUSPENDED = new ExecType('9', "SUSPENDED");
	private static final ExecType PENDING_NEW = new ExecType('A', "PENDING_NEW");
	private static final ExecType EXPIRED = new ExecType('C', "EXPIRED");
	private static final ExecType PENDING_REPLACE = new ExecType('E', "PENDING_REPLACE");
	private static final ExecType ORDER_STATUS = new ExecType('I', "ORDER_STATUS");
	private static final ExecType TRIGGERED = new ExecType('L', "TRIGGERED");
	private static final ExecType PENDING_SUSPEND = new ExecType('M', "PENDING_SUSPEND");
	private static final ExecType PENDING_RESUME = new ExecType('N', "PENDING_RESUME");

	private ExecType(char value, String name) {
		super(value, name);
	}

	public static ExecType NEW() {
		return NEW;
	}

	public static ExecType PARTIAL_FILL() {
		return PARTIAL_FILL;
	}

	public static ExecType FILL() {
		return FILL;
	}

	public static ExecType DONE_FOR_DAY() {
		return DONE_FOR_DAY;
	}

	public static ExecType CANCELED() {
		return CANCELED;
	}

	public static ExecType REPLACE() {
		return REPLACE;
	}

	public static ExecType PENDING_CANCEL() {
		return PENDING_CANCEL;
	}

	public static ExecType REJECTED() {
		return REJECTED;
	}

	public static ExecType SUSPENDED() {
		return SUSPENDED;
	}

	public static ExecType PENDING_NEW() {
		return PENDING_NEW;
	}

	public static ExecType EXPIRED() {
		return EXPIRED;
	}

	public static ExecType PENDING_REPLACE() {
		return PENDING_REPLACE;
	}

	public static ExecType ORDER_STATUS() {
		return ORDER_STATUS;
	}

	public static ExecType TRIGGERED() {
		return TRIGGERED;
	}

	public static ExecType PENDING_SUSPEND() {
		return PENDING_SUSPEND;
	}

	public static ExecType PENDING_RESUME() {
		return PENDING_RESUME;
	}
}
