/*
 * Four singletons, coded '0' to '3', name how market data depth is given. The base class compares
 * them by identity and maps deserialized copies back to them by code.
 */
package com.ixvalio.messages.fields;

/**
 * How market data depth is given.
 */
public final class DepthType extends AbstractCharEnumField {

	private static final DepthType NONE = new DepthType('0', "NONE");
	private static final DepthType BOOK = new DepthType('1', "BOOK");
	private static final DepthType AGGREGATED = new DepthType('2', "AGGREGATED");
	private static final DepthType VWAP = new DepthType('3', "VWAP");

	private DepthType(char value, String name) {
		super(value, name);
	}

	public static DepthType NONE() {
		return NONE;
	}

	public static DepthType BOOK() {
		return BOOK;
	}

	public static DepthType AGGREGATED() {
		return AGGREGATED;
	}

	public static DepthType VWAP() {
		return VWAP;
	}
}
