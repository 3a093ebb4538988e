package com.ixvalio.messages.fields;

/**
 * A time out in milliseconds; 0 means none.
 */
public final class TimeOut extends AbstractIntField {

	private TimeOut(int value) {
		super(value);
	}

	/**
	 * A new object on every call, with no shared constant for 0.
	 */
	public static TimeOut createTimeOut(int value) {
		return new TimeOut(value);
	}
}
