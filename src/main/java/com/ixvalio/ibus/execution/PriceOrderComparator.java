package com.ixvalio.ibus.execution;

import com.ixvalio.crosser.order.CrosserOrder;
import java.util.Comparator;

/**
 * Orders the candidate orders facing the order a price order matcher is matching.
 */
public interface PriceOrderComparator extends Comparator<CrosserOrder> {

	/**
	 * Order the candidates are sorted for.
	 */
	void setOrderToMatch(CrosserOrder orderToMatch);
}
