/*
 * Lookups of orders by server ID, by owner with client order ID, or by query, each returning a
 * list and optionally with versions.
 */
package com.ixvalio.ibus.blotter;

import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Order;
import java.util.List;

/**
 * The order history: orders as booked, with their versions and sub-orders on demand.
 */
public interface OrderBlotterProvider {

    List<Order> getOrderByID(OrderID orderID, boolean fetchSubOrders, boolean fetchVersions);

    List<Order> getOrderByID(UserID ownerID, ClientOrderID clientOrderID, boolean fetchSubOrders, boolean fetchVersions);

    /**
     * Query lookups take user and instrument flags in place of the sub-order flag that the ID
     * lookups take.
     */
    List<Order> getOrdersByQuery(Query query, boolean fetchUser, boolean fetchInstrument, boolean fetchVersions);
}
