/*
 * Tracks trades that were matched but still await confirmation, and turns each one into a real
 * trade (allocation) or releases it (discard), updating both orders. Every pending trade is
 * indexed three ways: by trade ID, by security, and per order in a PendingTradeHolder that splits
 * subject, third-party and dependant trades. Allocation and discard both call removePendingTrade
 * before any kill check, so the pending-trade queries see the trade as gone. Most mutating methods
 * read the current Transaction from AbstractTransaction.getCurrent() and must run inside one. The
 * ExecutionProvider decides per trade whether aggressor, aggressed or both orders are rejected
 * when quantity is lost.
 */
package com.ixvalio.crosser.matching;

import com.ixvalio.crosser.MessagesBuilder;
import com.ixvalio.crosser.commands.OrderCommand;
import com.ixvalio.crosser.instruments.InstrumentStatsManager;
import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.ibus.execution.ExecutionProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.PendingTradeType;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.TradeConfirmationState;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.TradeStatus;
import com.ixvalio.messages.fields.TransactionID;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.FailoverData;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.PendingTrade;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.st.common.data.utils.PendingTradeUtil;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.datamodel.PendingTradeImpl;
import com.ixvalio.util.concurrent.ConcurrentHashListLinkedSet;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class centralizes the interface to any information related to trades manipulated during
 * the trades confirmation process
 */
public class PendingTradeManager {
    protected static Logger log = LoggerFactory.getLogger(PendingTradeManager.class);

    /**
     * Reason given when a min-quantity or FOK check fails and the dependant trades of an order are
     * discarded.
     */
    private static final String NOT_ENOUGH_QUANTITY_AVAILABLE = "not enough quantity available";
    /**
     * Reason on the reject sent from handlePostConfirmation when a trade was allocated for less
     * than its initial quantity.
     */
    private static final String TRADE_PARTIALLY_CONFIRMED = "Trade partially confirmed";
    /**
     * Reason used when a trade already confirmed by both sides is refused by the third party.
     */
    private static final String REJECTED_ON_THIRD_PARTY_DISCARD = "Reject due to third party instance refusing a trade";
    public static final String SUBJECT_ORDER_WAS_DELETED_BEFORE_THE_TRADE_COULD_BE_CONFIRMED = "Subject order was deleted before the trade could be confirmed";

    /**
     * Placed in the text field of ORDER_STATUS execution reports sent by keep, for discarded
     * subject trades.
     */
    public static final String SUBJECT = "subject";
    /**
     * Placed in the text field of ORDER_STATUS execution reports sent after a third-party discard.
     */
    public static final String THIRDPARTY = "thirdparty";

    // Holds a reference to the instrumentStatsManager
    public static InstrumentStatsManager instrumentStatsManager;

    // The execution provider to ask for rejection behavior
    private final ExecutionProvider executionProvider;

    // Where all pending trades are held
    private final Map<TradeID, PendingTrade> pendingTradeByID = new ConcurrentHashMap<TradeID, PendingTrade>();

    // Where all pending trades are held by security
    private final ConcurrentHashListLinkedSet<SecurityID, PendingTrade> pendingTradesBySecID = new ConcurrentHashListLinkedSet<SecurityID, PendingTrade>();

    // Where all pending trades are held by orders
    private final Map<OrderID, PendingTradeHolder> pendingTradeByOrderID = new ConcurrentHashMap<OrderID, PendingTradeManager.PendingTradeHolder>();


    /**
     * The provider is consulted on each partial allocation, each discard not told to ignore it,
     * and in mustRejectOrder.
     */
    public PendingTradeManager(ExecutionProvider executionProvider) {
        this.executionProvider = executionProvider;
    }

    /**
     * Allocate a given trade in the set of real trades
     * Trigger the processing of subsequent trades for the same transaction if any
     *
     * @param pendingTrade The trade to confirm
     */
    public void acknowledgePendingTradeAndDependencies(PendingTrade pendingTrade) {


        // The returned list is the live dependant list for this order and transaction, not a copy.
        // Each acknowledgePendingTrade call removes the trade from it through removePendingTrade,
        // so the loop on element 0 ends once the list is empty.
        List<PendingTrade> pendingTradesBuy = getDependantPendingTradesForOrder(
                pendingTrade.getBuyerOrder(),
                pendingTrade.getTransactionID());

        while (!pendingTradesBuy.isEmpty()) {
            PendingTrade pt = pendingTradesBuy.get(0);
            acknowledgePendingTrade(pt);
        }

        // Fetched only after the buyer loop ends. Trades that were just allocated have already
        // left the seller's list too, because removal runs for both orders of each trade.
        List<PendingTrade> pendingTradesSell = getDependantPendingTradesForOrder(
                pendingTrade.getSellerOrder(),
                pendingTrade.getTransactionID());

        while (!pendingTradesSell.isEmpty()) {
            PendingTrade pt = pendingTradesSell.get(0);
            acknowledgePendingTrade(pt);
        }

    }

