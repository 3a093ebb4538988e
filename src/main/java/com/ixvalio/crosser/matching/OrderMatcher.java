package com.ixvalio.crosser.matching;

import com.ixvalio.crosser.MarketLifeCycleManager;
import com.ixvalio.crosser.MessagesBuilder;
import com.ixvalio.crosser.commands.OrderExpirationCommand;
import com.ixvalio.crosser.instruments.InstrumentStatsManager;
import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.crosser.order.CrosserOrderBook;
import com.ixvalio.crosser.order.MatchingBook;
import com.ixvalio.crosser.order.OrderPresenter;
import com.ixvalio.crosser.stm.PendingTradeTransactionHandler;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.ibus.execution.ExecutionProvider;
import com.ixvalio.ibus.ordercontrol.MatchingProvider;
import com.ixvalio.ibus.store.TransactionalStore;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.LocalTradingStatus;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.PendingTradeType;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TradeConfirmationState;
import com.ixvalio.messages.fields.TradeStatus;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.PendingTrade;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.matchingengine.kernel.AbstractOrderMatcher;
import com.ixvalio.st.usermgt.CompatibilityManager;
import com.ixvalio.stm.datamodel.PendingTradeImpl;
import com.ixvalio.util.Expirable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Matches the orders of one matching book. A pass walks the aggressor side (the subclass decides
 * the order of aggressors and candidates) and records pre-trades; the pre-trades are then
 * validated against the orders' quantity constraints (FOK, minimum quantity) and the valid ones
 * executed, or kept pending when a party must acknowledge them. When validation fails, the orders
 * that cannot be satisfied are left out and the pass is run again.
 * <p>
 * One matcher per thread: instances are not thread safe. The static collaborators are set by the
 * assembler before any matching.
 */
public abstract class OrderMatcher extends AbstractOrderMatcher<CrosserOrder> {

    /**
     * Upper bound on retry passes, read through getMaxRetryCount so a subclass can override it.
     */
    private static final int MAX_RETRY_COUNT = 10;

    /**
     * Shared by every matcher. The life cycle manager, compatibility manager, pending trade
     * manager and order presenter are checked for null below, so they are optional; the others are
     * used without a check.
     */
    public static MarketLifeCycleManager marketLifeCycleManager;
    public static MatchingProvider matchingProvider;
    public static ExecutionProvider executionProvider;
    public static TransactionalStore transactionalStore;
    public static InstrumentStatsManager instrumentStatsManager;
    public static PendingTradeManager pendingTradeManager;
    public static PendingTradeTransactionHandler pendingTradeTransactionHandler;
    public static CrosserOrderBook orderBook;
    public static OrderPresenter orderPresenter;
    public static CompatibilityManager compatibilityManager;
    /** Set by the matcher providers from the storage configuration. */
    public static boolean incrementalStorage;

    protected final LatencyMonitor latencyMonitor = Monitor.getLatencyMonitor("OrderMatcher_matchProcessingLatency");

    protected MatchingBook matchingBook;
    protected Side aggressorSide;
    protected CrosserOrder currentOrderToMatch;
    protected CrosserOrder currentCandidate;
    protected Price matchPrice;
    protected boolean cannotMatchMore;
    protected int retryCount;

    /** Market orders given a match price in this pass; reverted when they end up not executed. */
    protected final List<CrosserOrder> marketToLimitOrders = new ArrayList<CrosserOrder>();

    /**
     * Pre-trades of the current pass, in the order they were found. executeTrades walks them in
     * this order, and reset empties the list.
     */
    protected final List<PreTrade> preTrades = new ArrayList<PreTrade>();

    /** Orders whose constraints failed validation: left out of the next passes. */
    protected final Set<CrosserOrder> retryWithoutThem = identitySet();

    /** Orders whose matching scratch fields were changed in the pass. */
    private final Set<CrosserOrder> touchedOrders = identitySet();

    /**
     * Orders executed since the last killOrdersIfNeeded, which checks them and then clears the
     * set.
     */
    private final Set<CrosserOrder> executedOrders = identitySet();

