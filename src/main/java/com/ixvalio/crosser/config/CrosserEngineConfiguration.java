/*
 * Ranks orders within one side of a book, first by price and then by placing dark orders that
 * carry the hidden-separated iceberg condition behind the rest. The bid and isPrice flags together
 * set the direction of the price ordering, while the dark tie-break is the same for both sides.
 */
package com.ixvalio.crosser.config;

import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.structures.Order;

import java.util.Comparator;

public class CrosserEngineConfiguration {

	public static final class DefaultInnerComparator implements Comparator<Order> {

		private final boolean bid;

		private final boolean isPrice;

		public DefaultInnerComparator(boolean bid, boolean isPrice) {
			this.bid = bid;
			this.isPrice = isPrice;
		}

		/**
		 * A null price sorts after a priced one on the bid side and before it on the offer side,
		 * and compare may then flip this sign.
		 */
		private final int comparePrices(Price p1, Price p2) {
			if (p1 == null) {
				if (p2 == null) {
					return 0;
				} else {
					return bid ? 1 : -1;
				}
			}

			if (p2 == null) {
				return bid ? -1 : 1;
			}

			return p1.compareTo(p2);
		}

		public int compare(Order o1, Order o2) {
			int compare = comparePrices(o1.getPrice(), o2.getPrice());

			if (compare != 0) {
				if (isPrice) {
					return bid ? -compare : compare;
				} else {
					return bid ? compare : -compare;
				}
			}

			if (o1.hasExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated()) && o1.getDark()) {
				if (o2.hasExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated()) && o2.getDark()) {
					return 0;
				} else {
					return 1;
				}
			} else {
				if (o2.hasExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated()) && o2.getDark()) {
					return -1;
				}

				return 0;
			}
		}
	}

}
