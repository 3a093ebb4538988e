/*
 * Holds the trigger sources as shared instances: ADMIN on code '0', LP on '1' and RECONCILIATION
 * on '2'. Each accessor returns its static instance, and the private constructor allows no others.
 */
package com.ixvalio.messages.fields;

/**
 * Who or what triggered an action.
 */
public final class Trigger extends AbstractCharEnumField {

	private static final Trigger ADMIN = new Trigger('0', "ADMIN");
	private static final Trigger LP = new Trigger('1', "LP");
	private static final Trigger RECONCILIATION = new Trigger('2', "RECONCILIATION");

	private Trigger(char value, String name) {
		super(value, name);
	}

	public static Trigger ADMIN() {
		return ADMIN;
	}

	public static Trigger LP() {
		return LP;
	}

	public static Trigger RECONCILIATION() {
		return RECONCILIATION;
	}
}
