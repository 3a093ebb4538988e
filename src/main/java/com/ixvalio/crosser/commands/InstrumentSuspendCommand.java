/*
 * Suspends matching on one instrument while holding that instrument's lock in the current
 * transaction. When the market lifecycle manager reports that it suspended the market, every order
 * the book returns as close orders for the instrument is cancelled, archived, reported, removed
 * from book and presenter and written to the persisting transaction, and instrument stats are told
 * the market closed. Unlike resuming, no matching or market data resend follows.
 */
package com.ixvalio.crosser.commands;

import com.ixvalio.crosser.MarketLifeCycleManager;
import com.ixvalio.crosser.MessagesBuilder;
import com.ixvalio.crosser.instruments.InstrumentStatsManager;
import com.ixvalio.crosser.order.CrosserOrderBook;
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

public class InstrumentSuspendCommand extends Command {
    
    private static final String NAME = "InstrumentSuspendCommand";

    private static final Logger log = LoggerFactory.getLogger(NAME);

    public static CrosserOrderBook orderBook;
    
    public static MarketLifeCycleManager marketLifeCycleManager;
    public static InstrumentStatsManager instrumentStatsManager;
    
    private final SecurityID secID;
    
    /**
     * Only the security ID is kept; the reason and notification flag are not used by this class.
     */
    public InstrumentSuspendCommand(SecurityID securityID, String reason, boolean withNotification) {
        this.secID = securityID;
    }

    
    @Override
    protected void acquireLocks() {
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
            // Cancelling and the stats notice happen only when suspendMarket returns true;
            // otherwise the transaction is still begun and committed with no changes.
            if (marketLifeCycleManager.suspendMarket(secID)) {
                log.info("Instrument #" + secID + " suspended.");
                
                // cancel close orders
                SafeIterator<Order> iter = orderBook.getCloseOrders(secID);
                try {
                    for (Order order : iter) {
                        // Removal goes through the iterator so the walked collection is changed by
                        // the iterator itself, before the report, book removal and write below.
                        iter.remove(); // remove order now. (!!!)
                        order.setOrdStatus(OrdStatus.CANCELED());
                        // set DB status
                        FailoverData failoverData = order.getFailoverData();
                        failoverData.setDBStatus(OrderUtil.DBStatus.ARCHIVED());
                        sendExecutionReport(order);
                        // Uses this class's own static orderBook, while the presenter is reached
                        // through OrderCommand.
                        this.orderBook.removeOrder(order);
                        OrderCommand.orderPresenter.destroyOrder(order);
                        this.transaction.writeOrder(order);
                    }
                } finally {
                    // Closing in finally releases the iterator even when a cancel step throws.
                    iter.close();
                }
                
                instrumentStatsManager.notifyMarketClosed(secID);
            } else {
                log.info("Instrument #" + secID + " is already suspended.");
            }            
            this.transaction.commitPersistingTransaction();
        } catch (Exception e) {
            // Failures are logged and rolled back but not rethrown.
            log.error("Cannot suspend matching. ", e);
            this.transaction.rollbackPersistingTransaction();
        }

        
    }
    
    protected void sendExecutionReport(Order order) {
        final ExecutionReport er = MessagesBuilder.newExecutionReport(order);
        this.transaction.sendMessage(er);
    }
    
    /**
     * True only for CLOSE time-in-force orders that are NEW, REPLACED or PARTIALLY_FILLED,
     * compared with == against the factory-returned instances.
     */
    protected boolean mustCancelOrder(Order o) {
        OrdStatus status = o.getOrdStatus();
        TimeInForce tif = o.getTimeInForce();
        if ((TimeInForce.CLOSE() == tif)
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
