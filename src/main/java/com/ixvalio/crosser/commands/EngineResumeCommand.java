/*
 * Resumes the engine, then re-runs order matching and forces a fresh market data snapshot for each
 * matching book. Each book's work runs in its own persisting transaction. The three collaborators
 * are public static fields that must be assigned before execute runs, since nothing here sets
 * them. acquireLocks and releaseLocks are empty; instead, each instrument is locked around its own
 * transaction, so a failure rolls back only that book and the loop moves on.
 */
package com.ixvalio.crosser.commands;

import com.ixvalio.crosser.MarketLifeCycleManager;
import com.ixvalio.crosser.matching.OrderMatcher;
import com.ixvalio.crosser.order.MatchingBook;
import com.ixvalio.crosser.order.MatchingManager;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.st.commands.Command;
import com.ixvalio.st.kernel.AbstractTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineResumeCommand extends Command {
	private final static String NAME = "EngineResumeCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);
    
    public static MarketLifeCycleManager marketLifeCycleManager;
    public static MatchingManager matchingManager;
    public static AggregationEngine aggregationEngine;
    
    @Override
    protected void acquireLocks() {
    }

    @Override
    protected void releaseLocks() {
    }

	@Override
	protected void execute() {
		marketLifeCycleManager.resumeEngine();
		
		// Re-run matching on every book and resend its snapshot, one instrument at a time
		for (MatchingBook mb : matchingManager.getAllMatchingBook()) {
			SecurityID securityID = mb.getSecurityDefinition().getSecurityID();
			
            // The instrument is acquired before the transaction begins and released in finally, so
            // it is freed even if the rollback throws.
            AbstractTransaction.getCurrent().acquireInstrument(securityID);
            try {
                transaction.beginPersistingTransaction();
                try {
                	// The cast requires the current transaction to be this package's Transaction,
                	// which supplies the matcher for the book's security definition.
                	OrderMatcher orderMatcher = ((Transaction) transaction).getOrderMatcher(mb.getSecurityDefinition());
                	orderMatcher.match(mb);
                	// The snapshot is resent before the commit, with null as the second argument.
                	aggregationEngine.forceResendMarketDataSnapshot(securityID, null);
                    transaction.commitPersistingTransaction();
                }
                catch (Exception e) {
                    log.error("Cannot resume matching for #" + securityID, e);
                    // The exception is logged and not rethrown, so the remaining books are still
                    // processed.
                    transaction.rollbackPersistingTransaction();
                }
            }
            finally {
                AbstractTransaction.getCurrent().releaseInstrument(securityID);
            }
		}		
	}

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
