/*
 * Holds seven time-in-force values as shared instances, each pairing a one-character code with its
 * name. The codes run '0' to '4' for DAY through FOK, then '6' and '7' for GTD and CLOSE. Each
 * accessor returns its static instance on every call, and the private constructor keeps outside
 * code from adding values.
 */
package com.ixvalio.messages.fields;

/**
 * Time in force of an order.
 */
public final class TimeInForce extends AbstractCharEnumField {

	private static final TimeInForce DAY = new TimeInForce('0', "DAY");
	private static final TimeInForce GTC = new TimeInForce('1', "GTC");
	private static final TimeInForce OPEN = new TimeInForce('2', "OPEN");
	private static final TimeInForce IOC = new TimeInForce('3', "IOC");
	private static final TimeInForce FOK = new TimeInForce('4', "FOK");
	private static final TimeInForce GTD = new TimeInForce('6', "GTD");
	private static final TimeInForce CLOSE = new TimeInForce('7', "CLOSE");

	private TimeInForce(char value, String name) {
		super(value, name);
	}

	public static TimeInForce DAY() {
		return DAY;
	}

	public static TimeInForce GTC() {
		return GTC;
	}

	public static TimeInForce OPEN() {
		return OPEN;
	}

	public static TimeInForce IOC() {
		return IOC;
	}

	public static TimeInForce FOK() {
		return FOK;
	}

	public static TimeInForce GTD() {
		return GTD;
	}

	public static TimeInForce CLOSE() {
		return CLOSE;
	}
}
