package com.ixvalio.stubs;

import com.ixvalio.ibus.blotter.OrderBlotterProvider;
import com.ixvalio.ibus.replication.TransactionDataListener;
import com.ixvalio.ibus.store.TransactionData;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the order history for running the server without it: keeps each version of the
 * orders of committed transactions.
 */
public class InMemoryOrderBlotterProvider implements OrderBlotterProvider, TransactionDataListener {

	private final Map<OrderID, List<Order>> orders = new LinkedHashMap<OrderID, List<Order>>();

	public synchronized void onTransactionData(TransactionData transactionData) {
		for (Order order : transactionData.getOrders()) {
			StubSupport.keep(orders, order.getOrderID(), order.clone());
		}
	}

	public synchronized List<Order> getOrderByID(OrderID orderID, boolean fetchSubOrders, boolean fetchVersions) {
		List<Order> versions = orders.get(orderID);
		return versions == null ? new ArrayList<Order>()
				: StubSupport.versions(Collections.singletonList(versions), fetchVersions);
	}

	/** The order of the owner whose client order ID, current or original, is the one given. */
	public synchronized List<Order> getOrderByID(UserID ownerID, ClientOrderID clientOrderID, boolean fetchSubOrders,
			boolean fetchVersions) {
		for (List<Order> versions : orders.values()) {
			for (Order order : versions) {
				if (order.getOwner() != null && ownerID.equals(order.getOwner().getUserID())
						&& (clientOrderID.equals(order.getClientOrderID()) || clientOrderID.equals(order.getOrigClientOrderID()))) {
					return StubSupport.versions(Collections.singletonList(versions), fetchVersions);
				}
			}
		}
		return new ArrayList<Order>();
	}

	public synchronized List<Order> getOrdersByQuery(Query query, boolean fetchUser, boolean fetchInstrument,
			boolean fetchVersions) {
		return StubSupport.select(query, StubSupport.versions(orders.values(), fetchVersions));
	}
}
