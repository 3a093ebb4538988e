package com.ixvalio.ibus.ordercontrol;

/**
 * JMX view of the order book.
 */
public interface OrderBookMBean {

	int getLiveOrderCount();

	int getLiveOutsideOrderCount();

	/**
	 * Returns nothing, so the dumped orders are not handed back to the JMX caller.
	 */
	void dumpLiveOrders();
}
