/*
 * Carries out the RFQ controller operations by turning each request into an engine command and
 * running it. Most methods look the RFQ up by ID in the engine book and build the matching
 * expiration or cancellation command. They then attach the execution group lock that the provider
 * returns for that RFQ, and only after that call process. The two bulk cancel methods work per
 * owner instead: they build a delete command without looking up an RFQ or setting a lock here,
 * process it and return the count the command reports.
 */
package com.ixvalio.st.rfq;

import com.ixvalio.ibus.compat.UserCompatibilityProvider;
import com.ixvalio.ibus.executiongroup.ExecutionGroupProvider;
import com.ixvalio.ibus.rfq.RFQController;
import com.ixvalio.ibus.rfq.RFQExpirationProvider;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.services.ServiceException;
import com.ixvalio.st.replication.ReplicationHandler;
import com.ixvalio.st.rfqengine.commands.CancelRFQExpirationCommand;
import com.ixvalio.st.rfqengine.commands.CancelRFQProposedPriceExpirationCommand;
import com.ixvalio.st.rfqengine.commands.DeleteUserQuotesCommand;
import com.ixvalio.st.rfqengine.commands.DeleteUserRFQsCommand;
import com.ixvalio.st.rfqengine.commands.ProposedPriceExpirationCommand;
import com.ixvalio.st.rfqengine.commands.RequestForQuoteExpirationCommand;
import com.ixvalio.st.rfqengine.commands.UpdateRFQExpirationCommand;
import com.ixvalio.st.rfqengine.commands.UpdateRFQProposedPriceExpirationCommand;
import com.ixvalio.st.usermgt.UsersManager;

import java.util.Date;

public class RequestForQuoteControllerImpl implements RFQController {

    /**
     * Resolves the execution group of the RFQ for every per-RFQ command, and is handed whole to
     * the bulk RFQ delete command.
     */
    protected final ExecutionGroupProvider executionGroupProvider;

    /**
     * Source of every RFQ lookup by ID here; the RFQ expiration update and expire-now commands
     * also receive it.
     */
    private final RfqEngineRfqBook engineRfqBook;
    private final QuoteBook quoteBook;
    /**
     * This field and the compatibility, expiration and replication fields below are used only as
     * constructor arguments of the two expire-now commands.
     */
    private final UsersManager usersManager;
    private final UserCompatibilityProvider userCompatibilityProvider;
    private final RFQExpirationProvider rfqExpirationProvider;
    private final ReplicationHandler replicationHandler;

    public RequestForQuoteControllerImpl(ExecutionGroupProvider executionGroupProvider,
                                         RfqEngineRfqBook rfqBook, QuoteBook quoteBook,
                                         UsersManager usersManager,
                                         RFQExpirationProvider rfqExpirationProvider,
                                         UserCompatibilityProvider userCompatibilityProvider,
                                         ReplicationHandler replicationHandler) {
        this.executionGroupProvider = executionGroupProvider;
        this.engineRfqBook = rfqBook;
        this.usersManager = usersManager;
        this.rfqExpirationProvider = rfqExpirationProvider;
        this.userCompatibilityProvider = userCompatibilityProvider;
        this.replicationHandler = replicationHandler;
        this.quoteBook = quoteBook;
    }

    /**
     * Returns null when no RFQ is stored under the ID, since the book lookup is a plain map get.
     */
    public RequestForQuote getRequestForQuote(final RFQID quoteId) throws ServiceException {
        return engineRfqBook.getRfq(quoteId);
    }

    public void cancelExpiration(final RFQID rfqID) {
        final RFQRequestForQuoteImpl rfq = engineRfqBook.getRfq(rfqID);
        final CancelRFQExpirationCommand cmd = new CancelRFQExpirationCommand(rfqID, quoteBook);
        // The lock is set before process and comes from the RFQ object, while the command itself
        // is built from the ID alone.
        cmd.setExecutionGroupLock(executionGroupProvider.getExecutionGroup(rfq));
        cmd.process();
    }


    public void makeExpireAt(final RFQID rfqID, final Date expirationTime) {
        final RFQRequestForQuoteImpl rfq = engineRfqBook.getRfq(rfqID);
        // Same command type as makeExpireIn; only the last constructor argument differs, an
        // absolute Date here against a relative TimeOut there.
        final UpdateRFQExpirationCommand cmd = new UpdateRFQExpirationCommand(rfqID, quoteBook, engineRfqBook, expirationTime);
        cmd.setExecutionGroupLock(executionGroupProvider.getExecutionGroup(rfq));
        cmd.process();
    }

