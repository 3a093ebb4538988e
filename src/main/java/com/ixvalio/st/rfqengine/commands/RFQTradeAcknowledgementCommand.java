package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.messages.fields.TradeConfirmationStatus;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.messages.structures.TradeAcknowledgement;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.orchestrator.MessagesBuilder;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.st.matchingengine.kernel.transactionmanager.AbstractActiveStacker;
import com.ixvalio.stm.datamodel.OrderImpl;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.util.DateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RFQ command handling the trade acknowledgement.
 * This consist of enriching message, checking validity, locating target RFQ, asking message checking
 * provider if the command can be executed, executing the command,
 * sending execution reports and if the command was not successful rejecting it
 * by sending a detailed reason to the sender.
 *
 */
public class RFQTradeAcknowledgementCommand extends RFQCommand<TradeAcknowledgement> {
  private static final String NAME = "RFQTradeAcknowledgementCommand";

  private static final Logger log = LoggerFactory.getLogger(NAME);

  private static final LatencyMonitor messageEnricherRFQLatencyMonitor = Monitor
      .getLatencyMonitor("MessageEnricher_enrichMessageForRFQProcessingLatency");

  public RFQTradeAcknowledgementCommand(TradeAcknowledgement msg) {
    super(msg);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void execute() {
    // If there is an enricher available, ask it to enrich message if needed.
    if (messageEnricher != null) {
      Message enrichedMsg = null;
      messageEnricherRFQLatencyMonitor.start();
      try {
        enrichedMsg = messageEnricher.enrichMessageForRFQ(getMessage(), rfq);
      } finally {
        messageEnricherRFQLatencyMonitor.stop();
      }
      // Make sure that the enriched message is not null and that it is of the same type.
      if (enrichedMsg == null) {
        log.warn("Enriched TradeAcknowledgement message is null. It will be ignored.");
        return;
      } else if (enrichedMsg.getCodecType() != TradeAcknowledgement.CODEC_TYPE) {
        log.warn("Enriched TradeAcknowledgement message must be of type TradeAcknowledgement. This message will be ignored: '" + enrichedMsg + "'");
        return;
      }
      // Message enrichment is done. Now we have to check whether the enriched message still is valid (since only its
      // properties may have changed).
      String errMsg = null;
      // The enricher may have changed fields that the checks below depend on, so the enriched copy
      // is validated again before it replaces the original.
      if ((errMsg = checkMessage(enrichedMsg)) != null) {
        log.error("Enriched TradeAcknowledgement message is NOT valid (hence will be ignored) for the following reason: '" + errMsg + "'");
        return;
      } else {
        setMessage((TradeAcknowledgement) enrichedMsg);
      }
    }

    // Check attributes to retrieve the order.
    if (message.getOrderID() == null && message.getOrigClOrdID() == null) {
      reject("OrderID or OrigClientOrderID is mandatory to identify target order");
      return;
    }

    // Get the quote order.
    if (getRequestForQuote() == null) {
      reject("Unable to find RFQ for trade acknowledgement " + getMessage());
      return;
    }

    // Without a quoter order the RFQ has no pending trade to acknowledge.
    if (rfq.getQuoterOrder() == null) {
      reject("RFQ is not waiting for a trade acknowledgment");
      return;
    }

    // Make sure it is quote of this RFQ.
    if (message.getOrderID() != null && !rfq.getQuoterOrder().getOrderID().equals(message.getOrderID())) {
      reject("Invalid OrderID " + message.getOrderID() + ", expecting " + rfq.getQuoterOrder().getOrderID());
      return;
    }
    // An OrigClOrdID mismatch is rejected only when the sender sub-ID also differs from the quoter
    // owner, so either the client order ID or the owner matching is enough to pass.
    if (message.getOrigClOrdID() != null &&
        !rfq.getQuoterOrder().getClientOrderID().equals(message.getOrigClOrdID()) &&
        !rfq.getQuoterOrder().getOwner().equals(message.getMessageRouting().getSenderSubID())) {
      reject("Invalid ClOrderID/Owner " + message.getClOrdID() + "/" +
             message.getMessageRouting().getSenderSubID() + ", expecting " +
             rfq.getQuoterOrder().getClientOrderID() + "/" + rfq.getQuoterOrder().getOwner());
      return;
    }

    // Ask the message checking provider if the command can be processed.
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

    // Make sure the trade is pending.
    if (rfq.getTradeID() == null) {
      reject("RFQ is not waiting for a trade acknowledgment");
      return;
    }

    // Everything from here to the commit is written atomically; any throwable rolls the whole
    // thing back and a reject is sent instead.
    transaction.beginPersistingTransaction();

    try {
      // If the rfq is not yet part of a transaction, give it a new version.
      if (((TransactionalObject) rfq).getTransaction() == null) {
        rfq.getFailoverData().setPreviousVersionID(rfq.getFailoverData().getVersionID());
        rfq.getFailoverData().setVersionID(transaction.getTransactionalStore().getNextRequestForQuoteID());
      }

      // get current time
      DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());

      // Any status other than ACCEPTED, including null, is treated as a refusal.
      if (message.getTradeConfirmationStatus() == TradeConfirmationStatus.ACCEPTED())
        acceptTrade(now);
      else
        refuseTrade(now);

      transaction.commitPersistingTransaction();
    } catch (Throwable e) {
      log.error("Cannot cancel RFQ. ", e);
      transaction.rollbackPersistingTransaction();
      reject("Cannot cancel RFQ. " + e.getMessage());
    }
  }

