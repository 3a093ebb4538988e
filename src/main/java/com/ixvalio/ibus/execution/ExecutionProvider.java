package com.ixvalio.ibus.execution;

import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionReportList;
import com.ixvalio.messages.structures.PendingTrade;
import com.ixvalio.messages.structures.Trade;
import java.util.List;

/**
 * Back-office side of executions: how rejected confirmable trades are handled, forced executions.
 */
public interface ExecutionProvider {

	/**
	 * What to do with the orders of a confirmable trade that is rejected.
	 */
	enum ConfirmableTradeRejectAction {
		/**
		 * Which orders of the rejected trade are rejected too.
		 */
		NOTHING, REJECT_AGGRESSOR, REJECT_AGGRESSED, REJECT_BOTH_ORDERS
	}

	/**
	 * Chosen for each rejected confirmable trade.
	 */
	ConfirmableTradeRejectAction getConfirmableTradeRejectAction(PendingTrade pendingTrade);

	/**
	 * Returns the trades created from the reports; any failure is thrown to the caller.
	 */
	List<Trade> forceExecutions(UserID senderSubID, ExecutionReportList executionReportList, boolean withValidation)
			throws Exception;
}
