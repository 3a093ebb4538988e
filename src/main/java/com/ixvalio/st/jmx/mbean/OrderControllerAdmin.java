/*
 * Exposes cancelling, suspending, resuming, expiring and listing orders as MBean operations over
 * an order controller, which is either supplied directly or taken from the server's bus. Most
 * methods pass their arguments straight through. The variants that take a list of ID strings build
 * one single-order query per ID, call the controller once for each, and combine the results.
 */
package com.ixvalio.st.jmx.mbean;

import com.ixvalio.ibus.ordercontrol.OrderController;
import com.ixvalio.ibus.ordercontrol.OrderControllerMBean;
import com.ixvalio.ibus.stql.ParseException;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.services.ServiceException;
import com.ixvalio.st.kernel.AbstractSTTPServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OrderControllerAdmin implements OrderControllerMBean
{
    private final OrderController orderController;

    /**
     * Takes the controller from the server's public bus, where the other admins in this package
     * that use a controller take it from the internal bus.
     */
    public OrderControllerAdmin(AbstractSTTPServer sttpServer)
    {
        orderController = sttpServer.getIBus().getOrderController();
    }

    /**
     * Lets a caller supply the controller directly, with no server needed.
     */
    public OrderControllerAdmin(OrderController orderController)
    {
        this.orderController = orderController;
    }

    public List<OrderID> cancelOrders(UserID operatorID, Query query, boolean forceDestroy)
    {
        return orderController.cancelOrders(operatorID, query, forceDestroy);
    }

    public int cancelOrders(UserID operatorID, UserID ownerID, boolean forceDestroy)
    {
        return orderController.cancelOrders(operatorID, ownerID, forceDestroy);
    }

    public List<OrderID> suspendOrders(UserID operatorID, Query query)
    {
        return orderController.suspendOrders(operatorID, query);
    }

    public int suspendOrders(UserID operatorID, UserID ownerID)
    {
        return orderController.suspendOrders(operatorID, ownerID);
    }

    public int resumeOrders(UserID operatorID, Query query)
    {
        return orderController.resumeOrders(operatorID, query);
    }

    public Collection<Order> getAllActiveOrders()
    {
        return orderController.getAllActiveOrders();
    }

    public Collection<Order> getActiveOrders(Query query) throws ParseException
    {
        return orderController.getActiveOrders(query);
    }

    /**
     * Passes the day flag through unchanged, whereas the list-of-ID expiry below always sends
     * false.
     */
    public List<OrderID> expireOrders(Query query, boolean isDay)
    {
        return orderController.expireOrders(query, isDay);
    }

    /**
     * Makes one controller call per ID. For IDs A and B it runs the queries for orderID=='A' and
     * orderID=='B' and returns both results together. An empty list returns an empty list.
     */
    public List<OrderID> suspendOrders(List<String> orderIDs, UserID operator) throws ServiceException
    {
        List<OrderID> suspendedOrderIDs = new ArrayList<OrderID>();
        for (String orderID : orderIDs)
        {
            // If building a query or suspending throws, the loop stops, and orders already
            // suspended for earlier IDs stay suspended.
            Query query = Query.createQuery("find order o where o.orderID=='" + orderID + "' ;");
            suspendedOrderIDs.addAll(orderController.suspendOrders(operator, query));
        }
        return suspendedOrderIDs;
    }

    @Override
    public int resumeOrders(List<String> orderIDs, UserID operator) throws ServiceException
    {
        // Sums the number of orders the controller reports as resumed for each ID's query; an
        // empty list gives zero.
        int cancelledOrdersCount = 0;

        for (String orderID : orderIDs)
        {
            Query query = Query.createQuery("find order o where o.orderID=='" + orderID + "' ;");
            cancelledOrdersCount += orderController.resumeOrders(operator, query);
        }
        return cancelledOrdersCount;
    }

    @Override
    public List<OrderID> cancelOrders(UserID operatorID, Query query, boolean forceDestroy, String cancelReason)
    {
        return orderController.cancelOrders(operatorID, query, forceDestroy, cancelReason);
    }

    @Override
    public int cancelOrders(UserID operatorID, UserID ownerID, boolean forceDestroy, String cancelReason)
    {
        return orderController.cancelOrders(operatorID, ownerID, forceDestroy, cancelReason);
    }

    @Override
    public int expireOrders(List<String> orderIDs, UserID operator) throws ServiceException
    {
        // Gathers the expired IDs from each per-ID query only to return how many there are.
        List<OrderID> suspendedOrderIDs = new ArrayList<OrderID>();
        for (String orderID : orderIDs)
        {
            Query query = Query.createQuery("find order o where o.orderID=='" + orderID + "' ;");
            suspendedOrderIDs.addAll(orderController.expireOrders(query, false));
        }
        return suspendedOrderIDs.size();
    }

}
