package com.ixvalio.messages.fields;

/**
 * Price that triggers a stop order: 1 best offer, 2 last trade, 3 best bid, 4 best bid or last trade, 5 best offer or last trade, 6 mid price.
 */
public final class TriggerPriceType extends AbstractCharEnumField {

	/**
	 * Of the codes listed above, only 2 has an instance here.
	 */
	private static final TriggerPriceType TRADE = new TriggerPriceType('2', "TRADE");

	private TriggerPriceType(char value, String name) {
		super(value, name);
	}

	public static TriggerPriceType TRADE() {
		return TRADE;
	}
}