  /**
   * Refusal cancels and archives both orders, then clears the trade link so the RFQ returns to its
   * pending state and can receive new quotes.
   */
  private void refuseTrade(DateField now) {
    // Send an order cancel for the requester order.
    OrderImpl requesterOrder = rfq.getRequesterOrder();
    requesterOrder.setTimeStamp(now);
    requesterOrder.setOrdStatus(OrdStatus.CANCELED());
    requesterOrder.getFailoverData().setPreviousVersionID(requesterOrder.getFailoverData().getVersionID());
    requesterOrder.getFailoverData().setVersionID(transactionalStore.getNextOrderID());
    requesterOrder.getFailoverData().setDBStatus(OrderUtil.DBStatus.ARCHIVED());
    transaction.writeOrder(requesterOrder);
    // Send an order cancel for the quoter order.
    OrderImpl quoterOrder = rfq.getQuoterOrder();
    // The quoter order is taken out of the quote book before it is cancelled, so it can no longer
    // be found by later acknowledgements.
    quoteBook.removeQuoteOrder(quoterOrder);
    quoterOrder.setTimeStamp(now);
    quoterOrder.setOrdStatus(OrdStatus.CANCELED());
    quoterOrder.getFailoverData().setPreviousVersionID(quoterOrder.getFailoverData().getVersionID());
    quoterOrder.getFailoverData().setVersionID(transactionalStore.getNextOrderID());
    quoterOrder.getFailoverData().setDBStatus(OrderUtil.DBStatus.ARCHIVED());
    transaction.writeOrder(quoterOrder);

    // Send an execution report to validate each cancel.
    ExecutionReport requesterER = MessagesBuilder.newExecutionReport(requesterOrder);
    transaction.sendMessage(requesterER);
    ExecutionReport quoterER = MessagesBuilder.newExecutionReport(quoterOrder);
    transaction.sendMessage(quoterER);

    // Reset the RFQ to the default pending state and keep the other users informed.
    rfq.setTimeStamp(now);
    // These fields are cleared only after both execution reports are built, because the reports
    // need the orders the RFQ still refers to.
    rfq.setRequesterOrder(null);
    rfq.setQuoterOrder(null);
    rfq.setTradeID(null);
    rfq.setTransactTimeStamp(null);
    rfq.getFailoverData().setPreviousVersionID(rfq.getFailoverData().getVersionID());
    // A second version bump is made here even if one was already applied in execute.
    rfq.getFailoverData().setVersionID(transactionalStore.getNextRequestForQuoteID());
    transaction.writeRFQ(rfq);

    RFQHelper.sendQuotesSnapshot(rfq, userCompatibilityProvider, usersManager, transaction);
  }

