/*
 * Exposes an STTPServer's order book to JMX as an OrderBookMBean, forwarding the live order count
 * and dump requests to the book captured at construction.
 */
package com.ixvalio.crosser.jmx.mbean;

import com.ixvalio.crosser.STTPServer;
import com.ixvalio.crosser.order.CrosserOrderBook;
import com.ixvalio.ibus.ordercontrol.OrderBookMBean;

public class OrderBookAdmin implements OrderBookMBean {

	private final CrosserOrderBook book;
	
	public OrderBookAdmin(STTPServer sttpServer) {
		this.book = sttpServer.getOrderBook();
	}

	public int getLiveOrderCount() {
		return book.getLiveOrderCount();
	}

	public int getLiveOutsideOrderCount() {
		return 0;
	}

	public void dumpLiveOrders() {
		book.dumpLiveOrders();
	}
	
}
