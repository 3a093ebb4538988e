package com.ixvalio.messages.fields;

/**
 * How a market data snapshot updates the previous one: full replacement, incremental by depth position, or delta by entry ID.
 */
public final class SubscriptionType extends AbstractCharEnumField {

	/**
	 * These three are the only instances, since the constructor is private, so a subscription is
	 * always full, incremental or delta.
	 */
	private static final SubscriptionType FULL = new SubscriptionType('0', "FULL");
	private static final SubscriptionType INCREMENTAL = new SubscriptionType('1', "INCREMENTAL");
	private static final SubscriptionType DELTA = new SubscriptionType('2', "DELTA");

	private SubscriptionType(char value, String name) {
		super(value, name);
	}

	public static SubscriptionType FULL() {
		return FULL;
	}

	public static SubscriptionType INCREMENTAL() {
		return INCREMENTAL;
	}

	public static SubscriptionType DELTA() {
		return DELTA;
	}
}
