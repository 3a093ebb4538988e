/*
 * Exposes user administration over JMX. Listing connected users and peers, and logging users out,
 * go straight to the users manager. Cleaning users' orders scans every active order from the order
 * controller. It groups by security the orders that the given users own or that name one of them
 * as client, then cancels each group with one query listing its order IDs, without forced
 * destruction.
 */
package com.ixvalio.st.jmx.mbean;

import com.ixvalio.ibus.directory.UsersManagerMBean;
import com.ixvalio.ibus.ordercontrol.OrderController;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.User;
import com.ixvalio.st.common.data.PeerDesc;
import com.ixvalio.st.kernel.AbstractSTTPServer;
import com.ixvalio.st.usermgt.UsersManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersManagerAdmin implements UsersManagerMBean
{
    private static final Logger log = LoggerFactory.getLogger("UsersManagerAdmin");

    private static final String QUERY_FIND_ORDER_O_WHERE = "find order o where ";

    private final UsersManager usersManager;
    private final OrderController orderController;

    public UsersManagerAdmin(AbstractSTTPServer sttpServer)
    {
        usersManager = sttpServer.getUsersManager();
        orderController = sttpServer.getIBus().getOrderController();
    }

    public List<User> getConnectedUsers()
    {
        return usersManager.getAllConnectedUsers();
    }

    public List<UserID> getConnectedUserIDs()
    {
        return usersManager.getAllConnectedUserIDs();
    }

    public void cleanUsersOrders(List<UserID> userIds, UserID administratorId)
    {
        cleanUsersOrders(userIds, administratorId, (Query) null);
    }

    private void cleanUsersOrders(List<UserID> userIds, UserID administratorId, Query qry)
    {
        log.info("Context cleaning forced for userIDs " + userIds + " by Administrator #" + administratorId);

        Map<SecurityID, List<OrderID>> ordersBySecurity = getOrdersBySecurity(userIds);

        // Cancel orders for a particular security
        for (Map.Entry<SecurityID, List<OrderID>> ordersBySecurityEntry : ordersBySecurity.entrySet())
        {
            List<OrderID> orders = ordersBySecurityEntry.getValue();

            // getOrdersBySecurity never yields an empty list, but the check keeps empty input away
            // from buildOrderQuery, whose trimming assumes at least one ID.
            if (orders != null && !orders.isEmpty())
            {
                // When the private overload is given a ready query, it sends that same query once
                // per security group instead of a per-group ID query; the public entry point
                // always passes null.
                orderController.cancelOrders(administratorId, qry == null ? buildOrderQuery(orders) : qry, false);
            }
        }
    }

    public void logoutUsers(List<UserID> userIds, UserID administratorId)
    {
        usersManager.logoutUsers(userIds, administratorId);
    }

    private Query buildOrderQuery(List<OrderID> orderIDs)
    {
        final String QUERY_OR = "or ";
        final String QUERY_FIND_ORDER_O_WHERE_ORDER_ID_EQUAL_EQUAL = "o.orderID=='";

        // With IDs 1 and 2 the loop builds find order o where o.orderID=='1' or o.orderID=='2' or
        // followed by a space. Deleting the last four characters leaves the text ending at =='2',
        // and appending a space and ; closes the query.
        StringBuilder queryText = new StringBuilder(QUERY_FIND_ORDER_O_WHERE);
        for (OrderID orderID : orderIDs)
        {
            queryText.append(QUERY_FIND_ORDER_O_WHERE_ORDER_ID_EQUAL_EQUAL)
                    .append(orderID).append("' ")
                    .append(QUERY_OR);
        }
        // drop the trailing " or "
        queryText.delete(queryText.length() - QUERY_OR.length() - 1, queryText.length());
        queryText.append(" ;");

        return Query.createQuery(queryText.toString());
    }

    private Map<SecurityID, List<OrderID>> getOrdersBySecurity(List<UserID> userIDs)
    {
        Map<SecurityID, List<OrderID>> ordersBySecurity = new HashMap<SecurityID, List<OrderID>>();

        Collection<Order> activeOrders = orderController.getAllActiveOrders();
        for (Order order : activeOrders)
        {
            // An order matches when its owner's user ID or its client is in the list. Each
            // contains call scans the list, and the owner must not be null.
            if (userIDs.contains(order.getOwner().getUserID()) ||
                    userIDs.contains(order.getClient()))
            {
                SecurityID securityID = order.getSecurityDefinition().getSecurityID();

                // A list is created only when its security's first matching order appears, so each
                // list holds at least one ID.
                List<OrderID> orders = ordersBySecurity.get(securityID);
                if (orders == null)
                {
                    orders = new ArrayList<OrderID>();
                    ordersBySecurity.put(securityID, orders);
                }

                orders.add(order.getOrderID());
            }
        }

        return ordersBySecurity;
    }

    public List<PeerDesc> getPeerDescs()
    {
        return usersManager.getPeerDescs();
    }
}
