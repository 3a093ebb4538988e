/*
 * Resolves the old last operator of a report by looking up its order or strategy through
 * AbstractTransaction's static orchestrator and returning that object's initial operator ID.
 */
package com.ixvalio.core.transaction;

import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.Strategy;
import com.ixvalio.messages.structures.StrategyReport;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.datamodel.TransactionalOrder;
import com.ixvalio.stm.datamodel.TransactionalStrategy;

/** Simple last operator provider getting conversation value from orchestrator. */
public class SimpleOldLastOperatorProviderImpl implements OldLastOperatorProvider {
	@Override
	public UserID getOldLastOperatorID(ExecutionReport originalER) {
		Order order = AbstractTransaction.orchestrator.getOrderbyId(originalER.getOrderID());
		// Anything other than a TransactionalOrder, including a lookup that returns null, gives
		// null, which the shown callers treat as having no old last operator.
		if(order instanceof TransactionalOrder) {
			TransactionalOrder o = (TransactionalOrder) order;
			return o.getInitialOperatorID();
		}
		return null;
	}

	@Override
	public UserID getOldLastOperatorID(StrategyReport msg) {
		Strategy strategy = AbstractTransaction.orchestrator.getStrategy(msg.getStrategyID());
		// As for orders, only a TransactionalStrategy yields an initial operator ID; anything else
		// gives null.
		if(strategy instanceof TransactionalStrategy) {
			TransactionalStrategy stratey = (TransactionalStrategy) strategy;
			return stratey.getInitialOperatorID();
		}
		return null;
	}
}
