package com.ixvalio.ibus.execution;

import com.ixvalio.messages.structures.PendingTrade;

/**
 * Notified of trades waiting for acknowledgement.
 */
public interface ExecutionListener {

	/**
	 * Called for each pending trade that waits for acknowledgement.
	 */
	void onTradeToAcknowledge(PendingTrade trade);
}
