/*
 * Cancels a requester's RFQ when a CancelQuoteRequest message arrives. execute may first enrich
 * and recheck the message, then finds the RFQ through getRequestForQuote, refuses it while a trade
 * awaits acknowledgment, and runs the optional checking provider. Inside one persisting
 * transaction it then removes the RFQ from the book, marks it canceled, notifies quoters, removes
 * its expirations, cancels its orders and quotes and reports to the requester. Lookup, lock, check
 * and persistence failures go through the reject overloads, which send a KO RFQReport to the
 * requester.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.RFQExecType;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.messages.structures.CancelQuoteRequest;
import com.ixvalio.messages.structures.RFQReport;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.RequesterMessage;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.orchestrator.RFQMessagesBuilder;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.util.DateUtil;
import com.ixvalio.util.Expirable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelQuoteRequestCommand extends RFQCommand<CancelQuoteRequest> {

    private static final String NAME = "CancelQuoteRequestCommand";

    private static final Logger log = LoggerFactory.getLogger(NAME);

    private static final LatencyMonitor messageEnricherRFQLatencyMonitor
            = Monitor.getLatencyMonitor("MessageEnricher_enrichMessageForRFQProcessingLatency");

    /**
     * CancelQuoteRequestCommand constructor
     *
     * @param msg
     */
    public CancelQuoteRequestCommand(CancelQuoteRequest msg) {
        super(msg);
    }

    /**
     * @see com.ixvalio.st.commands.Command#getName()
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Remove the RFQ from the RFQBook and cancel its orders and quotes
     */
    @Override
    public void execute() {
        // Enrichment is optional. When an enricher is set, a null, wrongly typed or invalid result
        // drops the command with only a log entry and sends no report to the requester.
        if (messageEnricher != null) {
            Message enrichedMsg = null;
            // The monitor is stopped in a finally block, so a call that throws still closes its
            // latency measurement.
            messageEnricherRFQLatencyMonitor.start();
            try {
                enrichedMsg = messageEnricher.enrichMessageForRFQ(getMessage(), rfq);
            } finally {
                messageEnricherRFQLatencyMonitor.stop();
            }

            if (enrichedMsg == null) {
                log.warn("Enriched CancelQuoteRequest message is null. It will be ignored.");
                return;
            } else if (enrichedMsg.getCodecType() != CancelQuoteRequest.CODEC_TYPE) {
                log.warn("Enriched CancelQuoteRequest message must be of type CancelQuoteRequest. This message will be ignored: " + "'" + enrichedMsg
                        + "'");
                return;
            } else {
                String errMsg = null;

                if ((errMsg = checkMessage(enrichedMsg)) != null) {
                    log.error("Enriched CancelQuoteRequest message is NOT valid (hence will be ignored) for the following reason: '" + errMsg + "'");
                    return;
                }
            }

            // The enriched copy replaces the received message before the RFQ lookup below, so the
            // lookup and all later steps use its IDs.
            setMessage((CancelQuoteRequest) enrichedMsg);
        }

        // Not found covers both an unknown RFQ and one requested by another user. This overload
        // forces status REJECTED because there is no RFQ to take a status from.
        if (getRequestForQuote() == null) {
            reject(RFQStatus.REJECTED(), "Unable to find RFQ with RFQID " + getRFQID());
            return;
        }

        // A trade ID means the RFQ awaits acknowledgment. The single-argument reject reports it
        // with the RFQ's unchanged status.
        if (rfq.getTradeID() != null) {
            reject("RFQ is locked because waiting for acknowledgment");
            return;
        }

        // The provider returns a rejection reason, or null to accept.
        if (messageCheckingProvider != null) {
            String reason = null;
            messageCheckingRFQLatencyMonitor.start();
            try {
                reason = messageCheckingProvider.checkMessageForRFQ(rfq, getMessage());
            } finally {
                messageCheckingRFQLatencyMonitor.stop();
            }
            if (reason != null) {
                reject(reason);
                return;
            }
        }

        // In each case, there is a transaction committed to the persistence
        // layer
        // If it fails, the whole message is rejected
        transaction.beginPersistingTransaction();
        try {
            // Only an RFQ not yet enlisted in a transaction gets a new version. For example,
            // version 7 becomes previous version 7 and the store's next ID becomes current.
            if (((TransactionalObject) rfq).getTransaction() == null) {
                rfq.getFailoverData().setPreviousVersionID(rfq.getFailoverData().getVersionID());
                rfq.getFailoverData().setVersionID(transactionalStore.getNextRequestForQuoteID());
            }
            // The RFQ leaves the book and becomes CANCELED before any notification below is sent.
            rfqBook.removeRfq(rfq);
            rfq.setRFQStatus(RFQStatus.CANCELED());

            rfq.copyCustomFieldsFrom(message);
            // The old client RFQ ID is kept as the original before the cancel message's client ID
            // overwrites it, so the RFQ records both.
            rfq.setOrigClientRFQID(rfq.getClientRFQID());
            rfq.setClientRFQID(message.getClientRFQID());
            rfq.setComments(message.getText());

            // Time stamp
            DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
            rfq.setTimeStamp(now);

            // Send RFQReport to quoters
            RFQHelper.notifyQuotersOfRFQStatus(rfq.getRequester().getUserID(), rfq, userCompatibilityProvider, usersManager, transaction, "Canceled",
                    message.getText(), RFQExecType.OK());

            // remove RFQ expiration and RFQ proposed price expiration
            Expirable rfqExpirable = rfq.getRequestForQuoteExpirable();
            // Each expirable is removed from the manager and flagged canceled. The cast requires
            // it to be an AbstractExpirableCommand; otherwise the exception lands in the catch
            // below.
            if (rfqExpirable != null) {
                ExpirationManager.getInstance().remove(rfqExpirable);
                ((AbstractExpirableCommand) rfqExpirable).setCanceled(true);
            }
            Expirable proposedPriceExpirable = rfq.getProposedPriceExpirable();
            if (proposedPriceExpirable != null) {
                ExpirationManager.getInstance().remove(proposedPriceExpirable);
                ((AbstractExpirableCommand) proposedPriceExpirable).setCanceled(true);
            }

            // Cancel orders for RFQ
            RFQHelper.cancelOrders(rfq, quoteBook, transaction, now);

            // Cancel quotes for RFQ
            RFQHelper.cancelQuotes(rfq, quoteBook, transaction, now);

            // Send RFQ report to requester
            sendRFQReportToRequester(rfq.getRequester().getUserID(), RFQExecType.OK(), "Quote requested canceled by requester");

            // The RFQ is written before the commit so its canceled state is persisted in the same
            // transaction as the cancellations.
            transaction.writeRFQ(rfq);
            transaction.commitPersistingTransaction();
        } catch (Throwable e) {
            log.error("Cannot cancel RFQ. ", e);
            transaction.rollbackPersistingTransaction();
            reject("Cannot cancel RFQ. " + e.getMessage());
        }
    }

    @Override
    public void reject(String reason) {
        // With an RFQ, a rejected request reports the RFQ's current status; without one, it
        // reports REJECTED.
        RFQStatus rfqStatus = (rfq != null) ? rfq.getRFQStatus() : RFQStatus.REJECTED();

        reject(rfqStatus, reason);
    }

    @Override
    public void reject(Throwable th) {
        log.error("Error while cancelling rfq " + this.rfq, th);
        reject(th.toString());
    }

    /**
     * Sets commandRejected, logs, and sends the requester a KO report with the given status. The
     * cast requires the message to be a RequesterMessage.
     */
    public void reject(RFQStatus aStatus, String reason) {
        commandRejected = true;
        getLog().error("Requester message rejected, " + reason + " : " + message);
        RFQReport report = RFQMessagesBuilder.buildRFQReportForRequester((RequesterMessage) message, aStatus, RFQExecType.KO(), reason);
        transaction.sendMessage(report);
    }

    /**
     * Looks the RFQ up once and caches it; an RFQID takes priority, otherwise the sender's ID
     * together with the original client RFQ ID is used. An RFQ found by RFQID but requested by
     * another user is not found.
     */
    @Override
    public RequestForQuote getRequestForQuote() {
        if (rfq == null) {
            rfqID = message.getRFQID();
            if (rfqID != null) {
                rfq = rfqBook.getRfq(rfqID);
                // A mismatch resets rfq to null, and only a non-null result is cached, so a later
                // call repeats the lookup.
                if (rfq != null && !rfq.getRequester().getUserID().equals(message.getMessageRouting().getSenderSubID())) {
                    rfq = null;
                }
            } else {
                // Without an RFQID the lookup key already includes the sender, so no owner check
                // follows.
                rfq = rfqBook.getRfq(message.getMessageRouting().getSenderSubID(), message.getOrigClientRFQID());
            }
        }
        return rfq;
    }

    public boolean isDestroyForced() {
        return ((CancelQuoteRequest) message).getForceDestroy();
    }

    public String getText() {
        return getMessage().getText();
    }

    @Override
    protected Logger getLog() {
        return log;
    }

}
