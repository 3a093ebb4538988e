/*
 * Base for commands that act on one order of one security. It binds the command to the transaction
 * current at construction, resolves the security and refuses the command when none is valid. It
 * also supplies checks and report helpers that subclasses call from execute. Collaborators such as
 * the order book, matching manager and pending-trade manager are static fields set from outside
 * and shared by every command, while the order, security and client order ID belong to each
 * command. Execution is wrapped in the execution group lock.
 */
package com.ixvalio.crosser.commands;

import com.ixvalio.crosser.MessagesBuilder;
import com.ixvalio.crosser.matching.PendingTradeManager;
import com.ixvalio.crosser.order.CrosserOrderBook;
import com.ixvalio.crosser.order.MatchingBook;
import com.ixvalio.crosser.order.MatchingManager;
import com.ixvalio.crosser.order.OrderPresenter;
import com.ixvalio.crosser.stm.OrderTransactionHandler;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.executiongroup.ExecutionGroupProvider;
import com.ixvalio.ibus.pegging.PeggingListener;
import com.ixvalio.ibus.pegging.PeggingProvider;
import com.ixvalio.ibus.store.TransactionalStore;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.SecurityMessage;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.commands.MessageCommand;
import com.ixvalio.st.config.engine.EngineConfiguration;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.replication.ReplicationHandler;

import java.util.List;

public abstract class OrderCommand<T extends SecurityMessage> extends MessageCommand<T> {

    /**
     * Shared by all subclasses to time the optional message checker.
     */
    protected static final LatencyMonitor messageCheckingOrderLatencyMonitor =
            Monitor.getLatencyMonitor("MessageCheckingProvider_checkMessageForOrderProcessingLatency");

    /**
     * These static service references are assigned outside this class and shared by every command
     * instance.
     */
    public static AggregationEngine aggregationEngine;

    public static CrosserOrderBook orderBook;

    public static ExecutionGroupProvider executionGroupProvider;

    public static EngineConfiguration engineConfiguration;

    public static TransactionalStore transactionalStore;

    public static OrderTransactionHandler orderTransactionHandler;

    public static MatchingManager matchingManager;

    public static ReplicationHandler replicationHandler;

    public static List<PeggingListener> peggingListeners;

    public static PeggingProvider peggingProvider;

    public static OrderPresenter orderPresenter;

    public static PendingTradeManager pendingTradeManager;

    /**
     * Per-command cache of the target order; subclasses such as the cancel command fill it lazily
     * in getOrder.
     */
    protected Order order;

    protected Transaction transaction;

    protected SecurityDefinition sd;

    protected ClientOrderID clOrdID;

    /**
     * The transaction current at construction time is captured, so the command has to be built
     * inside the transaction that will run it. The security check runs here, so a command whose
     * security cannot be resolved is refused before it executes.
     */
    protected OrderCommand(T msg) {
        super(msg);
        this.transaction = (Transaction) AbstractTransaction.getCurrent();
        if (isRefused()) {
            return;
        }
        if (!checkSecurityDefinition()) {
            return;
        }
    }

    /**
     * Adds one rule to the base validation: a message with no security definition is refused,
     * unless the base has already refused it.
     */
    @Override
    public void checkMessage() {
        super.checkMessage();
        if (isRefused()) {
            return;
        }
        if (message.getSecurityDefinition() == null) {
            refuseExecution("No security definition " + message);
            return;
        }
    }

    public Order getOrder() {
        return order;
    }

    /**
     * An exception while resolving the security is not propagated. It is kept and appended to the
     * refusal, which reads "Invalid security: " plus the message's security ID, then ": " and the
     * exception text.
     */
    protected boolean checkSecurityDefinition() {
        SecurityDefinition secDef = null;
        String exMessage = null;
        try {
            secDef = getSecurityDefinition();
        } catch (Exception ex) {
            exMessage = ex.toString();
        }
        if (!isValidInstrumentForCommand(secDef)) {
            String err = "Invalid security: " + message.getSecurityDefinition().getSecurityID();
            if (exMessage != null) {
                err += ": " + exMessage;
            }
            refuseExecution(err);
            return false;
        }
        return true;
    }

