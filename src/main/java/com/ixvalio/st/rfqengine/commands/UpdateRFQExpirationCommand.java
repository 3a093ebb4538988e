/*
 * Changes when an existing RFQ expires: to a timeout counted from now, to a fixed date, or to no
 * expiration when neither is given. The constructor chosen decides which of timeout and date is
 * set. execute looks up the RFQ, then inside one persisting transaction advances the version ID if
 * needed, updates the expiry fields and failover data, and reschedules, creates or removes the
 * RFQ's expiration command with the ExpirationManager before writing and committing. Failures roll
 * back and reject.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.st.commands.rfq.AbstractRFQCommand;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.st.rfq.QuoteBook;
import com.ixvalio.st.rfq.RfqEngineRfqBook;
import com.ixvalio.stm.transaction.TransactionalObject;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateRFQExpirationCommand extends AbstractRFQExpirationManagementCommand {

    private static final String NAME = "UpdateRFQExpirationCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);

    /**
     * At most one of timeout and date is non-null; a null argument to either constructor leaves
     * both null, which makes execute remove the expiration.
     */
    private final TimeOut timeout;
    private final Date date;
    private final RfqEngineRfqBook rfqBook;

    public UpdateRFQExpirationCommand(RFQID rfqID, QuoteBook quoteBook, RfqEngineRfqBook rfqBook,
            TimeOut timeout) {
        super(rfqID, quoteBook);
        this.rfqBook = rfqBook;
        this.timeout = timeout;
        this.date = null;
    }

    public UpdateRFQExpirationCommand(RFQID rfqID, QuoteBook quoteBook, RfqEngineRfqBook rfqBook,
            Date date) {
        super(rfqID, quoteBook);
        this.rfqBook = rfqBook;
        this.date = date;
        this.timeout = null;
    }

    @Override
    public void execute() {

        if (getRequestForQuote() == null) {
            reject("No RFQ found for " + getRFQID());
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Update RFQ Expiration with new date=" + date + " or timeout=" + timeout);
        }

        transaction.beginPersistingTransaction();
        try {
            // Update the versionID if and only if the RFQ is not yet part of a transaction
            if (((TransactionalObject) rfq).getTransaction() == null) {
                rfq.getFailoverData().setPreviousVersionID(
                        rfq.getFailoverData().getVersionID());
                rfq.getFailoverData().setVersionID(
                        transaction.getTransactionalStore().getNextRequestForQuoteID());
            }
            // A timeout takes precedence and is added to the current time in milliseconds: at
            // currentTimeMillis 1,700,000,000,000 a timeout of 60,000 gives an expiry of
            // 1,700,000,060,000. Zero is not filtered out, so the expiry becomes the current time.
            if (timeout != null) {
                long aTimeout = new Long(timeout.getValue());
                long finalMilliseconds = System.currentTimeMillis() + aTimeout;
                Date expirationDate = new Date(finalMilliseconds);

                rfq.setExpirationDate(expirationDate);
                rfq.getFailoverData().setRFQExpiration(
                        STMessageFactory.newAbsoluteDate(DateField
                                .createDateField(expirationDate.getTime()), null));
                rfq.setTimeOut(timeout);
                // An existing expirable is rescheduled in place rather than replaced; otherwise a
                // new expiration command is built from the static providers and this command's
                // execution group lock, then registered and stored on the RFQ.
                if (rfq.getRequestForQuoteExpirable()!=null) {
                    ExpirationManager.getInstance().considerNewExpirationTime(rfq.getRequestForQuoteExpirable(), expirationDate);
                } else {
                    RequestForQuoteExpirationCommand cmd = new RequestForQuoteExpirationCommand(rfq, AbstractRFQCommand.rfqExpirationProvider, usersManager, RFQCommand.userCompatibilityProvider, RFQCommand.replicationHandler,
                        quoteBook, rfqBook);
                    cmd.setExecutionGroupLock(executionGroupLock);
                    ExpirationManager.getInstance().add(cmd);
                    rfq.setRequestForQuoteExpirable(cmd);
                }
            } else if (date != null) {
                rfq.setExpirationDate(date);
                rfq.getFailoverData().setRFQExpiration(
                        STMessageFactory.newAbsoluteDate(DateField.createDateField(date
                                .getTime()), null));
                // An absolute date clears the stored timeout so that only the date defines the
                // expiry.
                rfq.setTimeOut(null);
                if (rfq.getRequestForQuoteExpirable() != null) {
                    ExpirationManager.getInstance().considerNewExpirationTime(
                            rfq.getRequestForQuoteExpirable(), date);
                } else {
                    RequestForQuoteExpirationCommand cmd = new RequestForQuoteExpirationCommand(
                            rfq, AbstractRFQCommand.rfqExpirationProvider, usersManager,
                            RFQCommand.userCompatibilityProvider, RFQCommand.replicationHandler, quoteBook, rfqBook);
                    cmd.setExecutionGroupLock(executionGroupLock);
                    ExpirationManager.getInstance().add(cmd);
                    rfq.setRequestForQuoteExpirable(cmd);
                }
            } else {
                // With neither a timeout nor a date, all expiry fields are cleared, and the
                // current expirable is removed from the manager and dropped from the RFQ.
                rfq.setExpirationDate(null);
                rfq.setTimeOut(null);
                rfq.getFailoverData().setRFQExpiration(null);
                ExpirationManager.getInstance().remove(rfq.getRequestForQuoteExpirable());
                rfq.setRequestForQuoteExpirable(null);
            }
            transaction.writeRFQ(rfq);
            transaction.commitPersistingTransaction();
        } catch (Throwable th) {
            // Any failure rolls back the transaction, then logs with the stack trace and rejects
            // with a message naming the RFQID.
            transaction.rollbackPersistingTransaction();
            log.error("Failed to update expiration for " + this.getRFQID(), th);
            reject("Failed to update expiration for " + this.getRFQID());
        }

    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected Logger getLog() {
        return log;
    }

}