    /**
     * Allocate the given pending trade and keep the secondary orders involved partially filled.
     *
     * @param pendingTrade The trade to allocate.
     */
    public void acknowledgePendingTrade(PendingTrade pendingTrade) {
        // The casts require both orders to be CrosserOrder instances. This method also uses the
        // static instrumentStatsManager, which must be assigned before the first allocation.
        CrosserOrder buyerOrder = (CrosserOrder) pendingTrade.getBuyerOrder();
        CrosserOrder sellerOrder = (CrosserOrder) pendingTrade.getSellerOrder();
        CrosserOrder aggressor = null;
        CrosserOrder aggressed = null;
        boolean rejectAggressor = false;
        boolean rejectAggressed = false;

        // The reject action is stated in terms of aggressor and aggressed, so the buyer and seller
        // orders are mapped to those roles here.
        if (pendingTrade.getAggressorSide() == Side.BUY()) {
            aggressor = buyerOrder;
            aggressed = sellerOrder;
        } else {
            aggressor = sellerOrder;
            aggressed = buyerOrder;
        }

        // The provider is asked only when the trade has shrunk since it was created. For example,
        // an initial quantity of 100 now at 60 consults the provider, while 100 still at 100
        // leaves both reject flags false.
        if (pendingTrade.getQuantity().lesserThan(
                ((PendingTradeImpl) pendingTrade).getInitialQuantity())) {
            ExecutionProvider.ConfirmableTradeRejectAction confirmableTradeRejectAction =
                    executionProvider.getConfirmableTradeRejectAction(pendingTrade);

            // The flags only record the decision here. They are applied by handlePostConfirmation
            // after the trade has been written.
            switch (confirmableTradeRejectAction) {
                case NOTHING:
                    // Nothing to do here, keep the order partially filled
                    break;
                case REJECT_AGGRESSOR:
                    rejectAggressor = true;
                    break;
                case REJECT_BOTH_ORDERS:
                    rejectAggressor = true;
                    rejectAggressed = true;
                    break;
                case REJECT_AGGRESSED:
                    rejectAggressed = true;
                    break;
                default:
                    throw new InvalidParameterException(
                            "ConfirmableTradeRejectAction not supported : " + confirmableTradeRejectAction.name());
            }
        }

        // retrieve context
        Transaction transaction = (Transaction) AbstractTransaction.getCurrent();
        OrderMatcher orderMatcher = transaction.getOrderMatcher(
                pendingTrade.getSecurityDefinition());

        // create trade
        Trade t = STMessageFactory.newTrade(pendingTrade.getTradeID());
        // Custom fields carried by the pending trade are copied onto both orders before execution,
        // so they are present on the orders that executeOrder updates.
        buyerOrder.copyCustomFieldsFrom(pendingTrade);
        sellerOrder.copyCustomFieldsFrom(pendingTrade);

        t.setQuantity(pendingTrade.getQuantity());
        t.setPrice(pendingTrade.getPrice());
        t.setSecurityDefinition(pendingTrade.getSecurityDefinition());
        t.setDate(pendingTrade.getDate());

        // The trade quantity was reserved on both orders while the trade was pending. It is
        // released here because executeOrder now fills that quantity for real, so it must not
        // count twice.
        FailoverData buyerFailoverData = buyerOrder.getFailoverData();
        buyerFailoverData.setReservedQty(
                buyerFailoverData.getReservedQty().substractQuantity(pendingTrade.getQuantity())
        );

        FailoverData sellerFailoverData = sellerOrder.getFailoverData();
        sellerFailoverData.setReservedQty(
                sellerFailoverData.getReservedQty().substractQuantity(pendingTrade.getQuantity())
        );

        t.setBuyerExecID(buyerOrder.getExecID());
        t.setSellerExecID(sellerOrder.getExecID());
        t.setBuyerOrder(buyerOrder);
        t.setSellerOrder(sellerOrder);

        // update orders
        orderMatcher.executeOrder(buyerOrder, t);
        orderMatcher.executeOrder(sellerOrder, t);

        //First remove the pending trade to be able to generate a cancellation
        //if the orders have to be killed
        removePendingTrade(pendingTrade);

        // Set after removal, so this state is never seen through the per-order indexes, only on
        // the object itself.
        pendingTrade.setTradeConfirmation(TradeConfirmationState.ALLOCATED());

        // Killing uses the last acknowledged status, not REJECTED. It applies only to an order
        // already marked terminal whose last pending trade was this one.
        if (buyerOrder.getOrdStatus() == OrdStatus.PARTIALLY_FILLED() && orderMustBeKilled(buyerOrder)) {
            //kill and Ack
            orderMatcher.cancelOrder(buyerOrder, buyerFailoverData.getLastAckedOrdStatus(), null);
        }
        if (sellerOrder.getOrdStatus() == OrdStatus.PARTIALLY_FILLED() && orderMustBeKilled(sellerOrder)) {
            //kill and Ack
            orderMatcher.cancelOrder(sellerOrder, sellerFailoverData.getLastAckedOrdStatus(), null);
        }

        // Now finally write the Trade to DB & fire notifications
        t.setTradeStatus(TradeStatus.NEW());
        // The trade is marked NEW, written, and then announced through the STP notification and
        // the instrument statistics, in that order.
        orderMatcher.writeTrade(t);
        transaction.fireStpNotification(t.getSecurityDefinition(), t);

        instrumentStatsManager.notifyTradeCreated(t);


        // If an order is still partially filled, reject it when the reject action asks so,
        // otherwise kill it if it is terminated and has no pending trade left.
        handlePostConfirmation(orderMatcher, aggressor, rejectAggressor);
        handlePostConfirmation(orderMatcher, aggressed, rejectAggressed);

    }