    /**
     * Orders are told apart by identity: an order hashes on its ID, which a bare order has not.
     */
    private static Set<CrosserOrder> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<CrosserOrder, Boolean>());
    }

    /**
     * Matches the book with the given side as aggressor.
     */
    public abstract void match(MatchingBook mb, Side side);

    /**
     * Matches the book, the aggressor side being the side of the most recent best order.
     */
    public void match(MatchingBook mb) {
        // -1 when a side has no CrosserOrder among its best orders. Example: bid last 12, offer
        // last 15 gives SELL as aggressor; a tie, including both sides empty, gives BUY.
        final long lastBid = lastSequenceNumber(mb.getBidBestOrders());
        final long lastOffer = lastSequenceNumber(mb.getOfferBestOrders());
        match(mb, lastOffer > lastBid ? Side.SELL() : Side.BUY());
    }

    private static long lastSequenceNumber(Set<Order> orders) {
        // Orders that are not CrosserOrder are ignored; a null or empty set gives -1.
        long last = -1;
        if (orders != null) {
            for (Order order : orders) {
                if (order instanceof CrosserOrder) {
                    last = Math.max(last, ((CrosserOrder) order).getSequenceNumber());
                }
            }
        }
        return last;
    }

    /**
     * Moves to the next aggressor with quantity left; false when there is none.
     */
    protected abstract boolean hasAnOrderToMatch();

    /**
     * Moves currentCandidate to the next facing order the current aggressor can trade with, and
     * sets matchPrice; false when there is none.
     */
    protected abstract boolean hasCurrentOrderToMatchANextCandidate();

    /**
     * The aggressor's quantity to match is read from here on, so it is reset after the pass.
     */
    @Override
    protected CrosserOrder nextOrderToMatch() {
        // Recorded so reset clears the aggressor's scratch fields even when it finds no candidate.
        touchedOrders.add(currentOrderToMatch);
        return currentOrderToMatch;
    }

    @Override
    protected CrosserOrder nextCandidate() {
        return currentCandidate;
    }

    @Override
    protected Quantity getMatchableQuantity(CrosserOrder order) {
        // Null after reset until the order's quantity to match is set again.
        return order.getQtyToMatch();
    }

    /**
     * Records a pre-trade of the given quantity at matchPrice between the aggressor and the
     * candidate.
     */
    @Override
    protected void onMatch(CrosserOrder aggressor, CrosserOrder candidate, Quantity quantity) {
        touchedOrders.add(aggressor);
        touchedOrders.add(candidate);
        // Relies on canMatch having refused same-side pairs: with two buyers the candidate would
        // be taken as the seller.
        final CrosserOrder buyer = aggressor.getSide() == Side.BUY() ? aggressor : candidate;
        final CrosserOrder seller = buyer == aggressor ? candidate : aggressor;
        final PreTrade preTrade = new PreTrade(matchingBook.getSecurityDefinition(), buyer, seller, quantity,
                matchPrice, aggressor.getSide());
        preTrades.add(preTrade);
        // The links to the pre-trade live for one pass only, since reset clears both lists.
        buyer.getTrades().add(preTrade);
        seller.getTrades().add(preTrade);
        // Example: aggressor 100, candidate 30, quantity 30 leaves the aggressor 70 and the
        // candidate 0, so mustNotMatch then skips that candidate.
        aggressor.setQtyToMatch(aggressor.getQtyToMatch().substractQuantity(quantity));
        candidate.setQtyToMatch(candidate.getQtyToMatch().substractQuantity(quantity));
        markMarketToLimit(aggressor);
        markMarketToLimit(candidate);
    }

    private void markMarketToLimit(CrosserOrder order) {
        // Only the first match of the pass sets the price; later matches of the same order keep
        // it.
        if (order.getOrdType() == OrdType.MarketToLimit() && !marketToLimitOrders.contains(order)) {
            order.setMatchedPrice(matchPrice);
            marketToLimitOrders.add(order);
        }
    }

    /**
     * Null when the two orders may trade together, else the reason why not.
     */
    protected String canMatch(CrosserOrder order, CrosserOrder candidate) {
        if (order.getSide() == candidate.getSide()) {
            return "same side";
        }
        if (matchingProvider.discardAsCandidateForMatching(order, candidate)) {
            return "candidate discarded by the matching provider";
        }
        // Without a compatibility manager every pair of users is taken as compatible.
        if (compatibilityManager != null && !compatibilityManager.areCompatibleForSecurityDefinition(
                order.getOwner().getUserID(), order.getClient(), candidate.getOwner().getUserID(),
                candidate.getClient(), order.getSecurityDefinition())) {
            return "users not compatible";
        }
        return null;
    }

    /**
     * True when the current candidate must be skipped: nothing left to match, excluded by
     * validation or by the matching provider.
     */
    protected boolean mustNotMatch() {
        // Both are recorded so the next reset clears whatever this check leads to.
        touchedOrders.add(currentOrderToMatch);
        touchedOrders.add(currentCandidate);
        return currentCandidate.getQtyToMatch().equalsToZero()
                || retryWithoutThem.contains(currentCandidate)
                || retryWithoutThem.contains(currentOrderToMatch)
                || matchingProvider.mustExcludeFromMatching(currentCandidate);
    }

    /**
     * The engine and the book's market must both be open.
     */
    protected boolean canExecute(MatchingBook mb) {
        // Without a life cycle manager only the book's state counts, and a book with no state
        // counts as open.
        if (marketLifeCycleManager != null && marketLifeCycleManager.getEngineState() != LocalTradingStatus.OPENED()) {
            return false;
        }
        return mb.getState() == null || mb.getState().get() == LocalTradingStatus.OPENED();
    }

    /**
     * Undoes the scratch state of the previous pass so that a new pass starts from the book.
     */
    protected void reset() {
        // Only recorded orders are cleared, so any code that changes these scratch fields must add
        // the order to touchedOrders. marketToLimitOrders, retryWithoutThem, retryCount and
        // executedOrders are not cleared here because they span passes.
        for (CrosserOrder order : touchedOrders) {
            order.setQtyToMatch(null);
            order.setMatchedQty(Quantity.ZERO);
            order.setProbableQty(Quantity.ZERO);
            order.getTrades().clear();
        }
        touchedOrders.clear();
        preTrades.clear();
        currentOrderToMatch = null;
        currentCandidate = null;
        matchPrice = null;
        cannotMatchMore = false;
    }

    /**
     * Checks every pre-trade; true when some are invalid and the orders causing it were newly
     * left out, so a new pass can find other trades.
     */
    protected boolean validatePretrades() {
        for (PreTrade preTrade : preTrades) {
            // A pre-trade is checked at most once.
            if (!preTrade.isChecked()) {
                preTrade.checkValidity();
            }
        }
        // Set.add is true only for an order not yet left out, so a pass that fails on orders
        // already excluded returns false and the retries stop.
        boolean mustRetry = false;
        for (PreTrade preTrade : preTrades) {
            if (!preTrade.isValid()) {
                mustRetry |= excludeIfNotEnough(preTrade.getBuyerCrosserOrder());
                mustRetry |= excludeIfNotEnough(preTrade.getSellerCrosserOrder());
            }
        }
        return mustRetry;
    }

    private boolean excludeIfNotEnough(CrosserOrder order) {
        // An order at ENOUGH is never left out, even when its pre-trade is invalid.
        return MatchedQtyLevel.getMatchedQtyLevelForTrade(order) != MatchedQtyLevel.ENOUGH && retryWithoutThem.add(order);
    }

    /**
     * Executes the valid pre-trades, or makes them pending trades when they must be acknowledged.
     * Returns true when a new pass is needed: a trade triggered stop orders, which are matched as
     * new orders are.
     */
    protected boolean executeTrades() {
        boolean orderTriggered = false;
        for (PreTrade preTrade : preTrades) {
            // Market orders of an invalid pre-trade stay in marketToLimitOrders, so their match
            // price is still reverted.
            if (!preTrade.isValid()) {
                continue;
            }
            // Without a pending trade manager a trade that must be acknowledged is executed at
            // once.
            if (preTrade.mustBeAcked() && pendingTradeManager != null) {
                createPendingTrade(preTrade);
            } else {
                orderTriggered |= execute(preTrade);
            }
            // Executed or pending, the order keeps its match price, so it is no longer reverted.
            marketToLimitOrders.remove(preTrade.getBuyerCrosserOrder());
            marketToLimitOrders.remove(preTrade.getSellerCrosserOrder());
        }
        return orderTriggered;
    }

    private boolean execute(PreTrade preTrade) {
        final CrosserOrder buyer = preTrade.getBuyerCrosserOrder();
        final CrosserOrder seller = preTrade.getSellerCrosserOrder();
        // A trade ID is drawn from the store in bare matching too.
        final Trade trade = STMessageFactory.newTrade(transactionalStore.getNextTradeID());
        trade.setQuantity(preTrade.getQuantity());
        trade.setPrice(preTrade.getPrice());
        trade.setSecurityDefinition(preTrade.getSecurityDefinition());
        trade.setDate(preTrade.getDate());
        trade.setBuyerOrder(buyer);
        trade.setSellerOrder(seller);
        executeOrder(buyer, trade);
        executeOrder(seller, trade);
        trade.setBuyerExecID(buyer.getExecID());
        trade.setSellerExecID(seller.getExecID());
        trade.setTradeStatus(TradeStatus.NEW());
        boolean orderTriggered = false;
        // Bare matching (no order presenter, as in the benchmark) only matches: no persistence,
        // notification or statistics.
        if (orderPresenter != null) {
            writeTrade(trade);
            AbstractTransaction.getCurrent().fireStpNotification(trade.getSecurityDefinition(), trade);
            instrumentStatsManager.notifyTradeCreated(trade);
            // Stop orders are triggered only with an order presenter; bare matching never asks for
            // a new pass.
            orderTriggered = Transaction.stopOrderManager.triggerOnTrade(trade);
        }
        // Recorded in both modes so killOrdersIfNeeded sees every executed order.
        executedOrders.add(buyer);
        executedOrders.add(seller);
        return orderTriggered;
    }

    /**
     * Reserves the quantity on both orders and hands the trade to the acknowledgement process.
     */
    private void createPendingTrade(PreTrade preTrade) {
        // The current transaction must be the crosser Transaction; any other kind fails this cast.
        final Transaction transaction = (Transaction) AbstractTransaction.getCurrent();
        final PendingTradeImpl pendingTrade = new PendingTradeImpl(pendingTradeTransactionHandler);
        pendingTrade.setTradeID(transactionalStore.getNextTradeID());
        pendingTrade.setDate(preTrade.getDate());
        pendingTrade.setAggressorSide(preTrade.getAggressorSide());
        pendingTrade.setSecurityDefinition(preTrade.getSecurityDefinition());
        pendingTrade.setPrice(preTrade.getPrice());
        pendingTrade.setQuantity(preTrade.getQuantity());
        pendingTrade.setPendingTradeType(PendingTradeType.SUBJECT());
        pendingTrade.setTradeConfirmation(TradeConfirmationState.NOT_CONFIRMED());
        pendingTrade.setTransactionID(transaction.getTransactionID());
        pendingTrade.setBuyerOrder(preTrade.getBuyerCrosserOrder());
        pendingTrade.setSellerOrder(preTrade.getSellerCrosserOrder());
        for (CrosserOrder order : new CrosserOrder[] {preTrade.getBuyerCrosserOrder(), preTrade.getSellerCrosserOrder()}) {
            // Example: reserved 0 and a pre-trade of 50 leave 50 reserved on each order until the
            // trade is acknowledged.
            order.getFailoverData().setReservedQty(order.getFailoverData().getReservedQty().addQuantity(preTrade.getQuantity()));
            transaction.writeOrder(order);
        }
        pendingTradeManager.addPendingTrade(pendingTrade);
        transaction.writePendingTrade(pendingTrade);
        transaction.fireOnTradeToAcknowledge(pendingTrade);
    }

    /**
     * Fills the order with the trade. Without an order presenter (bare matching, as in the
     * benchmark) the order is only filled in place: taking it out of the book is the presenter's
     * part, and a filled order has nothing left to match.
     */
    public void executeOrder(CrosserOrder order, Trade trade) {
        if (orderPresenter != null) {
            orderPresenter.executeOrder(order, trade);
            return;
        }
        // Example: leaves 100 and a trade of 40 give leaves 60, cumulated +40 and
        // PARTIALLY_FILLED; leaves 40 would give 0 and FILLED.
        final Quantity leaves = order.getLeavesQuantity().substractQuantity(trade.getQuantity());
        order.setLeavesQuantity(leaves);
        order.setCumulatedQuantity(order.getCumulatedQuantity().addQuantity(trade.getQuantity()));
        order.setLastShares(trade.getQuantity());
        order.setLastPx(trade.getPrice());
        order.setOrdStatus(leaves.equalsToZero() ? OrdStatus.FILLED() : OrdStatus.PARTIALLY_FILLED());
    }

    /**
     * Ends the order with the given status: it leaves the book and its owner gets the execution
     * report.
     */
    public void cancelOrder(Order order, OrdStatus ordStatus, String reason) {
        // Needs a running transaction and an order presenter; neither is checked for null here.
        final AbstractTransaction transaction = AbstractTransaction.getCurrent();
        order.setOrdStatus(ordStatus);
        // The new status also becomes the last acknowledged one, so it is the status recovered
        // after failover.
        order.getFailoverData().setLastAckedOrdStatus(ordStatus);
        order.getFailoverData().setDBStatus(OrderUtil.DBStatus.ARCHIVED());
        if (reason != null) {
            order.setReason(reason);
        }
        if (order instanceof CrosserOrder) {
            final Expirable expirable = ((CrosserOrder) order).getExpirableCommand();
            if (expirable != null) {
                // The expirable command of a CrosserOrder is taken to be an
                // OrderExpirationCommand.
                ExpirationManager.getInstance().remove(expirable);
                ((OrderExpirationCommand) expirable).setCanceled(true);
            }
        }
        // The order leaves the book before it is written and reported.
        orderBook.removeOrder(order);
        orderPresenter.destroyOrder(order);
        transaction.writeOrder(order);
        transaction.sendMessage(MessagesBuilder.newExecutionReport(order));
    }

    public void writeTrade(Trade trade) {
        AbstractTransaction.getCurrent().writeTrade(trade);
    }

    /**
     * Tells both parties of a pending trade that it now waits for the third party.
     */
    public void notifyAwaitThirdParty(PendingTrade pendingTrade) {
        final AbstractTransaction transaction = AbstractTransaction.getCurrent();
        // Each party gets its own report, carrying the shared trade ID.
        for (Order order : new Order[] {pendingTrade.getBuyerOrder(), pendingTrade.getSellerOrder()}) {
            final ExecutionReport er = MessagesBuilder.newExecutionReport(order);
            er.setOrdStatus(OrdStatus.AWAITS_COUNTERPART_ACKNOWLEDGEMENT());
            er.setExecType(ExecType.ORDER_STATUS());
            er.setTradeID(pendingTrade.getTradeID());
            transaction.sendMessage(er);
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    protected int getMaxRetryCount() {
        return MAX_RETRY_COUNT;
    }

    /**
     * Ends the retries of this match: every order may take part in the next one again.
     */
    protected void resetRetryWithoutThem() {
        retryWithoutThem.clear();
        retryCount = 0;
    }

    /**
     * Cancels the executed orders that were terminated while they had pending trades and now have
     * none left.
     */
    protected void killOrdersIfNeeded() {
        if (pendingTradeManager != null) {
            for (CrosserOrder order : executedOrders) {
                // Only partially filled orders are checked, and each is cancelled with its last
                // acknowledged status rather than a new one.
                if (order.getOrdStatus() == OrdStatus.PARTIALLY_FILLED() && pendingTradeManager.orderMustBeKilled(order)) {
                    cancelOrder(order, order.getFailoverData().getLastAckedOrdStatus(), null);
                }
            }
        }
        // Cleared even without a pending trade manager, so the set never grows across matches.
        executedOrders.clear();
    }
}
