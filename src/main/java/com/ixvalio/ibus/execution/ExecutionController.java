/*
 * Operations for settling pending trades by confirming or refusing them, for looking up a trade
 * waiting for third-party confirmation, and for turning execution off and on, either for all
 * trading or for one security.
 */
package com.ixvalio.ibus.execution;

import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.structures.PendingTrade;

/**
 * Public control of executions: trade confirmation and market suspension.
 */
public interface ExecutionController {

	void confirmTrade(PendingTrade trade);

	void refuseTrade(PendingTrade trade, String reason);

	PendingTrade getPendingThirdPartyConfirmableTrade(TradeID tradeID);

	boolean isExecutionEnabled();

	boolean isExecutionEnabled(SecurityID securityID);

	void suspendExecution();

	/**
	 * The reason and the notification flag are handed to the implementation, which decides what is
	 * reported.
	 */
	void suspendExecution(SecurityID securityID, String reason, boolean withNotification);

	void resumeExecution();

	void resumeExecution(SecurityID securityID);
}
