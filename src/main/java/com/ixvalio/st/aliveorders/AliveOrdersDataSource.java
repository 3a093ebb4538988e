/*
 * Gives the order data that AliveOrders reconciliation needs: the alive orders for a venue, the
 * trade history of an order after a given leaves quantity, and order lookups by client order ID
 * between begin and end calls for a venue.
 */
package com.ixvalio.st.aliveorders;

import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.Trade;

import java.util.List;

public interface AliveOrdersDataSource {
	List<Order> getAliveOrdersForARoute(UserID venueID);

	List<Trade> getExecutionHistory(Order order, Quantity lastConfirmedLeavesQuantity);

	void beginSearchOrder(UserID venueID);

	void endSearchOrder();

	Order searchOrder(ClientOrderID clientOrderID);
}
