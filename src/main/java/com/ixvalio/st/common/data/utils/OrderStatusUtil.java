package com.ixvalio.st.common.data.utils;

import com.ixvalio.messages.fields.OrdStatus;

/**
 * Helpers on order statuses.
 */
public final class OrderStatusUtil {

	private OrderStatusUtil() {
	}

	/** Whether an order in this status is finished: filled, canceled, rejected, expired or done for day. */
	public static boolean isTerminal(OrdStatus status) {
		// A null status is not terminal, since each constant's equals returns false for null.
		return OrdStatus.FILLED().equals(status) || OrdStatus.CANCELED().equals(status)
				|| OrdStatus.REJECTED().equals(status) || OrdStatus.EXPIRED().equals(status)
				|| OrdStatus.DONE_FOR_DAY().equals(status);
	}
}