    /**
     * Acts only on an order that is still PARTIALLY_FILLED. With rejectOrder set it goes through
     * reject, which may only hide the order when other unconfirmed trades remain. Otherwise the
     * order is cancelled with its last acknowledged status if it is terminal and has no pending
     * trade left.
     */
    private void handlePostConfirmation(OrderMatcher orderMatcher, CrosserOrder order,
                                        boolean rejectOrder) {
        if (order.getOrdStatus() == OrdStatus.PARTIALLY_FILLED()) {
            if (rejectOrder) {
                reject(orderMatcher, order, TRADE_PARTIALLY_CONFIRMED);
            } else if (orderMustBeKilled(order)) {
                orderMatcher.cancelOrder(
                        order,
                        order.getFailoverData().getLastAckedOrdStatus(),
                        null);
            }
        }
    }

    /**
     * Reject a specific pending trade.
     *
     * @param pendingTrade The pending trade to reject.
     */
    private void rejectPendingTrade(PendingTrade pendingTrade) {
        /*
         * When a trade is not accepted, the quantity is removed
         * from the reservedQty in the failOverData. Since the trade
         * is not confirmed, the quantity is freed. This quantity
         * will eventually be taken into account again in the next
         * order matching.
         */
        Quantity quantity = pendingTrade.getQuantity();
        // The same quantity is released from both orders' reserved quantity, which mirrors what
        // acknowledgePendingTrade consumes on allocation.
        CrosserOrder buyerOrder = (CrosserOrder) pendingTrade.getBuyerOrder();
        FailoverData failoverData = buyerOrder.getFailoverData();
        failoverData.setReservedQty(failoverData.getReservedQty().substractQuantity(quantity));

        CrosserOrder sellerOrder = ((CrosserOrder) pendingTrade.getSellerOrder());
        failoverData = sellerOrder.getFailoverData();

        failoverData.setReservedQty(failoverData.getReservedQty().substractQuantity(quantity));
        // The REJECTED state is set before the trade leaves the indexes. discardPendingTrade
        // writes this state out afterwards.
        pendingTrade.setTradeConfirmation(TradeConfirmationState.REJECTED());
        removePendingTrade(pendingTrade);
    }

    /**
     * Reject a specific trade, decreasing the reserved quantity of the orders involved
     * Issue cancellations or order status reports depending on the reject action
     *
     * @param pendingTrade The trade to reject
     * @param reason       The human readable reason for rejecting the trade
     */
    public boolean discardPendingTrade(PendingTrade pendingTrade, String reason, boolean ignoreSubjectRejectAction) {
        // Must run inside a current Transaction. The security definition picks the OrderMatcher
        // that will cancel or report on the two orders.
        Transaction transaction = (Transaction) AbstractTransaction.getCurrent();
        OrderMatcher orderMatcher = transaction.getOrderMatcher(
                pendingTrade.getSecurityDefinition());
        boolean res;
        // Read before rejectPendingTrade, which overwrites the confirmation with REJECTED. Without
        // this copy the third-party branch below could never be taken.
        TradeConfirmationState tcs = pendingTrade.getTradeConfirmation();


        // update trade statuses
        rejectPendingTrade(pendingTrade);

        // update order statuses
        CrosserOrder buyerOrder = (CrosserOrder) pendingTrade.getBuyerOrder();
        CrosserOrder sellerOrder = (CrosserOrder) pendingTrade.getSellerOrder();
        // Only a third-party confirmable trade that both sides had confirmed takes this branch.
        // Its result is true if either side's post-reject action put quantity back into matching.
        if (TradeConfirmationState.BUYER_SELLER_CONFIRMED().equals(tcs) &&
                PendingTradeType.THIRDPARTYCONFIRMABLE().equals(pendingTrade.getPendingTradeType())) {
            // the pending trade was confirmed by both sides but is refused by the third party:
            // apply the post reject actions on both orders

            boolean buyerActionRepostedQtyOnCrosser = handlePostRejectActions(
                    orderMatcher,
                    pendingTrade,
                    buyerOrder);
            boolean sellerActionRepostedQtyOnCrosser = handlePostRejectActions(
                    orderMatcher,
                    pendingTrade,
                    sellerOrder);
            res = buyerActionRepostedQtyOnCrosser || sellerActionRepostedQtyOnCrosser;

        } else {

            CrosserOrder aggressor = null;
            CrosserOrder aggressed = null;

            if (pendingTrade.getAggressorSide() == Side.BUY()) {
                aggressor = buyerOrder;
                aggressed = sellerOrder;
            } else {
                aggressor = sellerOrder;
                aggressed = buyerOrder;
            }

            // With ignoreSubjectRejectAction the provider is skipped and both orders are kept.
            // rejectNonConfirmedPendingTradesAfterCancel relies on this, so its cascade of
            // discards does not cause further rejections.
            ExecutionProvider.ConfirmableTradeRejectAction confirmableTradeRejectAction = ignoreSubjectRejectAction ?
                    ExecutionProvider.ConfirmableTradeRejectAction.NOTHING :
                    executionProvider.getConfirmableTradeRejectAction(pendingTrade);

            switch (confirmableTradeRejectAction) {
                case NOTHING:
                    keep(orderMatcher, aggressor, reason, pendingTrade);
                    keep(orderMatcher, aggressed, reason, pendingTrade);
                    break;
                case REJECT_AGGRESSOR:
                    reject(orderMatcher, aggressor, reason);
                    keep(orderMatcher, aggressed, reason, pendingTrade);
                    break;
                case REJECT_BOTH_ORDERS:
                    reject(orderMatcher, aggressor, reason);
                    reject(orderMatcher, aggressed, reason);
                    break;
                case REJECT_AGGRESSED:
                    keep(orderMatcher, aggressor, reason, pendingTrade);
                    reject(orderMatcher, aggressed, reason);
                    break;
                default:
                    throw new InvalidParameterException(
                            "ConfirmableTradeRejectAction not supported : " + confirmableTradeRejectAction.name());
            }

            // Every action in this branch is reported as leaving quantity available for matching.
            res = true;
        }

        // Both orders and the pending trade are written in every branch, after all status changes
        // above are done.
        transaction.writeOrder(buyerOrder);
        transaction.writeOrder(sellerOrder);
        transaction.writePendingTrade(pendingTrade);

        return res;
    }

