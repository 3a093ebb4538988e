/*
 * Applies a requester's update to an existing request for quote. It first optionally enriches and
 * validates the incoming message and locates the RFQ. Then, inside one persisting transaction, it
 * marks the RFQ REPLACED, reschedules its RFQ and proposed-price expirations, and refreshes custom
 * fields and the proposed bid and offer. In the same transaction it cancels live quotes and
 * notifies quoters and the requester. Enrichment, lookup and the generic check run before the
 * transaction begins, so their failures only log or reject without touching persisted state. The
 * rfq field is filled lazily by getRequestForQuote and then shared by execute, manageCustomFields
 * and reject, and any throwable inside the transaction rolls it back and sends a KO report.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.RFQExecType;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.RFQReport;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.RequesterMessage;
import com.ixvalio.messages.structures.UpdateQuoteRequest;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.orchestrator.RFQMessagesBuilder;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.stm.datamodel.MarketDataEntryImpl;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.util.DateUtil;
import com.ixvalio.util.Expirable;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateQuoteRequestCommand extends RFQCommand<UpdateQuoteRequest> {

    /**
     * Serves both as the command name returned by getName and as the logger name.
     */
    private static final String NAME = "UpdateQuoteRequestCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);

    // Performance Monitors
    private static final LatencyMonitor messageEnricherRFQLatencyMonitor = Monitor.getLatencyMonitor("MessageEnricher_enrichMessageForRFQProcessingLatency");


    public UpdateQuoteRequestCommand(UpdateQuoteRequest msg) {
        super(msg);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void execute() {
        // The enricher may hand back a different message, which is adopted only if it is non-null,
        // has the UpdateQuoteRequest codec type and passes checkMessage; otherwise the command
        // logs and returns without sending any report to the requester.
        if (messageEnricher != null) {
            Message enrichedMsg = null;
            // The monitor is stopped in finally so a throwing enricher still records its latency;
            // such an exception leaves execute directly, because this code runs before the try
            // block below.
            messageEnricherRFQLatencyMonitor.start();
            try {
                enrichedMsg = messageEnricher.enrichMessageForRFQ(getMessage(), rfq);
            } finally {
                messageEnricherRFQLatencyMonitor.stop();
            }
            if (enrichedMsg == null) {
                log.warn("Enriched UpdateQuoteRequest message is null. It will be ignored.");
                return;
            } else {
                if (enrichedMsg.getCodecType() != UpdateQuoteRequest.CODEC_TYPE) {
                    log.warn("Enriched UpdateQuoteRequest message must be of type UpdateQuoteRequest. This message will be ignored: '" + enrichedMsg + "'");
                    return;
                }
                String errMsg = null;
                if ((errMsg = checkMessage(enrichedMsg)) != null) {
                    log.error("Enriched UpdateQuoteRequest message is NOT valid (hence will be ignored) for the following reason: '" + errMsg + "'");
                    return;
                }
                setMessage((UpdateQuoteRequest) enrichedMsg);
            }
        }

        // With no RFQ there is no current status to report, so REJECTED is passed explicitly
        // instead of going through reject(String).
        if (getRequestForQuote() == null) {
            reject(RFQStatus.REJECTED(), "Unable to find RFQ with RFQID "+getRFQID());
            return;
        }
        //generic check
        if (messageCheckingProvider != null) {
            String reason = null;
            messageCheckingRFQLatencyMonitor.start();
            try {
                reason = messageCheckingProvider.checkMessageForRFQ(rfq, getMessage());
            } finally {
                messageCheckingRFQLatencyMonitor.stop();
            }
            // A non-null reason means rejection; the one-argument reject reports it with the RFQ's
            // current status, which has not been changed yet.
            if (reason != null) {
                reject(reason);
                return;
            }
        }

        // Everything from here up to the commit is persisted as one unit, and any failure in
        // between is rolled back by the catch block.
        transaction.beginPersistingTransaction();

        try {
            // The version ID advances only when the RFQ is not already attached to a transaction,
            // so several changes within one transaction share a single new version; the old ID is
            // kept as the previous version.
            if (((TransactionalObject) rfq).getTransaction() == null) {
                rfq.getFailoverData().setPreviousVersionID(rfq.getFailoverData().getVersionID());
                rfq.getFailoverData().setVersionID(transaction.getTransactionalStore().getNextRequestForQuoteID());
            }

            // The RFQ is marked as replaced
            rfq.setRFQStatus(RFQStatus.REPLACED());

            // Time
            long currentTimeMillis = System.currentTimeMillis();

            // Timeouts come from the expiration provider if there is one, otherwise from the update message.
            TimeOut rfqTimeOut;
            TimeOut priceTimeOut;
            // When a provider exists its answers are used even if null, and a null answer cancels
            // the matching expiration below.
            if (rfqExpirationProvider != null) {
                rfqTimeOut = rfqExpirationProvider.getExpirationOnUpdate(message);
                priceTimeOut = rfqExpirationProvider.getProposedPriceExpirationOnUpdate(message);
            } else {
                rfqTimeOut = message.getTimeOut();
                priceTimeOut = message.getProposedPriceTimeOut();
            }

            Expirable requestForQuoteExpirable = rfq.getRequestForQuoteExpirable();
            // An existing timer is cancelled in both branches, removed from the ExpirationManager
            // and flagged canceled, so it cannot fire for the updated RFQ; the cast requires the
            // expirable to be an AbstractExpirableCommand, and a ClassCastException would be
            // caught below and roll the update back.
            if (requestForQuoteExpirable != null) {
                // A null timeout clears the timeout, expiration date, failover expiration and
                // expirable reference, leaving the RFQ with no expiry.
                if (rfqTimeOut == null) {
                    ExpirationManager.getInstance().remove(requestForQuoteExpirable);
                    ((AbstractExpirableCommand) requestForQuoteExpirable).setCanceled(true);
                    rfq.setExpirationDate(null);
                    rfq.getFailoverData().setRFQExpiration(null);
                    rfq.setRequestForQuoteExpirable(null);
                    rfq.setTimeOut(null);
                } else {
                    ExpirationManager.getInstance().remove(requestForQuoteExpirable);
                    ((AbstractExpirableCommand) requestForQuoteExpirable).setCanceled(true);

                    rfq.setTimeOut(rfqTimeOut);

                    // The timeout value is added to the current time in milliseconds: at
                    // currentTimeMillis 1,700,000,000,000 a timeout of 30,000 gives an expiry of
                    // 1,700,000,030,000. Zero is not filtered out in this branch, so the
                    // replacement timer is due at once.
                    long longTimeout = new Long(rfqTimeOut.getValue());
                    long finalMilliseconds = currentTimeMillis + longTimeout;
                    Date date = new Date(finalMilliseconds);
                    rfq.setExpirationDate(date);
                    rfq.getFailoverData().setRFQExpiration(STMessageFactory.newAbsoluteDate(DateField.createDateField(date.getTime()), null));

                    // The new expiration command carries this command's execution group lock and
                    // is registered with the manager before being stored on the RFQ as its current
                    // expirable.
                    RequestForQuoteExpirationCommand cmd = new RequestForQuoteExpirationCommand(rfq, rfqExpirationProvider, usersManager, userCompatibilityProvider, replicationHandler, quoteBook, rfqBook);
                    cmd.setExecutionGroupLock(executionGroupLock);
                    ExpirationManager.getInstance().add(cmd);
                    rfq.setRequestForQuoteExpirable(cmd);
                }
            } else if (rfqTimeOut != null && rfqTimeOut.getValue() != 0) {
                // With no previous timer, a null or zero timeout leaves the RFQ's timeout and
                // expiration fields untouched and schedules nothing.
                rfq.setTimeOut(rfqTimeOut);

                long longTimeout = new Long(rfqTimeOut.getValue());
                long finalMilliseconds = currentTimeMillis + longTimeout;
                Date date = new Date(finalMilliseconds);
                rfq.setExpirationDate(date);
                rfq.getFailoverData().setRFQExpiration(STMessageFactory.newAbsoluteDate(DateField.createDateField(date.getTime()), null));

                RequestForQuoteExpirationCommand cmd = new RequestForQuoteExpirationCommand(rfq, rfqExpirationProvider, usersManager, userCompatibilityProvider, replicationHandler, quoteBook, rfqBook);
                cmd.setExecutionGroupLock(executionGroupLock);
                ExpirationManager.getInstance().add(cmd);
                rfq.setRequestForQuoteExpirable(cmd);
            }

            // The proposed-price expiration follows the same rules as the RFQ expiration above,
            // using ProposedPriceExpirationCommand, which is built without the RFQ book.
            Expirable proposedPriceExpirable = rfq.getProposedPriceExpirable();
            if (proposedPriceExpirable != null) {
                if (priceTimeOut == null) {
                    ExpirationManager.getInstance().remove(proposedPriceExpirable);
                    ((AbstractExpirableCommand) proposedPriceExpirable).setCanceled(true);

                    rfq.setProposedPriceExpirationDate(null);
                    rfq.getFailoverData().setRFQProposedPriceExpiration(null);
                    rfq.setProposedPriceExpirable(null);
                    rfq.setProposedPriceTimeOut(null);
                } else {
                    ExpirationManager.getInstance().remove(proposedPriceExpirable);
                    ((AbstractExpirableCommand) proposedPriceExpirable).setCanceled(true);

                    rfq.setProposedPriceTimeOut(priceTimeOut);

                    long longTimeout = new Long(priceTimeOut.getValue());
                    long finalMilliseconds = currentTimeMillis + longTimeout;
                    Date date = new Date(finalMilliseconds);
                    rfq.setProposedPriceExpirationDate(date);
                    rfq.getFailoverData().setRFQProposedPriceExpiration(STMessageFactory.newAbsoluteDate(DateField.createDateField(date.getTime()), null));

                    ProposedPriceExpirationCommand cmd = new ProposedPriceExpirationCommand(rfq, rfqExpirationProvider, usersManager, userCompatibilityProvider, replicationHandler, quoteBook);
                    cmd.setExecutionGroupLock(executionGroupLock);
                    ExpirationManager.getInstance().add(cmd);
                    rfq.setProposedPriceExpirable(cmd);
                }
            } else if (priceTimeOut != null && priceTimeOut.getValue() != 0) {
                rfq.setProposedPriceTimeOut(priceTimeOut);

                long longTimeout = new Long(priceTimeOut.getValue());
                long finalMilliseconds = currentTimeMillis + longTimeout;
                Date date = new Date(finalMilliseconds);
                rfq.setProposedPriceExpirationDate(date);
                rfq.getFailoverData().setRFQProposedPriceExpiration(STMessageFactory.newAbsoluteDate(DateField.createDateField(date.getTime()), null));

                ProposedPriceExpirationCommand cmd = new ProposedPriceExpirationCommand(rfq, rfqExpirationProvider, usersManager, userCompatibilityProvider, replicationHandler, quoteBook);
                cmd.setExecutionGroupLock(executionGroupLock);
                ExpirationManager.getInstance().add(cmd);
                rfq.setProposedPriceExpirable(cmd);
            }

            // One timestamp is shared by the RFQ's timestamp and the quote cancellations below.
            DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());

            rfq.setTimeStamp(now);
            rfq.setComments(message.getComments());

            manageCustomFields();

            // The previous client ID is kept as OrigClientRFQID before the message's new one
            // replaces it; the book is told of the new ID only after the RFQ is written.
            rfq.setOrigClientRFQID(rfq.getClientRFQID());
            rfq.setClientRFQID(message.getClientRFQID());

            // Quoter restrictions from the previous version are dropped: no discarded quoters and
            // no authorized quoter remain.
            rfq.getDiscardedQuoters().clear();
            rfq.setAuthorizedQuoter(null);
            rfq.setComments(message.getComments());

            // Returns how many quotes were cancelled; a quotes snapshot is sent only when that
            // count is non-zero.
            int canceledQuoteNumber = RFQHelper.cancelQuotes(rfq, quoteBook, transaction, now);

            //if any, send the QuotesSnapshot message
            if (canceledQuoteNumber != 0) {
                RFQHelper.sendQuotesSnapshot(rfq, userCompatibilityProvider, usersManager, transaction);
            }

            // Quoters are told of the update with an OK exec type first, then the requester gets
            // its own OK report carrying the message's comments.
            RFQHelper.notifyQuotersOfRFQStatus(rfq.getRequester().getUserID(), rfq, userCompatibilityProvider, usersManager, transaction, "Quote Request updated", rfq.getComments(), RFQExecType.OK());
            // Send the RFQ report to the requester
            sendRFQReportToRequester(rfq.getRequester().getUserID(), RFQExecType.OK(), message.getComments());

            // The RFQ is written and the book's client-ID mapping updated before the commit, so
            // both happen only on the success path.
            transaction.writeRFQ(rfq);
            rfqBook.updateClientRFQID(rfq);
            transaction.commitPersistingTransaction();
        } catch (Throwable e) {
            // Any failure, including a ClassCastException from the casts above, rolls back the
            // whole transaction and sends a KO report through reject(String), which uses the
            // status rfq reports at that moment.
            log.error("Cannot cancel RFQ. ", e);
            transaction.rollbackPersistingTransaction();
            reject("Cannot cancel RFQ. " + e.getMessage());

        }
    }

    /**
     * Refreshes the RFQ's custom fields and proposed bid and offer from the message; the
     * configuration flag chooses between merging onto existing entries and rebuilding them.
     */
    private void manageCustomFields() {
        // Merge mode: the message's custom fields are copied onto the RFQ without clearing the old
        // ones, an existing bid or offer entry is updated in place, a missing one is created, and
        // an entry absent from the message is removed.
        if (engineConfiguration.keepCustomFieldsOnUpdate()) {
            rfq.copyCustomFieldsFrom(message);
            MarketDataEntry proposedBid = message.getProposedBid();
            if (rfq.getProposedBid() == null) {
                if (proposedBid != null) {
                    // The new entry is constructed with the rfq rather than reusing the message's
                    // entry; only its price, quantity and custom fields are copied over.
                    MarketDataEntryImpl proposedBidImpl = new MarketDataEntryImpl(rfq);
                    proposedBidImpl.setPrice(proposedBid.getPrice());
                    proposedBidImpl.setQuantity(proposedBid.getQuantity());
                    proposedBidImpl.copyCustomFieldsFrom(proposedBid);
                    rfq.setProposedBid(proposedBidImpl);
                }
            } else {
                if (proposedBid == null) {
                    rfq.setProposedBid(null);
                } else {
                    rfq.getProposedBid().copyCustomFieldsFrom(proposedBid);
                    rfq.getProposedBid().setPrice(proposedBid.getPrice());
                    rfq.getProposedBid().setQuantity(proposedBid.getQuantity());
                }
            }

            MarketDataEntry proposedOffer = message.getProposedOffer();
            if (rfq.getProposedOffer() == null) {
                if (proposedOffer != null) {
                    MarketDataEntryImpl proposedOfferImpl = new MarketDataEntryImpl(rfq);
                    proposedOfferImpl.setPrice(proposedOffer.getPrice());
                    proposedOfferImpl.setQuantity(proposedOffer.getQuantity());
                    proposedOfferImpl.copyCustomFieldsFrom(proposedOffer);
                    rfq.setProposedOffer(proposedOfferImpl);
                }
            } else {
                if (proposedOffer == null) {
                    rfq.setProposedOffer(null);
                } else {
                    rfq.getProposedOffer().copyCustomFieldsFrom(proposedOffer);
                    rfq.getProposedOffer().setPrice(proposedOffer.getPrice());
                    rfq.getProposedOffer().setQuantity(proposedOffer.getQuantity());
                }
            }
        } else {
            // Replace mode: old custom fields are cleared first, and the bid and offer entries are
            // rebuilt from the message each time or set to null when the message has none.
            rfq.clearCustomFields();
            rfq.copyCustomFieldsFrom(message);
            MarketDataEntry proposedBid = message.getProposedBid();
            if (proposedBid != null) {
                MarketDataEntryImpl proposedBidImpl = new MarketDataEntryImpl(rfq);
                proposedBidImpl.setPrice(proposedBid.getPrice());
                proposedBidImpl.setQuantity(proposedBid.getQuantity());
                proposedBidImpl.copyCustomFieldsFrom(proposedBid);
                rfq.setProposedBid(proposedBidImpl);
            } else {
                rfq.setProposedBid(null);
            }
            MarketDataEntry proposedOffer = message.getProposedOffer();
            if (proposedOffer != null) {
                MarketDataEntryImpl proposedOfferImpl = new MarketDataEntryImpl(rfq);
                proposedOfferImpl.setPrice(proposedOffer.getPrice());
                proposedOfferImpl.setQuantity(proposedOffer.getQuantity());
                proposedOfferImpl.copyCustomFieldsFrom(proposedOffer);
                rfq.setProposedOffer(proposedOfferImpl);
            } else {
                rfq.setProposedOffer(null);
            }
        }
    }

    /**
     * Rejects with the RFQ's current status, or with REJECTED if no RFQ is known.
     */
    @Override
    public void reject(String reason) {
        RFQStatus rfqStatus = (rfq != null) ? rfq.getRFQStatus() : RFQStatus.REJECTED();
        reject(rfqStatus, reason);
    }

    /**
     * Flags the command as rejected, logs the message, and sends a KO RFQ report with the given
     * status through the transaction; the cast requires the message to be a RequesterMessage.
     */
    public void reject(RFQStatus aStatus, String reason) {
        commandRejected = true;
        getLog().error("Requester message rejected, " + reason + " : " + message);
        RFQReport report = RFQMessagesBuilder.buildRFQReportForRequester((RequesterMessage) message,
                aStatus, RFQExecType.KO(), reason);

        transaction.sendMessage(report);
    }


    @Override
    public RequestForQuote getRequestForQuote() {
        // The RFQ is looked up once and cached in rfq; while it stays null, every call repeats the
        // lookup. A message RFQID takes precedence, and without one the RFQ is found by the sender
        // sub-ID together with the original client RFQID.
        if (rfq == null) {
            // rfqID is overwritten from the message on each lookup, even when the message carries
            // none.
            rfqID = message.getRFQID();
            if (rfqID != null) {
                rfq = rfqBook.getRfq(rfqID);
            } else {
                rfq = rfqBook.getRfq(message.getMessageRouting().getSenderSubID(),
                        message.getOrigClientRFQID());
            }
        }
        return rfq;
    }

    @Override
    protected Logger getLog() {
        return log;
    }
}
