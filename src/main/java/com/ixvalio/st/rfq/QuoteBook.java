/*
 * Indexes quotes by the user who owns them, and quote orders both by order ID and by the owner's
 * user ID plus client order ID, so an order can be reached from either identifier. Add and remove
 * must be given the same order with unchanged IDs and owner, since removal finds the entries
 * through those values. Lookups return null when nothing is indexed.
 */
package com.ixvalio.st.rfq;

import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.st.rfq.stm.datamodel.QuoteImpl;
import com.ixvalio.stm.datamodel.OrderImpl;
import com.ixvalio.util.concurrent.ConcurrentHashListLinkedSet;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuoteBook {
	protected static final Logger log = LoggerFactory.getLogger("QuoteBook");

	private final ConcurrentHashListLinkedSet<UserID, QuoteImpl> quotesByOwner = new ConcurrentHashListLinkedSet<UserID, QuoteImpl>();

	private final ConcurrentHashMap<OrderID, OrderImpl> quoteOrdersByOrderID = new ConcurrentHashMap<OrderID, OrderImpl>();
	/**
	 * Two-level index: the outer key is the user ID of the order's owner and the inner key the
	 * client order ID, so equal client order IDs from different users do not collide.
	 */
	private final ConcurrentHashMap<UserID, ConcurrentHashMap<ClientOrderID, OrderImpl>> quoteOrdersByClOrderID = new ConcurrentHashMap<UserID, ConcurrentHashMap<ClientOrderID, OrderImpl>>();

	public QuoteBook() {
	}

	public Collection<QuoteImpl> getQuotesByOwner(UserID ownerID) {
		return quotesByOwner.getAsList(ownerID);
	}

	public void addQuote(QuoteImpl q) {
		quotesByOwner.put(q.getOwner(), q);
	}

	public void removeQuote(QuoteImpl q) {
		quotesByOwner.remove(q.getOwner(), q);
	}

	public void addQuoteOrder(OrderImpl quoteOrder) {
		quoteOrdersByOrderID.put(quoteOrder.getOrderID(), quoteOrder);
		// Orders without a client order ID can be found only through getQuoteOrder(OrderID).
		if (quoteOrder.getClientOrderID() != null) {
			ConcurrentHashMap<ClientOrderID, OrderImpl> c = quoteOrdersByClOrderID
					.get(quoteOrder.getOwner().getUserID());
			// A user's first order with a client order ID creates that user's inner map, and
			// removeQuoteOrder never drops it, even when it becomes empty.
			if (c == null) {
				c = new ConcurrentHashMap<ClientOrderID, OrderImpl>();
				quoteOrdersByClOrderID.put(quoteOrder.getOwner().getUserID(), c);
			}
			c.put(quoteOrder.getClientOrderID(), quoteOrder);
		}
	}

	public void removeQuoteOrder(OrderImpl quoteOrder) {
		quoteOrdersByOrderID.remove(quoteOrder.getOrderID());
		if (quoteOrder.getClientOrderID() != null) {
			ConcurrentHashMap<ClientOrderID, OrderImpl> c = quoteOrdersByClOrderID
					.get(quoteOrder.getOwner().getUserID());
			if (c != null) {
				c.remove(quoteOrder.getClientOrderID());
			}
		}
	}

	public OrderImpl getQuoteOrder(OrderID oid) {
		return quoteOrdersByOrderID.get(oid);
	}

	public OrderImpl getQuoteOrder(UserID owner, ClientOrderID clid) {
		ConcurrentHashMap<ClientOrderID, OrderImpl> c = quoteOrdersByClOrderID.get(owner);
		// A user who never had an order with a client order ID added has no inner map, so null is
		// returned.
		if (c == null) {
			return null;
		}
		return c.get(clid);
	}
}