    /**
     * Default overload: the provider's reject action is applied.
     */
    public boolean discardPendingTrade(PendingTrade pendingTrade, String reason) {
        return discardPendingTrade(pendingTrade, reason, false);
    }

    /**
     * A trade counts only if its confirmation state is set and is neither ALLOCATED nor REJECTED.
     * A trade whose state is null is ignored here.
     */
    public boolean hasNonConfirmedPendingTradeLeft(Order order) {
        Collection<PendingTrade> pendingTrades = getPendingTradesForOrder(order.getOrderID());
        for (PendingTrade pt : pendingTrades) {
            if (pt.getTradeConfirmation() != null && pt.getTradeConfirmation() != TradeConfirmationState.ALLOCATED() &&
                    pt.getTradeConfirmation() != TradeConfirmationState.REJECTED()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the order was cancelled. The cancel uses the last acknowledged
     * status, so an order already terminal keeps that status instead of becoming REJECTED.
     */
    private boolean tryToKill(OrderMatcher orderMatcher, Order order, String reason) {
        if (orderMustBeKilled(order)) {
            orderMatcher.cancelOrder(order, order.getFailoverData().getLastAckedOrdStatus(), reason);
            return true;
        }
        return false;
    }

    /**
     * If unconfirmed trades remain, the order is only hidden, and the final cancel happens when
     * those trades settle. Otherwise it is killed if terminal, or else cancelled with status
     * REJECTED.
     */
    private void reject(OrderMatcher orderMatcher, CrosserOrder order, String execReportReason) {
        if (!hasNonConfirmedPendingTradeLeft(order)) {
            if (!tryToKill(orderMatcher, order, execReportReason)) {
                orderMatcher.cancelOrder(order, OrdStatus.REJECTED(), execReportReason);
            }
        } else {
            preventOrderFromMatching(order);
        }
    }

    /**
     * Hides the order through the shared order presenter so it stops taking new matches while its
     * remaining pending trades are still open.
     */
    private void preventOrderFromMatching(CrosserOrder order) {
        OrderCommand.orderPresenter.hideOrder(order);
    }

    /**
     * A terminal order that still has other pending trades is left alone here. A live order stays
     * in the book, and the counterpart is only told by an ORDER_STATUS report that this trade's
     * quantity did not execute.
     */
    private void keep(OrderMatcher orderMatcher, CrosserOrder order, String execReportReason, PendingTrade pendingTrade) {
        if (isMarkedAsTerminated(order)) {
            if (hasNoMorePendingTradeLeft(order)) {
                orderMatcher.cancelOrder(
                        order,
                        order.getFailoverData().getLastAckedOrdStatus(),
                        execReportReason);
            }
        } else {
            // send an order status execution report for the discarded quantity
            sendErOrdStatus(pendingTrade.getQuantity(), order, pendingTrade.getTradeID(), SUBJECT, execReportReason);
        }
    }

    // Internal function to handle the post reject logic
    private boolean handlePostRejectActions(OrderMatcher orderMatcher, PendingTrade pendingTrade, CrosserOrder order) {

        // The check runs after rejectPendingTrade has removed the refused trade, so it asks
        // whether any other trade still involves this order.
        boolean actionDidRepostQtyOnCrosser = false;
        // Check if the order has no more pending trades here
        boolean hasNoMorePendingTrade = hasNoMorePendingTradeLeft(order);


        //order is already terminated, verify and confirm termination
        if (isMarkedAsTerminated(order)) {
            if (hasNoMorePendingTrade) {
                orderMatcher.cancelOrder(
                        order,
                        order.getFailoverData().getLastAckedOrdStatus(),
                        null);
            }
        } else if (mustRejectOrder(order, pendingTrade)) {
            if (hasNoMorePendingTrade) {
                orderMatcher.cancelOrder(
                        order,
                        OrdStatus.CANCELED(),
                        REJECTED_ON_THIRD_PARTY_DISCARD);
            } else {
                // The last acknowledged status is set to CANCELED before the remaining trades are
                // discarded. Those discards then see the order as terminal, and the last one can
                // complete the cancel through keep.
                FailoverData failoverData = order.getFailoverData();
                failoverData.setLastAckedOrdStatus(OrdStatus.CANCELED());
                preventOrderFromMatching(order);

                // we still have pending trades for the order, reject those
                // the order has not confirmed
                actionDidRepostQtyOnCrosser = rejectNonConfirmedPendingTradesAfterCancel(order, REJECTED_ON_THIRD_PARTY_DISCARD);
            }
        } else {
            // Quantity is still in the books, report the discarded quantity
            sendErOrdStatus(pendingTrade.getQuantity(), order, pendingTrade.getTradeID(), THIRDPARTY, REJECTED_ON_THIRD_PARTY_DISCARD);
            // The order is neither terminal nor rejected, so its quantity stays in the book and is
            // available to match again.
            actionDidRepostQtyOnCrosser = true;
        }
        return actionDidRepostQtyOnCrosser;
    }

    /**
     * The report is built from the order's current state. LastShares carries the quantity that did
     * not execute, not a fill, and the message is sent through the current transaction.
     */
    private void sendErOrdStatus(Quantity quantity, Order order, TradeID tradeID, String text, String reason) {
        ExecutionReport er = MessagesBuilder.newExecutionReport(order);
        er.setExecType(ExecType.ORDER_STATUS());
        er.setLastShares(quantity);
        er.setReason(reason);
        er.setText(text);
        er.setTradeID(tradeID);
        AbstractTransaction.getCurrent().sendMessage(er);
    }

    /**
     * getPendingTradesForOrder returns a new set, so discarding inside the loop does not disturb
     * the iteration. Trades this order already confirmed are skipped, and BUYER_SELLER_CONFIRMED
     * counts as confirmed, so every discard here takes the branch of discardPendingTrade that
     * returns true. The result is therefore true when at least one trade was discarded.
     */
    public boolean rejectNonConfirmedPendingTradesAfterCancel(Order order, String reason) {

        boolean mustMatch = false;
        Collection<PendingTrade> pendingTrades = getPendingTradesForOrder(order.getOrderID());
        for (PendingTrade pt : pendingTrades) {
            if (!orderHasConfirmedForPendingTrade(order, pt)
                    && PendingTradeUtil.isActive(pt)) {
                mustMatch = discardPendingTrade(pt, reason, true);
            }
        }
        return mustMatch;
    }

    /**
     * Check if an order has no pending trade left.
     *
     * @param order The order for which the test should be done
     * @return true if the order has no pending trade left, false otherwise.
     */
    public boolean hasNoMorePendingTradeLeft(Order order) {
        // Counts trades in all three holder collections through getPendingTradesForOrder, unlike
        // hasPendingTrade(Order).
        Collection<PendingTrade> pendingTrades = getPendingTradesForOrder(order.getOrderID());
        return pendingTrades.isEmpty();
    }

    /**
     * REJECT_BOTH_ORDERS applies to every order. Otherwise the order's side is compared with the
     * aggressor side. For example, a BUY order on a trade with aggressor side BUY is rejected only
     * under REJECT_AGGRESSOR.
     */
    private boolean mustRejectOrder(CrosserOrder order, PendingTrade trade) {
        if (ExecutionProvider.ConfirmableTradeRejectAction.REJECT_BOTH_ORDERS.equals(
                executionProvider.getConfirmableTradeRejectAction(trade)))
            return true;

        boolean isAgressor = order.getSide().equals(trade.getAggressorSide());
        return isAgressor ? ExecutionProvider.ConfirmableTradeRejectAction.REJECT_AGGRESSOR.equals(
                executionProvider.getConfirmableTradeRejectAction(trade)) :
                ExecutionProvider.ConfirmableTradeRejectAction.REJECT_AGGRESSED.equals(
                        executionProvider.getConfirmableTradeRejectAction(trade));
    }

    /**
     * Uses the last acknowledged status, so a cancel that was acknowledged earlier but held back
     * by open pending trades completes once the last of them is gone.
     */
    public boolean orderMustBeKilled(Order order) {
        if (isMarkedAsTerminated(order) && hasNoMorePendingTradeLeft(order))
            return true;

        return false;
    }

    /**
     * Query methods
     */

    public PendingTrade getPendingTrade(TradeID id) {
        // Guards the lookup, since ConcurrentHashMap throws NullPointerException on a null key.
        if (id == null) {
            return null;
        }
        return pendingTradeByID.get(id);
    }

    /**
     * Merges the subject, third-party and dependant trades in that order into a new LinkedHashSet.
     * A trade filed both by type and as dependant therefore appears once, and callers may discard
     * from the result while iterating. An order with no holder gives an empty immutable set.
     */
    public Collection<PendingTrade> getPendingTradesForOrder(OrderID orderID) {
        PendingTradeHolder tradeHolder = pendingTradeByOrderID.get(orderID);

        if (tradeHolder == null) {
            return Collections.emptySet();
        }

        Set<PendingTrade> pendingTrades = new LinkedHashSet<PendingTrade>();

        if (!tradeHolder.subjectPendingTrades.isEmpty()) {
            pendingTrades.addAll(tradeHolder.subjectPendingTrades);
        }

        if (!tradeHolder.thirdPartyPendingTrades.isEmpty()) {
            pendingTrades.addAll(tradeHolder.thirdPartyPendingTrades);
        }

        if (!tradeHolder.dependantPendingTrades.isEmpty()) {
            for (List<PendingTrade> dependantPendingTrades : tradeHolder.dependantPendingTrades.values()) {
                pendingTrades.addAll(dependantPendingTrades);
            }
        } else {
            return pendingTrades;
        }

        return pendingTrades;
    }

    /**
     * A trade is dependant when either order has a minimum quantity or is fill-or-kill. Such
     * trades are also grouped per transaction so they can be confirmed or discarded together.
     */
    public boolean isDependentTrade(PendingTrade pendingTrade) {

        if (pendingTrade.getBuyerOrder().getMinimumQuantity() != null ||
                pendingTrade.getSellerOrder().getMinimumQuantity() != null ||
                TimeInForce.FOK().equals(pendingTrade.getBuyerOrder().getTimeInForce()) ||
                TimeInForce.FOK().equals(pendingTrade.getSellerOrder().getTimeInForce())) {

            return true;
        }

        return false;
    }

    /**
     * Narrower than isDependentTrade: a minimum quantity alone does not make the trade FOK.
     */
    public boolean isFokTrade(PendingTrade pendingTrade) {

        if (TimeInForce.FOK().equals(pendingTrade.getBuyerOrder().getTimeInForce()) ||
                TimeInForce.FOK().equals(pendingTrade.getSellerOrder().getTimeInForce())) {
            return true;
        }

        return false;
    }

    /**
     * Register a pending trade by id, security and orders
     */
    public void addPendingTrade(PendingTrade pendingTrade) {
        // The trade is filed under both of its orders, so an order that has a holder is found from
        // either side of any of its trades.
        pendingTradeByID.put(pendingTrade.getTradeID(), pendingTrade);
        pendingTradesBySecID.put(pendingTrade.getSecurityDefinition().getSecurityID(), pendingTrade);
        addPendingTradeforOrder(pendingTrade.getBuyerOrder().getOrderID(), pendingTrade);
        addPendingTradeforOrder(pendingTrade.getSellerOrder().getOrderID(), pendingTrade);
    }

    /**
     * Removes a pending trade that has been allocated or rejected
     */
    public void removePendingTrade(PendingTrade pendingTrade) {
        // Removal mirrors addPendingTrade step by step, so a trade leaves all three indexes and
        // both orders' holders together.
        pendingTradeByID.remove(pendingTrade.getTradeID());
        pendingTradesBySecID.remove(pendingTrade.getSecurityDefinition().getSecurityID(), pendingTrade);
        removePendingTradeForOrder(pendingTrade.getBuyerOrder().getOrderID(), pendingTrade);
        removePendingTradeForOrder(pendingTrade.getSellerOrder().getOrderID(), pendingTrade);
    }

    /**
     * checks if we have pending trades in this product
     */
    public boolean hasPendingTrade(SecurityID securityID) {
        // True when at least one pending trade is stored under this security ID.
        return ! pendingTradesBySecID.isEmpty(securityID);
    }

    /**
     * Checks for an order if there is a pending trade in which this order is involved
     */
    public boolean hasPendingTrade(Order order) {
        // The holder's isEmpty looks only at subject and third-party trades, so a trade filed
        // solely as dependant (one with no type) does not count here.
        PendingTradeHolder pendingTradeHolder = pendingTradeByOrderID.get(order.getOrderID());
        if (pendingTradeHolder != null && !pendingTradeHolder.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Creates the holder the first time an order takes part in a pending trade. Holders are not
     * removed from the map when they become empty.
     */
    private void addPendingTradeforOrder(OrderID orderID, PendingTrade pendingTrade) {
        PendingTradeHolder tradeHolder = pendingTradeByOrderID.get(orderID);

        if (tradeHolder == null) {
            tradeHolder = new PendingTradeHolder();
            pendingTradeByOrderID.put(orderID, tradeHolder);
        }

        tradeHolder.addPendingTrade(pendingTrade);
    }

    /**
     * An order with no holder is ignored, so removing a trade that was never added does not fail
     * at this level.
     */
    private void removePendingTradeForOrder(OrderID orderID, PendingTrade pendingTrade) {
        PendingTradeHolder tradeHolder = pendingTradeByOrderID.get(orderID);

        if (tradeHolder != null) {
            tradeHolder.removePendingTrade(pendingTrade);
        }
    }

    /**
     * Per-order index. A trade is filed by type in the subject or third-party set, and may in
     * addition sit in the dependant list of its transaction, so one trade can appear in two
     * collections.
     */
    protected class PendingTradeHolder {
        Set<PendingTrade> subjectPendingTrades = new LinkedHashSet<PendingTrade>();
        Set<PendingTrade> thirdPartyPendingTrades = new LinkedHashSet<PendingTrade>();
        Map<TransactionID, List<PendingTrade>> dependantPendingTrades = new ConcurrentHashMap<TransactionID, List<PendingTrade>>();

        /**
         * A trade of any other non-null type that is not dependant is stored in neither collection
         * of the holder, though it stays in the by-ID and by-security indexes.
         */
        public void addPendingTrade(PendingTrade pendingTrade) {
            if (pendingTrade.getPendingTradeType() == PendingTradeType.SUBJECT()) {
                subjectPendingTrades.add(pendingTrade);
            } else if (pendingTrade.getPendingTradeType() == PendingTradeType.THIRDPARTYCONFIRMABLE()) {
                thirdPartyPendingTrades.add(pendingTrade);
            }
            // Trades without a type are also filed as dependant, and removePendingTrade removes
            // them from the list under the same condition.
            if (isDependentTrade(pendingTrade) || pendingTrade.getPendingTradeType() == null) {
                List<PendingTrade> pendingTradesInTransaction = dependantPendingTrades.get(pendingTrade.getTransactionID());
                if (pendingTradesInTransaction == null) {
                    pendingTradesInTransaction = new ArrayList<PendingTrade>();
                    dependantPendingTrades.put(pendingTrade.getTransactionID(), pendingTradesInTransaction);
                }
                pendingTradesInTransaction.add(pendingTrade);
            }


        }

        /**
         * Assumes the trade's type, minimum quantities and time in force are unchanged since it
         * was added. Otherwise the dependant list looked up here may be missing. The list's entry
         * is dropped once it empties, so getDependantPendingTradesForOrder then returns an empty
         * list for that transaction.
         */
        public void removePendingTrade(PendingTrade pendingTrade) {
            if (pendingTrade.getPendingTradeType() == PendingTradeType.SUBJECT()) {
                subjectPendingTrades.remove(pendingTrade);
            } else if (pendingTrade.getPendingTradeType() == PendingTradeType.THIRDPARTYCONFIRMABLE()) {
                thirdPartyPendingTrades.remove(pendingTrade);
            }

            if (isDependentTrade(pendingTrade) || pendingTrade.getPendingTradeType() == null) {
                List<PendingTrade> pendingTradesInTransaction = dependantPendingTrades.get(pendingTrade.getTransactionID());
                pendingTradesInTransaction.remove(pendingTrade);
                if (pendingTradesInTransaction.isEmpty()) {
                    dependantPendingTrades.remove(pendingTrade.getTransactionID());
                }
            }
        }

        /**
         * Dependant trades are not considered, so a holder with only untyped dependant trades
         * reports empty.
         */
        public boolean isEmpty() {
            if (subjectPendingTrades.isEmpty() && thirdPartyPendingTrades.isEmpty()) {
                return true;
            }
            return false;
        }
    }

    /**
     * Checks if the given order has confirmed the given pending trade: the trade is in a
     * BUYER_SELLER_CONFIRMED state, or confirmed by the side of the order
     *
     * @param order              The order to check confirmation for the given pending trade
     * @param filterPendingTrade The pending trade to check
     * @return true if the order has confirmed the pending trade.
     */
    public boolean orderHasConfirmedForPendingTrade(Order order, PendingTrade filterPendingTrade) {

        // For example, a SELL order on a trade in SELLER_CONFIRMED has confirmed, while a BUY
        // order on the same trade has not. BUYER_SELLER_CONFIRMED counts for either side.
        if (TradeConfirmationState.BUYER_SELLER_CONFIRMED().equals(filterPendingTrade.getTradeConfirmation())
                || (Side.SELL().equals(order.getSide()) &&
                TradeConfirmationState.SELLER_CONFIRMED().equals(
                        filterPendingTrade.getTradeConfirmation()))
                || (Side.BUY().equals(order.getSide()) &&
                TradeConfirmationState.BUYER_CONFIRMED().equals(
                        filterPendingTrade.getTradeConfirmation()))) {
            return true;

        }
        return false;
    }


    /**
     * Looks at the last acknowledged status in the failover data rather than the live order
     * status, so an order whose cancel was recorded but not yet carried out counts as terminated.
     */
    public boolean isMarkedAsTerminated(Order order) {
        OrdStatus lastAckedOrdStatus = order.getFailoverData().getLastAckedOrdStatus();
        return isTerminal(lastAckedOrdStatus);
    }

    /*
     * An order status is terminal if it is either EXPIRED, DONE_FOR_DAY, CANCELED, REJECTED
     */
    private boolean isTerminal(OrdStatus ordStatus) {

        // Compares by identity, which relies on OrdStatus accessors returning shared instances.
        if (OrdStatus.CANCELED() == ordStatus
                || OrdStatus.EXPIRED() == ordStatus
                || OrdStatus.REJECTED() == ordStatus
                || OrdStatus.DONE_FOR_DAY() == ordStatus) {
            return true;
        }

        return false;
    }

    /**
     * Only third-party trades already confirmed by both sides count. Those are the trades still
     * waiting on the third party.
     */
    public boolean isInThirdPartyPendingTrade(Order o){
        PendingTradeHolder pendingTradeHolder = pendingTradeByOrderID.get(o.getOrderID());
        if (pendingTradeHolder != null) {
            for (PendingTrade pendingTrade : pendingTradeHolder.thirdPartyPendingTrades) {
                if (pendingTrade.getTradeConfirmation() == TradeConfirmationState.BUYER_SELLER_CONFIRMED()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any subject trade counts, whatever its confirmation state.
     */
    public boolean isInSubjectPendingTrade(Order o){
        PendingTradeHolder pendingTradeHolder = pendingTradeByOrderID.get(o.getOrderID());
        if (pendingTradeHolder != null) {
            if(pendingTradeHolder.subjectPendingTrades.size() > 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * An order carrying the AcknowledgeOnTrade condition always gives false. Otherwise it is
     * waiting when it has subject or dependant trades; third-party trades alone do not count.
     */
    public boolean isWaitingAck(Order o) {
        PendingTradeHolder pendingTradeHolder = pendingTradeByOrderID.get(o.getOrderID());
        if (pendingTradeHolder != null) {

            if (!o.hasExecutionCondition(ExecutionCondition.AcknowledgeOnTrade())) {
                if (pendingTradeHolder.subjectPendingTrades.isEmpty() && pendingTradeHolder.dependantPendingTrades.isEmpty()) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Checks if the pending trade can be acknowledged. If there is any other dependent pending trades that are not
     * yet acknowledged, we can't ack this
     */
    public boolean checkIfDependentTradeCanBeAcked(PendingTrade pendingTrade) {

        // Both lists hold only trades from the same transaction as this one, including the trade
        // itself, since it is filed as dependant under both orders.
        List<PendingTrade> dependantTradesBuyer = getDependantPendingTradesForOrder(pendingTrade.getBuyerOrder(),
                pendingTrade.getTransactionID());

        List<PendingTrade> dependantTradesSeller = getDependantPendingTradesForOrder(pendingTrade.getSellerOrder(),
                pendingTrade.getTransactionID());


        // Example: if the buyer has two trades in the transaction and one is only BUYER_CONFIRMED,
        // the answer is false. If an order has no dependant trades there, its empty list passes.
        if (allPendingTradesAreConfirmed(dependantTradesBuyer)
                && allPendingTradesAreConfirmed(dependantTradesSeller)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * An empty list returns true. Each state is compared by identity with BUYER_SELLER_CONFIRMED.
     */
    private boolean allPendingTradesAreConfirmed(List<PendingTrade> pendingTradesInTransactionForOrder) {

        for (int i = 0; i < pendingTradesInTransactionForOrder.size(); i++) {
            if (!(pendingTradesInTransactionForOrder.get(i).getTradeConfirmation()
                    == TradeConfirmationState.BUYER_SELLER_CONFIRMED())) {
                return false;
            }
        }

        return true;
    }


    /**
     * This method checks if the min quantity of an order is respected after a pending trade has been modified
     * (or removed). In case the min quantity is not respected, the pending trades will be discarded.
     */
    public boolean checkMinQtySatisfiedAfterAlteringPendingTrade(PendingTrade pendingTrade) {

        // Non-dependant trades have no minimum to enforce and always pass.
        if(isDependentTrade(pendingTrade)) {
            boolean minQtyRespected = true;

            // Each while loop works on the live list. Every discard goes through
            // removePendingTrade and shrinks it, so the loop ends when the list is empty. The
            // seller list is fetched after the buyer discards, which already removed the trades
            // the two orders share.
            List<PendingTrade> pendingTradesInTransactionForBuyer = getDependantPendingTradesForOrder(pendingTrade.getBuyerOrder(), pendingTrade.getTransactionID());

            if (minQtyIsNotRespectedForOrder(pendingTradesInTransactionForBuyer, getMinQtyAsLong(pendingTrade.getBuyerOrder()))) {
                while (!pendingTradesInTransactionForBuyer.isEmpty()) {
                    discardPendingTrade(pendingTradesInTransactionForBuyer.get(0), NOT_ENOUGH_QUANTITY_AVAILABLE);
                }
                minQtyRespected = false;
            }

            List<PendingTrade> pendingTradesInTransactionForSeller = getDependantPendingTradesForOrder(pendingTrade.getSellerOrder(), pendingTrade.getTransactionID());

            if (minQtyIsNotRespectedForOrder(pendingTradesInTransactionForSeller, getMinQtyAsLong(pendingTrade.getSellerOrder()))){
                while (!pendingTradesInTransactionForSeller.isEmpty()) {
                    discardPendingTrade(pendingTradesInTransactionForSeller.get(0), NOT_ENOUGH_QUANTITY_AVAILABLE);
                }
                minQtyRespected = false;
            }

            return minQtyRespected;
        } else {
            return true;
        }
    }

    /**
     * Sums the quantities still pending in the transaction and compares them with the minimum,
     * both converted to long through the same scaled-decimal call. For example, a minimum of 100
     * against trades of 40 and 50 gives 90 < 100, so the check fails.
     */
    private boolean minQtyIsNotRespectedForOrder(List<PendingTrade> pendingTradesInTransaction, long minQty) {
        long totalQuantity = 0;

        for (int i = 0; i < pendingTradesInTransaction.size(); i++) {
            totalQuantity += pendingTradesInTransaction.get(i).getQuantity().getValueAsScaledDecimal().longValue();
        }

        if (totalQuantity < minQty) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A FOK order must fill its whole quantity, so that quantity becomes the minimum. An order
     * with neither FOK nor a minimum returns 0, which any total that is not negative meets.
     */
    private long getMinQtyAsLong (Order order){
        if (TimeInForce.FOK().equals(order.getTimeInForce())) {
            return order.getQuantity().getValueAsScaledDecimal().longValue();
        } else if (order.getMinimumQuantity() != null){
            return order.getMinimumQuantity().getValueAsScaledDecimal().longValue();
        }
        return 0;
    }

    /**
     * Returns the holder's own list rather than a copy, so later removals show through it, which
     * the get(0) loops in this class rely on. The order must already have a holder, as
     * addPendingTrade creates one. A transaction with no dependant trades for the order gives an
     * immutable empty list.
     */
    public List<PendingTrade> getDependantPendingTradesForOrder(Order order, TransactionID transactionID) {

        List<PendingTrade> pendingTradesInTransactionForOrder = pendingTradeByOrderID.get(order.getOrderID()).dependantPendingTrades.get(transactionID);

        if (pendingTradesInTransactionForOrder == null) {
            pendingTradesInTransactionForOrder = Collections.emptyList();
        }

        return pendingTradesInTransactionForOrder;
    }


}
