/*
 * Removes an RFQ's main expiration timer in one persisting transaction. execute looks the RFQ up
 * by ID, rejects when none is found, bumps the failover version when the RFQ is not already
 * enlisted in a transaction, then drops the expirable from the manager and clears the timeout
 * before writing and committing. Any failure rolls back and rejects with a fixed text.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.st.rfq.QuoteBook;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.util.Expirable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelRFQExpirationCommand extends AbstractRFQExpirationManagementCommand {
    private static final String NAME = "CancelRFQExpirationCommand";

    private static final Logger log = LoggerFactory.getLogger(NAME);

    public CancelRFQExpirationCommand(RFQID rfqID, QuoteBook quoteBook) {
        super(rfqID, quoteBook);
    }

    /**
     * @see com.ixvalio.st.commands.Command#getName()
     */
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void execute() {
        if (this.getRequestForQuote() == null) {
            reject("No RFQ found for " + this.getRFQID());
            return;
        }

        transaction.beginPersistingTransaction();
        try {
            if (((TransactionalObject) rfq).getTransaction() == null) {
                rfq.getFailoverData().setPreviousVersionID(rfq.getFailoverData().getVersionID());
                // The next version ID comes from the transaction's own store.
                rfq.getFailoverData().setVersionID(transaction.getTransactionalStore().getNextRequestForQuoteID());
            }

            Expirable rfqExpirable = rfq.getRequestForQuoteExpirable();
            if (rfqExpirable != null) {
                // The RFQ's reference is cleared as well, so a later cancel finds nothing to
                // remove.
                ExpirationManager.getInstance().remove(rfqExpirable);
                rfq.setRequestForQuoteExpirable(null);
            }
            // The timeout is cleared even when no expirable was registered.
            rfq.setTimeOut(null);
            this.transaction.writeRFQ(rfq);

            transaction.commitPersistingTransaction();
        } catch (Throwable th) {
            transaction.rollbackPersistingTransaction();
            log.error("Failed to cancel expiration for " + this.getRFQID(), th);
            reject("Failed to cancel expiration for " + this.getRFQID());
        }
    }

}
