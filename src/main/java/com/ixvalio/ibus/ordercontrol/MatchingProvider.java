package com.ixvalio.ibus.ordercontrol;

import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.structures.Order;

/**
 * Matching rules: exclusion, candidates, match price and execution check.
 */
public interface MatchingProvider {

	boolean mustExcludeFromMatching(Order order);

	boolean discardAsCandidateForMatching(Order orderToMatch, Order candidateOrder);

	/**
	 * The price from getMatchPrice is what canExecute then checks for the same two orders.
	 */
	Price getMatchPrice(Order order1, Order order2);

	boolean canExecute(Order order1, Order order2, Price matchPrice);
}
