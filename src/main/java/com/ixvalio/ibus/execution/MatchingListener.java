package com.ixvalio.ibus.execution;

import com.ixvalio.messages.structures.Order;

/**
 * Notified of pre-trades that wait for acknowledgement.
 */
public interface MatchingListener {

	/**
	 * Called with both orders of a pre-trade waiting for acknowledgement.
	 */
	void onAcknowledgeablePreTrade(Order order, Order counterpartOrder);
}
