package com.ixvalio.st.common.data.utils;

import com.ixvalio.messages.fields.TradeConfirmationState;
import com.ixvalio.messages.structures.PendingTrade;

/**
 * Helpers on {@link PendingTrade} structures.
 */
public final class PendingTradeUtil {

	private PendingTradeUtil() {
	}

	/** Whether the pending trade still awaits its confirmations: neither rejected nor confirmed by both sides. */
	public static boolean isActive(PendingTrade pendingTrade) {
		// A null confirmation state matches neither constant, so such a trade counts as active.
		// The trade itself must not be null.
		TradeConfirmationState state = pendingTrade.getTradeConfirmation();
		return !TradeConfirmationState.REJECTED().equals(state)
				&& !TradeConfirmationState.BUYER_SELLER_CONFIRMED().equals(state);
	}
}
