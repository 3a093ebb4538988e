/*
 * Turns one sender's market data snapshot into contributed limit orders on the crosser book and
 * matches each one as soon as it is added. The work runs inside the persisting transaction of the
 * transaction captured when the command is built. The sender's earlier contributions on the
 * instrument are deleted first. Each bid and offer entry then goes through processMDEntry, which
 * builds the order, puts it in the order book and presenter and runs the matcher for its side. A
 * market data resend is forced at the end. The public static collaborators are shared by every
 * instance and must be assigned before any command executes.
 */
package com.ixvalio.crosser.commands;

import com.ixvalio.crosser.matching.OrderMatcher;
import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.crosser.order.CrosserOrderBook;
import com.ixvalio.crosser.order.MatchingBook;
import com.ixvalio.crosser.order.MatchingManager;
import com.ixvalio.crosser.order.OrderPresenter;
import com.ixvalio.crosser.stm.ContributionsHandler;
import com.ixvalio.crosser.stm.OrderTransactionHandler;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.ibus.aggregation.IncomingMarketDataFilter;
import com.ixvalio.ibus.store.TransactionalStore;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.FailoverData;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.monitoring.DataMonitor;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.commands.marketdata.MarketDataCommand;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.DateUtil;
import com.ixvalio.util.UID;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutableMDSCommand extends MarketDataCommand<MarketDataSnapshot> {

    private static final String NAME = "ExecutableMDSCommand";

    private static final Logger log = LoggerFactory.getLogger(NAME);
    public static IncomingMarketDataFilter incomingMarketDataFilter;

    /**
     * Times each execute call; it is started first and stopped in the finally block, so failed
     * snapshots are timed too.
     */
    private static final LatencyMonitor latencyMonitor = Monitor.getLatencyMonitor("MdsProcessingLatency");
    /**
     * Incremented by one per execute call, however many entries the snapshot holds.
     */
    private static final DataMonitor dataMonitor = Monitor.getDataMonitor("CreateOrderNumber");

    protected static final LatencyMonitor messageCheckingOrderLatencyMonitor = Monitor
            .getLatencyMonitor("MessageCheckingProvider_checkMessageForOrderProcessingLatency");

    /**
     * The static collaborators below are set from outside and read through this class in
     * processMDEntry and execute.
     */
    public static CrosserOrderBook orderBook;

    public static OrderTransactionHandler orderTransactionHandler;
    
    public static TransactionalStore transactionalStore;
    
    public static OrderPresenter orderPresenter;
    public static MatchingManager matchingManager;

    
    /**
     * Supplies both the persisting transaction and the order matcher; only the message constructor
     * sets it, so execute needs an instance built with a message.
     */
    protected Transaction currentTransaction;
    public static ContributionsHandler contributionsHandler;
    
    public ExecutableMDSCommand() {
        super();
    }

    public ExecutableMDSCommand(MarketDataSnapshot message) {
        super(message);
        // The cast requires the current transaction to be a crosser Transaction, otherwise
        // construction throws ClassCastException.
        this.currentTransaction = (Transaction) AbstractTransaction.getCurrent();
    }

    @Override
    protected void execute() {

        this.latencyMonitor.start();
        this.dataMonitor.increment(1L);

        if (log.isDebugEnabled())
            log.debug("Starting ExecutableMDSCommand processing: " + this.message);

        
        // The sender sub ID scopes which old contributions are deleted; the same routing value is
        // passed to the resend below.
        UserID userID = message.getMessageRouting().getSenderSubID(); 
                
        try {
            // This call sits outside the inner try, so if it throws there is no rollback; the
            // exception propagates and only the latency monitor is stopped.
            this.currentTransaction.beginPersistingTransaction();

            try {
                // The sender's old contributions on the instrument are deleted before new entries
                // are added, so a snapshot is a full replacement, not an increment.
                int deleted = contributionsHandler.deleteExecutableMDSOrders(userID, message.getSecurityDefinition().getSecurityID());
                List<MarketDataEntry> bids = message.getBidEntries();
                List<MarketDataEntry> offers = message.getOfferEntries();
                
                // Work is skipped only when nothing was deleted and both sides are empty:
                // deleted=3 with no entries still forces a resend so the published book drops the
                // old orders, while deleted=0 with no entries only commits.
                if (deleted != 0 || bids.size() != 0 || offers.size() != 0) {
                    // Bids are processed before offers and each order is matched as it is added,
                    // so an early entry can trade before later entries exist in the book.
                    for (MarketDataEntry bid : bids) {
                        processMDEntry(bid, Side.BUY());
                    }
                    
                    for (MarketDataEntry offer : offers) {
                        processMDEntry(offer, Side.SELL());
                    }
                    
                    aggregationEngine.forceResendMarketDataSnapshot(message.getSecurityDefinition().getSecurityID(), message.getMessageRouting().getSenderSubID());
                    
                }

                this.currentTransaction.commitPersistingTransaction();

            } catch (final Throwable e) {
                log.error("", e);
               
                this.currentTransaction.rollbackPersistingTransaction();
                this.reject(e);

            }
        } finally {
            this.latencyMonitor.stop();
        }

        if (log.isDebugEnabled())
            log.debug("Finished ExecutableMDSCommand processing: " + this.message);
        
        // Logged at info level for every snapshot, including ones that failed and were rolled
        // back.
        log.info("******* Finished ExecutableMDSCommand processing **********");
    }

    /**
     * Builds one contributed, good-till-cancel limit order from an entry at the entry's price and
     * quantity, adds it to the book and presenter, then matches its side; callers in this class
     * ignore the returned order.
     */
    private Order processMDEntry(MarketDataEntry entry, Side side) throws Exception {
        CrosserOrder order = new CrosserOrder(this.executionGroupLock, this.orderTransactionHandler);
        order.setContributed(true);
        
        // The same order ID is reused as the failover version ID further down.
        order.setOrderID(this.transactionalStore.getNextOrderID());
        
        
        // The instrument is resolved from the snapshot's security definition, not from the entry,
        // so every entry of a snapshot lands on the same instrument.
        SecurityDefinition sd = this.instrumentProvider.getInstrumentBySecurityDefinition(message.getSecurityDefinition());
        
        order.setSecurityDefinition(sd);
        // Each entry yields a new order, so there is no original client order ID.
        order.setOrigClientOrderID(null);
        
        if (entry.getMDEntryID() != null) {
            order.setClientOrderID(ClientOrderID.createClientOrderID(entry.getMDEntryID().getValue()));  //use same MDEntryID for clientOrdID
        }
        else {
            order.setClientOrderID(ClientOrderID.createClientOrderID(UID.next()));  //no MDEntryID: generate a unique clientOrdID
        }
        
        
            
        order.setExecAuthority(entry.getExecAuthority());
        order.setSide(side);
        order.setOwner(this.sender);
        order.setDistrib(STMessageFactory.newDistrib());
        order.setCurrency(entry.getCurrency());
        order.setTimeInForce(TimeInForce.GTC());
        order.setQuantity(entry.getQuantity());
        // Leaves equals the full quantity and cumulated is zero, so the order starts completely
        // unfilled.
        order.setLeavesQuantity(entry.getQuantity());
        order.setCumulatedQuantity(Quantity.ZERO);
        
        
        // One timestamp is shared by all four date fields, so they are always equal on a new
        // contributed order.
        DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
        order.setDate(now);
        order.setInitialDate(now);
        order.setTimeStamp(now);
        order.setCreationDate(now);

        // Client, minimum quantity, MD entry ID and trading conditions are copied only when
        // present; otherwise the order keeps whatever default it had.
        if (message.getClient() != null) {
            order.setClient(message.getClient());
        }

        order.setLocallyTradable(entry.getLocallyTradable());

        if (entry.getMinQty() != null) {
            order.setMinimumQuantity(entry.getMinQty());
        }

        // The setter is reached only when the flag is true, so a false entry leaves the order's
        // default indicative value untouched.
        if (entry.getIsIndicative()) {
            order.setIndicative(entry.getIsIndicative());
        }
        
        if(entry.getMDEntryID() != null) {
            order.setMDEntryID(entry.getMDEntryID());
        }
        order.setOrdStatus(OrdStatus.NEW());
        
        if (entry.getTradingConditionCount() != 0) {
            order.setTradingConditions(entry.getTradingConditions());
        }
        
        // Failover state marks the order as an active DB record, version equal to its order ID,
        // nothing reserved and NEW as the last acknowledged status.
        FailoverData failoverData = order.getFailoverData();
        failoverData.setVersionID(order.getOrderID());
        failoverData.setDBStatus(OrderUtil.DBStatus.ACTIVE.toString());
        failoverData.setReservedQty(Quantity.ZERO);
        failoverData.setLastAckedOrdStatus(OrdStatus.NEW());
        
        order.copyCustomFieldsFrom(message);

        order.setOrdType(OrdType.Limit());
        order.setPrice(entry.getPrice());
        
        
        // The order is in the book and presenter before matching runs, so the matcher can see it.
        this.orderBook.addOrder(order);
        
        this.orderPresenter.addOrder(order);
        
        MatchingBook matchingBook = matchingManager.getMatchingBook(order.getSecurityDefinition().getSecurityID());
        OrderMatcher orderMatcher = this.currentTransaction.getOrderMatcher(matchingBook.getSecurityDefinition());
        // Only the new order's side is passed to the matcher.
        orderMatcher.match(matchingBook, order.getSide());
        
        return order;
        
    }
    
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void reject(Throwable th) {
        log.error("Error on processing: ", th);
    }

    @Override
    public void reject(String rejectReason) {
        log.error("Error on processing: " + rejectReason);
    }

}
