/*
 * Holds two user profiles as shared instances, TRADER on code '0' and LIQUIDITY_PROVIDER on '1'.
 * The private constructor keeps others from being made.
 */
package com.ixvalio.messages.fields;

/**
 * Profile of a user.
 */
public final class Profile extends AbstractCharEnumField {

	private static final Profile TRADER = new Profile('0', "TRADER");
	private static final Profile LIQUIDITY_PROVIDER = new Profile('1', "LIQUIDITY_PROVIDER");

	private Profile(char value, String name) {
		super(value, name);
	}

	public static Profile TRADER() {
		return TRADER;
	}

	public static Profile LIQUIDITY_PROVIDER() {
		return LIQUIDITY_PROVIDER;
	}
}
