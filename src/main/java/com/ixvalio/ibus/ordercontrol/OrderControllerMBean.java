/*
 * JMX management interface that repeats the OrderController methods one for one. It adds three
 * methods that take order IDs as strings with the operator last, each declared to throw
 * ServiceException.
 */
package com.ixvalio.ibus.ordercontrol;

import com.ixvalio.ibus.stql.ParseException;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.services.ServiceException;
import java.util.Collection;
import java.util.List;

/**
 * JMX view of the order controller.
 */
public interface OrderControllerMBean {

	List<OrderID> cancelOrders(UserID operatorID, Query query, boolean forceDestroy);

	int cancelOrders(UserID operatorID, UserID ownerID, boolean forceDestroy);

	List<OrderID> cancelOrders(UserID operatorID, Query query, boolean forceDestroy, String reason);

	int cancelOrders(UserID operatorID, UserID ownerID, boolean forceDestroy, String reason);

	List<OrderID> suspendOrders(UserID operatorID, Query query);

	int suspendOrders(UserID operatorID, UserID ownerID);

	int resumeOrders(UserID operatorID, Query query);

	Collection<Order> getAllActiveOrders();

	Collection<Order> getActiveOrders(Query query) throws ParseException;

	List<OrderID> expireOrders(Query query, boolean isDay);

	/**
	 * Here orders are named by ID strings rather than by a query. Suspension returns a list of
	 * OrderIDs, while resume and expiry by ID return only a count, unlike expireOrders by query,
	 * which returns a list.
	 */
	List<OrderID> suspendOrders(List<String> orderIDs, UserID operator) throws ServiceException;

	int resumeOrders(List<String> orderIDs, UserID operator) throws ServiceException;

	int expireOrders(List<String> orderIDs, UserID operator) throws ServiceException;
}
