/*
 * Reopens matching on one instrument while holding that instrument's lock in the current
 * transaction. When the market lifecycle manager reports that it opened the market, every order
 * the book returns as open orders for the instrument is cancelled, archived, reported, removed
 * from book and presenter and written to the persisting transaction. Instrument stats are then
 * told the market opened, the whole matching book is matched if one exists, and a market data
 * resend is forced. If the market was already open, only the begin/commit pair runs.
 */
package com.ixvalio.crosser.commands;

import com.ixvalio.crosser.MarketLifeCycleManager;
import com.ixvalio.crosser.MessagesBuilder;
import com.ixvalio.crosser.instruments.InstrumentStatsManager;
import com.ixvalio.crosser.matching.OrderMatcher;
import com.ixvalio.crosser.order.CrosserOrderBook;
import com.ixvalio.crosser.order.MatchingBook;
import com.ixvalio.crosser.order.MatchingManager;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.FailoverData;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.st.commands.Command;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.concurrent.SafeIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstrumentResumeCommand extends Command {
    private static final String NAME = "InstrumentResumeCommand";

    private static final Logger log = LoggerFactory.getLogger(NAME);

    public static MatchingManager matchingManager;
    public static CrosserOrderBook orderBook;
    public static MarketLifeCycleManager marketLifeCycleManager;
    public static AggregationEngine aggregationEngine;
    public static InstrumentStatsManager instrumentStatsManager;
    
    private final SecurityID secID;
    
    public InstrumentResumeCommand(SecurityID securityID) {
        this.secID = securityID;
    }

    @Override
    protected void acquireLocks() {  
        // The instrument lock is taken and released on whatever transaction is current when these
        // hooks are called.
        AbstractTransaction.getCurrent().acquireInstrument(secID);
    }

    @Override
    protected void releaseLocks() {
        AbstractTransaction.getCurrent().releaseInstrument(secID);
    }

    @Override
    protected void execute() {
        this.transaction.beginPersistingTransaction();
        try {
            // The cancel, match and resend steps run only when openMarket returns true.
            if (marketLifeCycleManager.openMarket(secID)) {
                log.info("Instrument #" + secID + " opened.");

                // cancel open orders
                SafeIterator<Order> iter = orderBook.getOpenOrders(secID);
                try {
                    for (Order order : iter) {
                        // Removal goes through the iterator so the collection being walked is
                        // changed by the iterator itself; the order is also removed from
                        // OrderCommand's order book below, a different static field from this
                        // class's orderBook.
                        iter.remove(); // remove order now. (!!!)
                        order.setOrdStatus(OrdStatus.CANCELED());
                        // set DB status
                        FailoverData failoverData = order.getFailoverData();
                        failoverData.setDBStatus(OrderUtil.DBStatus.ARCHIVED());
                        // The report is built after the status is set to CANCELED, so it carries
                        // the cancellation.
                        sendExecutionReport(order);
                        
                        OrderCommand.orderBook.removeOrder(order);
                        OrderCommand.orderPresenter.destroyOrder(order);
                        this.transaction.writeOrder(order);
                    }
                } finally {
                    // Closing in finally releases the iterator even when a cancel step throws.
                    iter.close();
                }
                
                instrumentStatsManager.notifyMarketOpened(secID);
                // Call matching
                MatchingBook matchingBook = matchingManager.getMatchingBook(secID);
                // Matching is skipped when no matching book exists for the instrument.
                if (matchingBook != null) {
                    OrderMatcher orderMatcher = ((Transaction) this.transaction)
                            .getOrderMatcher(matchingBook.getSecurityDefinition());
                    // The whole book is matched, not one side as when a single order is added.
                    orderMatcher.match(matchingBook);
                }

                // forceResend mds
                aggregationEngine.forceResendMarketDataSnapshot(secID, null);
            } else {
                log.info("Instrument #" + secID + " is already in OPEN state.");
            }
            this.transaction.commitPersistingTransaction();
        } catch (Exception e) {
            log.error("Cannot Resume instrument. ", e);
            this.transaction.rollbackPersistingTransaction();
        }
        
    }
    
    
    
    protected void sendExecutionReport(Order order) {
        final ExecutionReport er = MessagesBuilder.newExecutionReport(order);
        this.transaction.sendMessage(er);
    }
    
    /**
     * True only for OPEN time-in-force orders that are NEW, REPLACED or PARTIALLY_FILLED; values
     * are compared with ==, so they match only when they are the same instances the factory
     * methods return.
     */
    protected boolean mustCancelOrder(Order o) {
        OrdStatus status = o.getOrdStatus();
        TimeInForce tif = o.getTimeInForce();
        if ((TimeInForce.OPEN() == tif)
                && (OrdStatus.NEW() == status ||
                    OrdStatus.REPLACED() == status ||
                    OrdStatus.PARTIALLY_FILLED() == status)) {
                return true;
        }
        
        return false;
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
