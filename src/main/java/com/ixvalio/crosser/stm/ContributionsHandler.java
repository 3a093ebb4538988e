/*
 * Removes a user's contributed orders from the shared order book and matching manager, on
 * disconnection for every instrument or on a direct call for one instrument. Candidates are
 * gathered from the book first, then removed inside one persisting transaction that is committed
 * on success and rolled back on any exception.
 */
package com.ixvalio.crosser.stm;

import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.crosser.order.CrosserOrderBook;
import com.ixvalio.crosser.order.MatchingManager;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.GatewayRestate;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.User;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.usermgt.UserConnectionListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContributionsHandler implements UserConnectionListener {
	/**
	 * The logger name comes from getName, which runs during field initialization and returns a
	 * fixed string.
	 */
	protected final Logger log = LoggerFactory.getLogger(getName());
	/**
	 * Static, so the book and manager set through the instance setters are shared by every
	 * instance, and both must be set before any deletion runs.
	 */
	public static CrosserOrderBook orderBook;
	public static MatchingManager matchingManager;

	@Override
	public void onUserConnection(User aUser) {
	}

	@Override
	public void onUserDisconnection(User aUser) {
		UserID userID = aUser.getUserID();
		deleteExecutableMDSOrders(userID);		
		if (log.isDebugEnabled()) {
			log.debug("User=" + userID + " context has been cleaned");
		}
	}
	
	public int deleteExecutableMDSOrders(UserID aUserID) {
		return deleteExecutableMDSOrders(aUserID, null);
	}

	/**
	 * Removes the user's contributed orders on the instrument (on every instrument for null).
	 */
	public int deleteExecutableMDSOrders(UserID aUserID, SecurityID securityID) {
		// Rises only after an order has left both the book and the matching manager; after a
		// rollback it still holds the number processed before the exception, and that value is
		// returned.
		int orderDeletedCount = 0;
		Collection<Order> orders = orderBook.getAllOrders();
		// Matches go into a separate list so the book is not changed while its collection is
		// iterated. Example: a user with contributed orders on S1 and S2, called with S1, gathers
		// one order and returns 1.
		List<Order> mdsOrders = new ArrayList<Order>();
		Iterator<Order> iter;
		for (iter = orders.iterator(); iter.hasNext();) {
			Order order = iter.next();
			if (((CrosserOrder)order).isContributed() && order.getOwner().getUserID().equals(aUserID)
					&& (securityID == null || securityID.equals(order.getSecurityDefinition().getSecurityID()))) {
				mdsOrders.add(order);
			}
		}
		int mdsOrderCount = mdsOrders.size();
		
		AbstractTransaction.getCurrent().beginPersistingTransaction();
		try {
			for (int i = mdsOrderCount - 1; i >= 0; i--) {
				if (log.isDebugEnabled()) {
					log.debug("removing order " + i);
				}
				Order mdsOrder = mdsOrders.get(i);				
				
				orderBook.removeOrder(mdsOrder);
				matchingManager.remove((CrosserOrder) mdsOrder);
				orderDeletedCount++;
			}
			AbstractTransaction.getCurrent().commitPersistingTransaction();
		} catch (Exception e) {
			AbstractTransaction.getCurrent().rollbackPersistingTransaction();
		}
		return orderDeletedCount;
	}

	@Override
	public void onUserRestate(User aUser, GatewayRestate gatewayRestate) {
	}
	
	private String getName() {
		return "ContributionsHandler";			
	}


	public void setOrderBook(CrosserOrderBook orderBook) {
		ContributionsHandler.orderBook = orderBook;
	}

	public void setMatchingManager(MatchingManager matchingManager) {
		ContributionsHandler.matchingManager = matchingManager;
	}

}
