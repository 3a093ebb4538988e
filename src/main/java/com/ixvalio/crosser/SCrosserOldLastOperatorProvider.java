/*
 * Supplies the operator who acted on an order before its latest operator, found through the
 * current transaction's view of that order. Strategy reports always get null.
 */
package com.ixvalio.crosser;

import com.ixvalio.core.transaction.OldLastOperatorProvider;
import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.StrategyReport;
import com.ixvalio.st.kernel.AbstractTransaction;

public class SCrosserOldLastOperatorProvider implements OldLastOperatorProvider {

	public UserID getOldLastOperatorID(ExecutionReport originalER) {
		// Must run inside a crosser Transaction, because any other current transaction type fails
		// the cast.
		Transaction t = (Transaction) AbstractTransaction.getCurrent();
		Order o = t.getOrderFromID(originalER.getOrderID());
		// Returns null unless the order is found, already has a last operator and is a
		// CrosserOrder.
		if (o != null && o.getLastOperatorID() != null && o instanceof CrosserOrder) {
			return ((CrosserOrder)o).getPreviousLastOperatorID();
		}
		return null;
	}

	public UserID getOldLastOperatorID(StrategyReport originalER) {
		return null;
	}

}
