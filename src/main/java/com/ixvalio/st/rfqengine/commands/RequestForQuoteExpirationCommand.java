/*
 * Expires an RFQ when its scheduled time arrives and filters the countdown ticks sent before that.
 * expire() acts only on the active replica and when the command is not canceled; inside one
 * persisting transaction it versions the RFQ, leaves canceled, rejected or executed RFQs
 * unchanged, and otherwise runs doExpire to cancel it and clean up. isExpired is set only after a
 * commit, and countdown() ignores all ticks from then on. countdown() may also drop a tick while a
 * proposed price countdown is still running.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.ibus.compat.UserCompatibilityProvider;
import com.ixvalio.ibus.rfq.RFQExpirationProvider;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.RFQExecType;
import com.ixvalio.messages.fields.RFQExpirationType;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.replication.ReplicationHandler;
import com.ixvalio.st.rfq.QuoteBook;
import com.ixvalio.st.rfq.RFQRequestForQuoteImpl;
import com.ixvalio.st.rfq.RfqEngineRfqBook;
import com.ixvalio.st.usermgt.UsersManager;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.util.DateUtil;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the command for expiring a rfq
 * This class is scheduled in the expiration manager when an expiration date occurs
 */
public class RequestForQuoteExpirationCommand extends AbstractExpirableCommand {
  private static final String NAME = "RequestForQuoteExpirationCommand";

  private static final Logger log = LoggerFactory.getLogger(NAME);
  
  private static final LatencyMonitor rfqFilterOutLatencyMonitor = Monitor
  .getLatencyMonitor("RFQExpirationProvider_filterOutRFQCountdownWhileProposedPriceCountdownProcessingLatency");

  /**
   * Book that doExpire removes the expired RFQ from.
   */
  public final RfqEngineRfqBook rfqBook;

  public RequestForQuoteExpirationCommand(RFQRequestForQuoteImpl rfq, RFQExpirationProvider rfqExpirationProvider,
      UsersManager usersManager, UserCompatibilityProvider userCompatibilityProvider, ReplicationHandler replicationHandler,
      QuoteBook quoteBook, RfqEngineRfqBook rfqBook) {
    super(rfq, rfqExpirationProvider, usersManager, userCompatibilityProvider, replicationHandler, quoteBook);
    this.rfqBook = rfqBook;
    if (log.isDebugEnabled())
      log.debug("Planning expiration for RFQ at " + getExpiration() + " rfq=" + rfq);
  }

  @Override
  public Date getExpiration() {
    // Read from the RFQ on each call, so this follows any later change to the RFQ's expiration
    // date.
    return rfq.getExpirationDate();
  }

  @Override
  public void expire() {
    // Passive replicas and canceled commands return before any transaction starts, so nothing is
    // persisted or sent.
    if (!replicationHandler.isActive() || canceled.get())
      return;

    log.info("Expiring RFQ " + rfq.getRFQID());

    // When expiring, update database
    transaction.beginPersistingTransaction();
    try {
      // If the rfq is not yet part of a transaction, give it a new version.
      if (((TransactionalObject) rfq).getTransaction() == null) {
        // The current version must be saved as previous before the new ID overwrites it, or the
        // old version ID is lost.
        rfq.getFailoverData().setPreviousVersionID(rfq.getFailoverData().getVersionID());
        rfq.getFailoverData().setVersionID(transaction.getTransactionalStore().getNextRequestForQuoteID());
      }

      // get rfq status
      RFQStatus rfqStatus = rfq.getRFQStatus();
      // if the status is canceled or rejected, nothing must be done
      if (RFQStatus.CANCELED().equals(rfqStatus) || RFQStatus.REJECTED().equals(rfqStatus))
        log.warn("RFQ expiring while it is already in state " + rfqStatus + " RFQ=" + rfq);
      // if the status is executed (me or other), the RFQ keeps its executed state
      else if (RFQStatus.EXECUTED_ME().equals(rfqStatus) || RFQStatus.EXECUTED_OTHER().equals(rfqStatus))
        log.info("RFQ expiring while it is already in state " + rfqStatus + " RFQ=" + rfq);
      else
        doExpire();
      transaction.commitPersistingTransaction();
      // Set after commit even when the status check only logged, so ticks stop for already closed
      // RFQs too; a rollback leaves it unset.
      isExpired.set(true);
    } catch (Throwable th) {
      // Any Throwable is caught here, so the caller never sees a failure; the RFQ keeps its
      // pre-transaction state.
      log.error("Could not expire the RFQ " + rfq, th);
      transaction.rollbackPersistingTransaction();
    }
  }

  /**
   * Execute the expiration and notify other
   *
   * @throws Exception
   */
  private void doExpire() throws Exception {
    // Cancels the RFQ before quoters, orders, quotes and the report are handled, all with one
    // shared timestamp.
    rfq.setRFQStatus(RFQStatus.CANCELED());
    DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
    rfq.setTimeStamp(now);
    RFQHelper.notifyQuotersOfRFQStatus(null, rfq, userCompatibilityProvider, usersManager, transaction, "Expired", rfq.getComments(),
        RFQExecType.EXPIRED());
    RFQHelper.cancelOrders(rfq, quoteBook, transaction, now);
    RFQHelper.cancelQuotes(rfq, quoteBook, transaction, now);
    sendRFQReport(RFQExecType.EXPIRED(), "Expired");

    // The RFQ leaves the book first and is then persisted in its canceled state.
    rfqBook.removeRfq(rfq);
    transaction.writeRFQ(rfq);
  }

  @Override
  public void countdown(int countdownValue) {
    if (isExpired.get()) {
      log.warn("countdown on expired RFQ " + rfq.getRFQID());
      return;
    }
    if (rfqExpirationProvider != null) {
      // Stays false if the provider is absent, so the tick is forwarded unfiltered.
      boolean filterOutRFQCountdownWhilePriceCountdown = false;
      rfqFilterOutLatencyMonitor.start();
      try {
        filterOutRFQCountdownWhilePriceCountdown = rfqExpirationProvider.filterOutRFQCountdownWhileProposedPriceCountdown();
      } finally {
        rfqFilterOutLatencyMonitor.stop();
      }
      // All three must hold to drop a tick: e.g. filtering on, a proposed price with timeout, and
      // that price not yet expired drops tick 5; once the price expires, later ticks pass.
      if (filterOutRFQCountdownWhilePriceCountdown && hasProposedPriceWithTimeout() && !rfq.getProposedPriceExpirable().isExpired()) {
        if (log.isDebugEnabled())
          log.debug("Skipping RFQ countdown (concurrent proposed price countdown) : " + countdownValue);
        return;
      }
    }
    // Forwarded as an RFQ countdown, as distinct from a proposed price countdown.
    countdown(countdownValue, RFQExpirationType.RFQ());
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
