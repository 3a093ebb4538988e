/*
 * Market view change results come as two singletons, OK coded '0' and KO coded '1', with toString
 * printing just the code.
 */
package com.ixvalio.messages.fields;

/**
 * Result of a market view change.
 */
public final class MarketViewChangeStatus extends AbstractCharEnumField {

	private static final MarketViewChangeStatus OK = new MarketViewChangeStatus('0', "OK");
	private static final MarketViewChangeStatus KO = new MarketViewChangeStatus('1', "KO");

	private MarketViewChangeStatus(char value, String name) {
		super(value, name);
	}

	public static MarketViewChangeStatus OK() {
		return OK;
	}

	public static MarketViewChangeStatus KO() {
		return KO;
	}
}