  /**
   * Acceptance fills and archives both orders, marks the RFQ as executed, and removes it and every
   * other quote from the books and the expiration manager.
   */
  private void acceptTrade(DateField now) throws Exception {
    // If success, then we have to store the Quote order in the database.
    OrderImpl quoterOrder = rfq.getQuoterOrder();
    quoterOrder.setTimeStamp(now);
    quoterOrder.setOrdStatus(OrdStatus.FILLED());
    quoterOrder.getFailoverData().setPreviousVersionID(quoterOrder.getFailoverData().getVersionID());
    quoterOrder.getFailoverData().setVersionID(transactionalStore.getNextOrderID());
    quoterOrder.getFailoverData().setDBStatus(OrderUtil.DBStatus.ARCHIVED());

    // Same for the requester order.
    OrderImpl requesterOrder = rfq.getRequesterOrder();
    requesterOrder.setTimeStamp(now);
    requesterOrder.setOrdStatus(OrdStatus.FILLED());
    requesterOrder.getFailoverData().setPreviousVersionID(requesterOrder.getFailoverData().getVersionID());
    requesterOrder.getFailoverData().setVersionID(transactionalStore.getNextOrderID());
    requesterOrder.getFailoverData().setDBStatus(OrderUtil.DBStatus.ARCHIVED());

    transaction.writeOrder(quoterOrder);
    transaction.writeOrder(requesterOrder);

    // Close the RFQ in the book.
    rfq.setRFQStatus(RFQStatus.EXECUTED_ME());
    rfq.setTimeStamp(now);

    transaction.writeRFQ(rfq);

    // Create the trade.
    Trade trade = createTrade(OrderUtil.toOrderBean(requesterOrder), OrderUtil.toOrderBean(quoterOrder), rfq.getTradeID());

    // Notify STP module before sending artifacts
    transaction.fireStpNotification(getSecurityDefinition(), trade);

    sendExecutionReports(requesterOrder, quoterOrder, trade);

    // Cancel all quotes but the executed one.
    quoteBook.removeQuoteOrder(quoterOrder);
    RFQHelper.cancelQuotes(rfq, quoteBook, transaction, now);

    // Remove RFQ from expiration manager and book
    ExpirationManager.getInstance().remove(rfq.getProposedPriceExpirable());
    ExpirationManager.getInstance().remove(rfq.getRequestForQuoteExpirable());
    rfqBook.removeRfq(rfq);

    // Notify users of the matching status.
    sendRFQReports(quoterOrder.getOwner().getUserID(), "MATCHED");

    transaction.writeTrade(trade);
  }

  @Override
  public void reject(String reason) {
    commandRejected = true;

    ExecutionReport er = MessagesBuilder.newExecutionReport(message);
    er.setReason(reason);
    er.setOrdStatus(OrdStatus.REJECTED());
    er.setExecType(ExecType.REJECTED());
    er.setClOrdID(message.getClOrdID());
    er.setOrderID(message.getOrderID());

    // Set probes if needed.
    AbstractActiveStacker.setProbesIfNeeded(er, 0);

    transaction.sendMessage(er);
  }

  /**
   * This lookup is lazy and cached in rfq. It uses OrderID when present, otherwise the sender
   * sub-ID together with OrigClOrdID. It returns null when no quote order matches.
   */
  @Override
  public RequestForQuote getRequestForQuote() {
    if (rfq == null) {
      OrderImpl quoteOrder;
      if (message.getOrderID() != null) {
        quoteOrder = quoteBook.getQuoteOrder(message.getOrderID());
      } else {
        quoteOrder = quoteBook.getQuoteOrder(message.getMessageRouting().getSenderSubID(), message.getOrigClOrdID());
      }
      if (quoteOrder == null)
        return null;
      // The result may still be null when the quote's RFQ is no longer in the book.
      rfq = rfqBook.getRfq(quoteOrder.getRFQID());
    }
    return rfq;
  }

  @Override
  protected Logger getLog() {
    return log;
  }
}
