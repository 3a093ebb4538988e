/*
 * Orders CrosserOrder instances with an inner Order comparator, by default the engine
 * configuration's one built from the bid and isPrice flags, and breaks its ties by sequence
 * number.
 */
package com.ixvalio.crosser.order;

import com.ixvalio.crosser.config.CrosserEngineConfiguration;
import com.ixvalio.messages.structures.Order;

import java.util.Comparator;

public class CrosserComparator implements Comparator<CrosserOrder> {

	private Comparator<Order> innerComparator;

	protected CrosserComparator(boolean bid, boolean isPrice) {
		this.innerComparator = new CrosserEngineConfiguration.DefaultInnerComparator(bid, isPrice);
	}

	@Override
	public int compare(CrosserOrder o1, CrosserOrder o2) {
		int compare = innerComparator.compare(o1, o2);
		if (compare != 0) {
			return compare;
		}
		long seqNum1 = o1.getSequenceNumber();
		long seqNum2 = o2.getSequenceNumber();
		// Lower sequence first: numbers 7 and 12 give -1, and the explicit tests avoid narrowing a
		// long difference to int.
		return seqNum1 < seqNum2 ? -1 : (seqNum1 == seqNum2 ? 0 : 1);
	}

	public void setInnerComparator(Comparator<Order> innerComparator) {
		this.innerComparator = innerComparator;
	}
}
