package com.ixvalio.st.common.data.utils;

import com.ixvalio.messages.structures.Order;

/**
 * Helpers on {@link Order} structures.
 */
public final class OrderUtil {

	/** Storage status of an order, kept in its failover data. */
	public enum DBStatus {
		ACTIVE, ARCHIVED;

		/**
		 * String forms used in the failover data: "ACTIVE" and "ARCHIVED", because the enum does
		 * not override toString.
		 */
		public static String ACTIVE() {
			return ACTIVE.toString();
		}

		public static String ARCHIVED() {
			return ARCHIVED.toString();
		}
	}

	private OrderUtil() {
	}

	/** A detached copy of the order as an OrderBean, nested structures included. */
	public static Order toOrderBean(Order order) {
		return toOrderBean(order, true);
	}

	/**
	 * A copy of the order as an OrderBean. With deep, nested structures (failover data, pending
	 * data, entries...) are copied into beans too; otherwise the copy shares them.
	 */
	public static Order toOrderBean(Order order, boolean deep) {
		return BeanCopier.toBean(Order.class, order, deep);
	}

	public static String toOrderBeanString(Order order) {
		// A shallow copy is enough for printing. A null order prints as "null" instead of being
		// copied.
		return order == null ? "null" : String.valueOf(toOrderBean(order, false));
	}
}
