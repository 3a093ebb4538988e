/*
 * Indexes the live orders several ways at once so they can be found by order ID, by owner and
 * client order ID, by owner and security, by security, and within the stop, pegged, open and close
 * subsets. addOrder fills every matching index after the order-ID map accepts the order, and
 * removeOrder undoes the same steps only when the order-ID map still held it. The per-security
 * queries hand out SafeIterator objects that the caller closes, as getOrderSecurityIdsByOwner does
 * in a finally block.
 */
package com.ixvalio.crosser.order;

import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.PeggingKey;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.util.concurrent.ConcurrentHashList;
import com.ixvalio.util.concurrent.ConcurrentHashListSet;
import com.ixvalio.util.concurrent.SafeIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrosserOrderBook {

	private static final Logger DUMP_LOGGER = LoggerFactory.getLogger("DUMP_ORDERS");

	/**
	 * Primary index; its keys decide whether an order is live, and both getSize and
	 * getLiveOrderCount count it.
	 */
	private final ConcurrentHashMap<OrderID, Order> ordersByID =
	    new ConcurrentHashMap<OrderID, Order>();
	private final ConcurrentHashMap<UserID, UserOrder> userOrderByOwnerID =
	    new ConcurrentHashMap<UserID, UserOrder>();
	private final ConcurrentHashList<SecurityID, Order> ordersBySecurityID =
	    new ConcurrentHashList<SecurityID, Order>();
	private final ConcurrentHashList<SecurityID, Order> stopOrdersBySecID = new ConcurrentHashList<>();
	private final ConcurrentHashListSet<SecurityID, Order> openOrdersBySecID =
	    new ConcurrentHashListSet<SecurityID, Order>();
	private final ConcurrentHashListSet<SecurityID, Order> closeOrdersBySecID =
	    new ConcurrentHashListSet<SecurityID, Order>();
	private final ConcurrentHashListSet<PeggingKey, Order> ordersByPegginKey =
	    new ConcurrentHashListSet<>();
	/**
	 * Maps each pegging key to the security of the last pegged order added under it.
	 */
	private final ConcurrentHashMap<PeggingKey, SecurityID> secByPegginKey =
	    new ConcurrentHashMap<PeggingKey, SecurityID>();

	public void addOrder(Order order) {
		// putIfAbsent makes the duplicate check and the insert one atomic step, and a duplicate
		// throws before any other index is touched.
		Order previousOrder = ordersByID.putIfAbsent(order.getOrderID(), order);
		if (previousOrder != null) {
			throw new IllegalStateException("Order can't be added twice");
		}

		UserID userID = order.getOwner().getUserID();
		// compute creates or reuses the owner's entry and records the order atomically, so two
		// threads share one instance and removeOrder cannot drop the entry in between.
		UserOrder userOrder = userOrderByOwnerID.compute(userID, (id, existing) -> {
			UserOrder entry = existing != null ? existing : new UserOrder();
			entry.ordersByClientOrderID.put(order.getClientOrderID(), order);
			return entry;
		});
		SecurityID securityID = order.getSecurityDefinition().getSecurityID();
		userOrder.ordersBySecID.put(securityID, order);
		ordersBySecurityID.put(securityID, order);
		// OrdType and TimeInForce are compared with ==, so only the instances returned by these
		// factory methods match; removeOrder repeats these tests, so an order's type, time in
		// force, pegging key and security must not change while it is booked or its entries stay
		// behind.
		if (order.getOrdType() == OrdType.StopLimit() || order.getOrdType() == OrdType.StopLoss()) {
			stopOrdersBySecID.put(securityID, order);
		} else if (order.getOrdType() == OrdType.Pegged()) {
			PeggingKey peggingKey = order.getPeggingKey();
			ordersByPegginKey.put(peggingKey, order);
			secByPegginKey.put(peggingKey, securityID);
		}

		if (TimeInForce.CLOSE() == order.getTimeInForce()) {
			closeOrdersBySecID.put(securityID, order);
		} else if (TimeInForce.OPEN() == order.getTimeInForce()) {
			openOrdersBySecID.put(securityID, order);
		}
	}

	public Order getOrder(UserID ownerID, ClientOrderID clientOrderID) {
		UserOrder userOrder = userOrderByOwnerID.get(ownerID);
		if (userOrder == null) {
			return null;
		}
		return userOrder.ordersByClientOrderID.get(clientOrderID);
	}

	public Order getOrder(OrderID orderID) {
		return ordersByID.get(orderID);
	}

	public List<Order> getOrderByOwner(UserID ownerID) {
		UserOrder userOrder = userOrderByOwnerID.get(ownerID);
		if (userOrder == null) {
			return Collections.emptyList();
		}
		// Returns a new list, so later adds and removals do not change it.
		return new ArrayList<Order>(userOrder.ordersByClientOrderID.values());
	}

	public List<SecurityID> getOrderSecurityIdsByOwner(UserID ownerID) {
		UserOrder userOrder = userOrderByOwnerID.get(ownerID);
		if (userOrder == null) {
			return Collections.emptyList();
		}

		ArrayList<SecurityID> ret = new ArrayList<SecurityID>();
		SafeIterator<Map.Entry<SecurityID, List<Order>>> it = userOrder.ordersBySecID
				.entrySetSafeIterator();
		try {
			while (it.hasNext()) {
				Map.Entry<SecurityID, List<Order>> entry = it.next();
				ret.add(entry.getKey());
			}

			return ret;
		} finally {
			// Closing in finally releases the iterator even when iteration throws.
			it.close();
		}
	}

	public List<Order> getOrdersByOwnerAndSecurityID(UserID ownerID, SecurityID secID) {
		UserOrder userOrder = userOrderByOwnerID.get(ownerID);
		if (userOrder == null) {
			return Collections.emptyList();
		}

		List<Order> orders = userOrder.ordersBySecID.get(secID);
		if (orders == null) {
			return Collections.emptyList();
		}
		return orders;
	}

	/**
	 * Per-owner indexes; an entry stays in userOrderByOwnerID while it holds at least one client
	 * order ID.
	 */
	protected class UserOrder {

		final ConcurrentHashMap<ClientOrderID, Order> ordersByClientOrderID =
		    new ConcurrentHashMap<ClientOrderID, Order>();
		final ConcurrentHashList<SecurityID, Order> ordersBySecID =
		    new ConcurrentHashList<SecurityID, Order>();
	}

	public int getSize() {
		return ordersByID.size();
	}

	public Collection<Order> getAllOrders() {
		return ordersByID.values();
	}

	public void removeOrder(Order order) {
		OrderID orderID = order.getOrderID();
		// Removing from the primary map first makes a second removeOrder for the same order return
		// here.
		Order removedOrder = ordersByID.remove(orderID);
		if (removedOrder == null) {
			return;
		}

		UserID userID = order.getOwner().getUserID();
		UserOrder userOrder = userOrderByOwnerID.get(userID);
		// When the order is still keyed under its original client order ID, the first removal
		// misses and the second clears that key.
		if (userOrder.ordersByClientOrderID.remove(order.getClientOrderID()) == null) {
			userOrder.ordersByClientOrderID.remove(order.getOrigClientOrderID());
		}

		SecurityID securityID = order.getSecurityDefinition().getSecurityID();
		userOrder.ordersBySecID.remove(securityID, order);

		// Drops the owner entry once its last client order ID is gone, in the same per-key atomic
		// step used by addOrder.
		userOrderByOwnerID.computeIfPresent(userID,
		    (id, entry) -> entry.ordersByClientOrderID.isEmpty() ? null : entry);

		ordersBySecurityID.remove(securityID, order);
		// Drops the empty security key so the map does not keep a security with no orders.
		if (ordersBySecurityID.isEmpty(securityID)) {
			ordersBySecurityID.remove(securityID);
		}

		if (order.getOrdType() == OrdType.StopLimit() || order.getOrdType() == OrdType.StopLoss()) {
			stopOrdersBySecID.remove(securityID, order);
		} else if (order.getOrdType() == OrdType.Pegged()) {
			ordersByPegginKey.remove(order.getPeggingKey(), order);
		}

		if (TimeInForce.CLOSE() == order.getTimeInForce()) {
			closeOrdersBySecID.remove(securityID, order);
		} else if (TimeInForce.OPEN() == order.getTimeInForce()) {
			openOrdersBySecID.remove(securityID, order);
		}

	}

	/**
	 * Re-keys the owner's client order map after a client order ID change: with original A and new
	 * B, A is removed and B maps to the instance held in ordersByID; equal IDs change nothing, and
	 * with no original the new ID is only added. The owner must already be booked.
	 */
	public void updateClientOrderID(Order order) {
		Order previousOrder = ordersByID.get(order.getOrderID());
		ClientOrderID previousClientOrderID = order.getOrigClientOrderID();
		ClientOrderID clientOrderID = order.getClientOrderID();
		if (previousClientOrderID == null || !previousClientOrderID.equals(clientOrderID)) {
			UserID userID = order.getOwner().getUserID();
			UserOrder userOrder = userOrderByOwnerID.get(userID);
			if (previousClientOrderID != null) {
				userOrder.ordersByClientOrderID.remove(previousClientOrderID);
			}
			userOrder.ordersByClientOrderID.put(clientOrderID, previousOrder);
		}
	}

	public int getLiveOrderCount() {
		return ordersByID.size();
	}

	/**
	 * Dumps the live orders in the logs at info level
	 */
	public void dumpLiveOrders() {
		DUMP_LOGGER.info("******* LIVE ORDERS *******");
		// ConcurrentHashMap iteration is weakly consistent, so orders added or removed during the
		// dump may or may not appear.
		for (Order oo : ordersByID.values()) {
			DUMP_LOGGER.info("{}", oo);
		}
		DUMP_LOGGER.info("***************************");
	}

	public SafeIterator<Map.Entry<SecurityID, List<Order>>> getOrdersBySecurityID() {
		return ordersBySecurityID.entrySetSafeIterator();
	}

	/**
	 * Write iterator over one security's orders; the getters below follow the same pattern on
	 * their own index.
	 */
	public SafeIterator<Order> getOrdersBySecurityID(SecurityID securityID) {
		return ordersBySecurityID.safeWriteIterator(securityID);
	}

	public SafeIterator<Order> getStopOrdersBySecurityID(SecurityID securityID) {
		return stopOrdersBySecID.safeWriteIterator(securityID);

	}

	public SafeIterator<Order> getCloseOrders(SecurityID secID) {
		return closeOrdersBySecID.safeWriteIterator(secID);
	}

	public SafeIterator<Order> getOpenOrders(SecurityID secID) {
		return openOrdersBySecID.safeWriteIterator(secID);
	}

	public SafeIterator<Order> getOrdersPeggedOn(PeggingKey peggingKey) {
		return ordersByPegginKey.safeWriteIterator(peggingKey);
	}

	public SecurityID getSecurityIDFor(PeggingKey peggingKey) {
		return secByPegginKey.get(peggingKey);
	}

	public boolean hasPegginKey(PeggingKey peggingKey) {
		return ordersByPegginKey.containsKey(peggingKey);
	}
}