    public void makeExpireIn(final RFQID rfqID, final TimeOut timeout) {
        final RFQRequestForQuoteImpl rfq = engineRfqBook.getRfq(rfqID);
        final UpdateRFQExpirationCommand cmd = new UpdateRFQExpirationCommand(rfqID, quoteBook, engineRfqBook, timeout);
        cmd.setExecutionGroupLock(executionGroupProvider.getExecutionGroup(rfq));
        cmd.process();
    }

    public void makeExpireNow(final RFQID rfqID) {
        final RFQRequestForQuoteImpl rfq = engineRfqBook.getRfq(rfqID);
        // Unlike the update and cancel commands, the expire-now command receives the RFQ object
        // itself plus the user, compatibility, replication, quote and RFQ book collaborators.
        final RequestForQuoteExpirationCommand cmd = new RequestForQuoteExpirationCommand(rfq,
                                                                                          rfqExpirationProvider,
                                                                                          usersManager,
                                                                                          userCompatibilityProvider,
                                                                                          replicationHandler,
                                                                                          quoteBook,
                                                                                          engineRfqBook);
        cmd.setExecutionGroupLock(executionGroupProvider.getExecutionGroup(rfq));
        cmd.process();
    }

    public void makePriceExpireAt(final RFQID rfqID, final Date expirationTime) {
        final RFQRequestForQuoteImpl rfq = engineRfqBook.getRfq(rfqID);
        // Price expiration updates receive only the quote book, not the RFQ book that the RFQ
        // expiration updates also get.
        final UpdateRFQProposedPriceExpirationCommand cmd = new UpdateRFQProposedPriceExpirationCommand(rfqID, quoteBook, expirationTime);
        cmd.setExecutionGroupLock(executionGroupProvider.getExecutionGroup(rfq));
        cmd.process();
    }

    public void makePriceExpireIn(final RFQID rfqID, final TimeOut timeout) {
        final RFQRequestForQuoteImpl rfq = engineRfqBook.getRfq(rfqID);
        final UpdateRFQProposedPriceExpirationCommand cmd = new UpdateRFQProposedPriceExpirationCommand(rfqID, quoteBook, timeout);
        cmd.setExecutionGroupLock(executionGroupProvider.getExecutionGroup(rfq));
        cmd.process();
    }

    public void makePriceExpireNow(final RFQID rfqID) {
        final RFQRequestForQuoteImpl rfq = engineRfqBook.getRfq(rfqID);
        // Only this method guards its lookup: an unknown ID or an RFQ without a proposed price
        // makes the call a silent no-op, and no command is built.
        if (rfq != null && rfq.hasProposedPrice()) {
            final ProposedPriceExpirationCommand cmd = new ProposedPriceExpirationCommand(rfq,
                                                                                          rfqExpirationProvider,
                                                                                          usersManager,
                                                                                          userCompatibilityProvider,
                                                                                          replicationHandler,
                                                                                          quoteBook);
            cmd.setExecutionGroupLock(executionGroupProvider.getExecutionGroup(rfq));
            cmd.process();
        }
    }

    public void cancelPriceExpiration(final RFQID rfqID) {
        final RFQRequestForQuoteImpl rfq = engineRfqBook.getRfq(rfqID);
        final CancelRFQProposedPriceExpirationCommand cmd = new CancelRFQProposedPriceExpirationCommand(rfqID, quoteBook);
        cmd.setExecutionGroupLock(executionGroupProvider.getExecutionGroup(rfq));
        cmd.process();
    }

    @Override
    public int cancelQuotes(UserID ownerID) {
        // Built from the owner alone, with no RFQ lookup and no execution group lock set before
        // process.
        DeleteUserQuotesCommand deleteUserQuotesCommand = new DeleteUserQuotesCommand(ownerID);
        deleteUserQuotesCommand.process();
        // The count returned is read from the command after process has run.
        return deleteUserQuotesCommand.getDeletedQuotes();
    }

    @Override
    public int cancelRFQs(UserID ownerID) {
        // Receives the execution group provider itself rather than a preset lock; the deleted
        // count is read only after process.
        DeleteUserRFQsCommand deleteUserRFQsCommand = new DeleteUserRFQsCommand(executionGroupProvider, ownerID);
        deleteUserRFQsCommand.process();
        return deleteUserRFQsCommand.getDeletedRFQs();
    }

}