    /**
     * Subclasses can narrow which instruments they accept; here any non-null definition passes.
     */
    protected boolean isValidInstrumentForCommand(SecurityDefinition secDef) {
        if (secDef != null) {
            return true;
        }
        return false;
    }

    /**
     * The order's security is preferred, and only when no order or security is found is the
     * instrument looked up by the message's security ID. A found value is cached, while a null
     * result is retried on the next call.
     */
    public SecurityDefinition getSecurityDefinition() {
        if (sd == null) {
            Order o = getOrder();
            if (o != null) {
                sd = o.getSecurityDefinition();
            }
        }
        if (sd == null) {
            sd = instrumentProvider.getInstrumentBySecurityID(getMessage().getSecurityDefinition().getSecurityID());
        }
        return sd;
    }


    @Override
    protected void acquireLocks() {
        executionGroupLock.lock();
    }

    @Override
    protected void releaseLocks() {
        executionGroupLock.unlock();
    }

    /**
     * Builds the report from the order's current state, so callers must set status and fields
     * before calling it.
     */
    protected void sendExecutionReport() {
        ExecutionReport er = MessagesBuilder.newExecutionReport(order);
        transaction.sendMessage(er);
    }

    /**
     * Passes when there is no order yet; otherwise the security IDs must be equal, and a mismatch
     * sends a rejection before returning false.
     */
    public boolean checkOrderAndMsgHaveSameSecurity() {
        if (order != null
                && !order.getSecurityDefinition().getSecurityID().equals(message.getSecurityDefinition().getSecurityID())) {
            reject("SecurityID in message is different than the order's : " + order + " / Message : " + message);
            return false;
        }
        return true;
    }

    /**
     * Needs a non-null order. Reads the last acknowledged status rather than the live one, because
     * with a pending trade a cancel or expiry is recorded only there.
     */
    protected boolean checkOrderHasBeenTerminated() {
        OrdStatus lastAckedOrdStatus = order.getFailoverData().getLastAckedOrdStatus();
        if (OrdStatus.CANCELED() == lastAckedOrdStatus || OrdStatus.EXPIRED() == lastAckedOrdStatus
                || OrdStatus.DONE_FOR_DAY() == lastAckedOrdStatus) {
            reject("Order will be terminated soon");
            return false;
        }
        return true;
    }

    protected OrdStatus getOrderStatus() {
        if (getOrder() != null) {
            return order.getOrdStatus();
        } else {
            return OrdStatus.REJECTED();
        }
    }

    /**
     * With no matching book for the security the order counts as best; otherwise the book decides
     * from the order's side and price.
     */
    protected boolean isBestOrder() {
        MatchingBook matchingBook = matchingManager.getMatchingBook(order.getSecurityDefinition().getSecurityID());
        if (matchingBook == null) {
            return true;
        }
        return matchingBook.isBest(order.getSide(), order.getPrice());
    }

    /**
     * An order with pending trades is never cancelled immediately. Otherwise, an FOK or IOC order
     * that is new, partially filled or replaced must be cancelled, as must an only-best order that
     * is no longer at the best price.
     */
    protected boolean mustCancelOrderImmediately() {
        OrdStatus status = order.getOrdStatus();
        TimeInForce tif = order.getTimeInForce();

        if (!pendingTradeManager.getPendingTradesForOrder(order.getOrderID()).isEmpty()) {
            return false;
        }

        if ((TimeInForce.FOK() == tif || TimeInForce.IOC() == tif) && (OrdStatus.NEW() == status
                        || OrdStatus.PARTIALLY_FILLED() == status || OrdStatus.REPLACED() == status)) {
            return true;
        }

        if (order.hasExecutionCondition(ExecutionCondition.OnlyBest())) {
            return !isBestOrder();
        }
        return false;
    }
}
