/*
 * Turns replicated transaction data into market data commands and runs them. A subscribe request
 * takes precedence over a cancel request when both are present. The chosen message is flagged as
 * replicated before the factory builds its command, and the current transaction is reset
 * afterwards whether the command succeeded or failed.
 */
package com.ixvalio.st.replication;

import com.ixvalio.ibus.replication.TransactionDataListener;
import com.ixvalio.ibus.store.TransactionData;
import com.ixvalio.messages.Message;
import com.ixvalio.st.commands.Command;
import com.ixvalio.st.commands.CommandFactory;
import com.ixvalio.st.commands.marketdata.MarketDataCommand;
import com.ixvalio.st.kernel.AbstractTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener for market data replication
 */
public class MarketDataReplicationHandler implements TransactionDataListener {

	private final static Logger log = LoggerFactory.getLogger("MarketDataReplicationHandler");
	
	private final CommandFactory commandFactory;
	
	public MarketDataReplicationHandler(CommandFactory commandFactory) {
		this.commandFactory = commandFactory;
	}

	@Override
	public void onTransactionData(TransactionData transactionData) {

		Message msg = null;
		if(transactionData.getMarketDataRequest() != null) {
			msg = transactionData.getMarketDataRequest();
		} else if (transactionData.getCancelMarketDataRequest() != null) {
			msg = transactionData.getCancelMarketDataRequest();
		}
		
		// Data carrying neither request is ignored, and in that case the current transaction is
		// not reset.
		if (msg == null) return;
		
		try {
			MarketDataCommand.flagReplicated(msg);
			Command cmd = commandFactory.getCommand(null, msg);
			if (cmd != null) {
				cmd.process();
			}
		} catch (Throwable e) {
			// Errors are logged and not rethrown, so the replication caller carries on.
			log.error("Error during instrument based invocation", e);
		} finally {
			AbstractTransaction.getCurrent().reset();
		}
	}
}
