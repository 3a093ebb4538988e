/*
 * Only one end point kind, MANUAL with code '0', is defined and shared as a singleton.
 */
package com.ixvalio.messages.fields;

/**
 * Kind of a distribution end point.
 */
public final class EndPointType extends AbstractCharEnumField {

	private static final EndPointType MANUAL = new EndPointType('0', "MANUAL");

	private EndPointType(char value, String name) {
		super(value, name);
	}

	public static EndPointType MANUAL() {
		return MANUAL;
	}
}
