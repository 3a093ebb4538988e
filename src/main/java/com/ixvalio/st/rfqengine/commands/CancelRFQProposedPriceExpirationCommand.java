/*
 * Removes the expiration of an RFQ's proposed price in one persisting transaction, following the
 * same steps as the main RFQ expiration cancel. execute rejects when no RFQ matches the ID, and
 * bumps the failover version only for an RFQ not already enlisted in a transaction. It then
 * unregisters the proposed-price expirable, clears the reference and the proposed price timeout,
 * and writes and commits. Any failure rolls back and rejects.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.st.rfq.QuoteBook;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.util.Expirable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelRFQProposedPriceExpirationCommand extends
        AbstractRFQExpirationManagementCommand {
    private static final String NAME = "CancelRFQProposedPriceExpirationCommand";

    private static final Logger log = LoggerFactory.getLogger(NAME);

    public CancelRFQProposedPriceExpirationCommand(RFQID rfqID,
            QuoteBook quoteBook) {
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
            if(((TransactionalObject)rfq).getTransaction() == null) {
                rfq.getFailoverData().setPreviousVersionID(rfq.getFailoverData().getVersionID());
                rfq.getFailoverData().setVersionID(transaction.getTransactionalStore().getNextRequestForQuoteID());
            }

            Expirable rfqExpirable = rfq.getProposedPriceExpirable();
            if (rfqExpirable != null) {
                // The reference is cleared together with the unregistration, so the RFQ never
                // points to a timer the manager no longer holds.
                ExpirationManager.getInstance().remove(rfqExpirable);
                rfq.setProposedPriceExpirable(null);
            }
            // Cleared even when no expirable existed, so the persisted RFQ never keeps a proposed
            // price timeout.
            rfq.setProposedPriceTimeOut(null);
            this.transaction.writeRFQ(rfq);

            transaction.commitPersistingTransaction();
        } catch (Throwable th) {
            transaction.rollbackPersistingTransaction();
            log.error("Failed to cancel proposed price expiration for " + this.getRFQID(), th);
            reject("Failed to cancel proposed price expiration for " + this.getRFQID());
        }

    }
}
