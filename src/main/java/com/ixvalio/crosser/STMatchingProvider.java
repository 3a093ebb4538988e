/*
 * Supplies matching rules in which no order is excluded or discarded, all orders compare as equal
 * priority and any crossing pair may execute. The match price is the price of the order with the
 * lower sequence number.
 */
package com.ixvalio.crosser;

import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.ibus.ordercontrol.MatchingProvider;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.structures.Order;

/**
 * Decides order priority and execution prices
 *
 */
public class STMatchingProvider implements MatchingProvider {


	public boolean mustExcludeFromMatching(Order order) {
		return false;
	}

	public boolean discardAsCandidateForMatching(Order orderToMatch, Order candidateOrder) {
		return false;
	}

	public int compare(Order order1, Order order2) {
		return 0;
	}

	public Price getMatchPrice(Order order1, Order order2) {
		CrosserOrder o1= (CrosserOrder)order1;
		CrosserOrder o2= (CrosserOrder)order2;		
		Price p1= o1.getPrice();
		Price p2= o2.getPrice();
		Side side= order1.getSide();
		
		// A missing price on one order takes the other order's price, which is null when both are
		// missing.
		if (p1 == null) {
			return p2;
		}
		if (p2 == null) {
			return p1;
		}
		// The pair crosses when a buy price is at or above the other price, or a sell price at or
		// below it. For example, buy 101 with sequence 7 against 100 with sequence 3 gives 100. No
		// cross returns null.
		if (side == Side.BUY()) {
			if (p1.greaterThanOrEquals(p2)) {
				return getPrice(o1, o2);				
			}
		} else {
			if (p1.lesserThanOrEquals(p2)) {
				return getPrice(o1, o2);				
			}
		}
		return null;
	}
	private Price getPrice(CrosserOrder o1, CrosserOrder o2) {
        // On equal sequence numbers, o1's price is used.
        return (o1.getSequenceNumber() > o2.getSequenceNumber()) ? o2.getPrice() : o1.getPrice();
	}

	public boolean canExecute(Order order1, Order order2, Price matchPrice) {
		return true;
	}

}
