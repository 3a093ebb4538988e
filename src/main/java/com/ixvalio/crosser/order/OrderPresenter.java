/*
 * Splits orders into portions for the MatchingManager while keeping the parent order as the record
 * of fills and reports. An iceberg-hidden-separated order becomes a visible peak portion plus one
 * dark remainder, a split-and-merge order becomes a time-ordered set of visible portions, and any
 * other order is matched as itself. Three maps link parents and portions both ways, and
 * executeOrder uses the reverse map to route a fill. hideOrder takes entries out of matching but
 * keeps the maps, so showOrder can later resize or rebuild the portions.
 */
package com.ixvalio.crosser.order;

import com.ixvalio.crosser.MessagesBuilder;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.ibus.store.TransactionalStore;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.datamodel.TransactionalOrder;
import com.ixvalio.stm.transaction.listener.TransactionalFieldListener;
import com.ixvalio.util.DateUtil;
import com.ixvalio.util.Pair;
import com.ixvalio.util.concurrent.ConcurrentHashListSortedSet;

import java.util.Comparator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class OrderPresenter {

    private final CrosserOrderBook orderBook;
    private final MatchingManager matchingManager;
    private final TransactionalStore transactionalStore;

    /**
     * Sorts by timestamp, then by sequence number, so a parent's portions iterate oldest first and
     * descendingSet gives the newest first.
     */
    class PortionsComparator implements Comparator<CrosserOrder> {

        @Override
        public  int compare(CrosserOrder o1, CrosserOrder o2) {

            int timestampComparator = o1.getTimeStamp().compareTo(o2.getTimeStamp());
            if (timestampComparator != 0) {
                return timestampComparator;
            }

            return (int)(o1.getSequenceNumber() - o2.getSequenceNumber());
        }
    }

    /**
     * Portions are built with this listener and a null lock, so their transaction callbacks do
     * nothing.
     */
    class VoidListener implements TransactionalFieldListener<TransactionalOrder>{
        @Override
        public void onRollback(TransactionalOrder value) {

        }
        @Override
        public void onCommit(TransactionalOrder value) {

        }
        @Override
        public void onAfterRollback(TransactionalOrder value) {

        }
    }

    /**
     * Shared by all orders, so each portion ID made by this presenter gets a distinct suffix.
     */
    private final AtomicLong counter = new AtomicLong();

    /**
     * Holds at most one dark remainder per iceberg-hidden-separated parent.
     */
    private final Map<Order, CrosserOrder> hiddenPortionByOrder = new ConcurrentHashMap<Order, CrosserOrder>();
    /**
     * Keyed by parent, holding each visible portion in PortionsComparator order.
     */
    private final ConcurrentHashListSortedSet<Order, CrosserOrder> visiblePortionsByOrder = new ConcurrentHashListSortedSet<Order, CrosserOrder>(new PortionsComparator());

    /**
     * A matched order that is missing here is treated by executeOrder as unsplit.
     */
    private final ConcurrentHashMap<CrosserOrder, Order> orderByPortion = new ConcurrentHashMap<CrosserOrder, Order>();

    public OrderPresenter(MatchingManager matchingManager, CrosserOrderBook orderBook, TransactionalStore transactionalStore) {
        this.matchingManager = matchingManager;
        this.orderBook = orderBook;
        this.transactionalStore = transactionalStore;
    }

    public void addOrder(Order order) {

        // Iceberg is tested before split-and-merge, so an order with both is split into peak and
        // remainder. In the last branch the order must be a CrosserOrder, as it is cast and
        // matched directly.
        if (order.hasExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated())) {
            CrosserOrder visiblePortion = createVisiblePortion(order);
            matchingManager.add(visiblePortion);

            visiblePortionsByOrder.put(order, visiblePortion);
            orderByPortion.put(visiblePortion, order);

            CrosserOrder hiddenPortion = createHiddenPortion(order);
            matchingManager.add(hiddenPortion);

            hiddenPortionByOrder.put(order, hiddenPortion);
            orderByPortion.put(hiddenPortion, order);

        } else if (order.hasExecutionCondition(ExecutionCondition.SplitAndMergeQuantity())) {
            // Split-and-merge starts with one portion carrying the parent's whole quantity and
            // leaves.
            CrosserOrder visiblePortion = createPortion(order);
            matchingManager.add(visiblePortion);
            visiblePortionsByOrder.put(order, visiblePortion);
            orderByPortion.put(visiblePortion, order);
        } else {
            matchingManager.add((CrosserOrder)order);
        }

    }

    /**
     * Remainder is total quantity less the peak: 1000 with a peak of 100 gives a dark portion of
     * 900, and leaves are set to that same 900.
     */
    private OrderPortion createHiddenPortion(Order order) {

        OrderPortion hiddenPortion = createPortion(order);
        hiddenPortion.setDark(true);
        Quantity qty = order.getQuantity().substractQuantity(order.getIcebergPeak());
        hiddenPortion.setQuantity(qty);
        hiddenPortion.setLeavesQuantity(qty);
        return hiddenPortion;

    }

    /**
     * Quantity and leaves become the peak; callers needing another size overwrite them afterwards.
     */
    private OrderPortion createVisiblePortion(Order order) {

        OrderPortion visiblePortion = createPortion(order);
        visiblePortion.setQuantity(order.getIcebergPeak());
        visiblePortion.setLeavesQuantity(order.getIcebergPeak());
        return visiblePortion;
    }

    /**
     * Copies the parent's trading fields into a new portion. Cumulated quantity starts at zero so
     * the first fillOrder sets the average price directly instead of averaging.
     */
    private final OrderPortion createPortion (Order order) {
        OrderPortion portion = new OrderPortion(null, new VoidListener());

        // An order whose ID value is X gets X#n, where n is the shared counter's next value.
        portion.setOrderID(OrderID.createOrderID(new StringBuilder().append(order.getOrderID().getValue()).append("#").append(counter.getAndIncrement()).toString()));
        portion.setOrdStatus(order.getOrdStatus());
        portion.setClientOrderID(order.getClientOrderID());
        portion.setClient(order.getClient());
        portion.setSide(order.getSide());
        portion.setQuantity(order.getQuantity());
        portion.setLeavesQuantity(order.getLeavesQuantity());
        portion.setTimeStamp(order.getTimeStamp());
        portion.setPrice(order.getPrice());
        portion.setOwner(order.getOwner());
        portion.setSecurityDefinition(order.getSecurityDefinition());
        portion.appendExecutionConditions(order.getExecutionConditions());

        portion.setCumulatedQuantity(Quantity.ZERO);
        portion.setOrdType(order.getOrdType());
        portion.setTimeInForce(order.getTimeInForce());
        portion.setCreationDate(order.getCreationDate());
        portion.setDate(order.getDate());
        portion.setInitialDate(order.getInitialDate());
        portion.setParentOrder((CrosserOrder) order);


        // a new portion starts with no reserved quantity
        portion.getFailoverData().setReservedQty(Quantity.ZERO);

        return portion;
    }

    /**
     * A non-empty visible set marks a split order, whose visible portions and any dark remainder
     * leave matching; otherwise the order itself does. The maps are not changed.
     */
    public void destroyOrder(Order order) {

        Set<CrosserOrder> portions = visiblePortionsByOrder.get(order);

        if ( !portions.isEmpty()) {

            for (CrosserOrder orderPortion : portions) {
                matchingManager.remove(orderPortion);
            }

            if (hiddenPortionByOrder.get(order) != null) {
                matchingManager.remove((CrosserOrder) hiddenPortionByOrder.get(order));
            }

        } else {
            matchingManager.remove((CrosserOrder)order);
        }
    }


    /**
     * Unsplit orders are filled, reported, then dropped from the order book if filled or returned
     * to matching with reduced leaves. For a portion, the parent takes the fill and the report.
     */
    public void executeOrder(CrosserOrder portion, Trade trade) {

        Order order = orderByPortion.get(portion);

        // The order leaves matching before the fill and returns only if it is still open.
        if (order == null) {
            matchingManager.remove(portion);

            fillOrder(portion, trade);
            sendExecutionReport(portion, trade);

            if (portion.getOrdStatus() == OrdStatus.FILLED()) {
                orderBook.removeOrder(portion);
            } else {
                matchingManager.add(portion);
            }

        } else {

            fillOrder((CrosserOrder) order, trade);
            sendExecutionReport(order, trade);

            // The portion's status as it stands decides this path; when it is not FILLED, the
            // portion itself is filled with the trade.
            if (portion.getOrdStatus() == OrdStatus.FILLED()) {

                if (portion.hasExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated())) {

                    // A filled dark remainder is only removed; a filled peak is replaced from the
                    // remainder.
                    if (portion.getDark()) {
                        matchingManager.remove(portion);
                    } else {
                        matchingManager.remove(portion);
                        visiblePortionsByOrder.remove(order, portion);

                        CrosserOrder hiddenPortion = hiddenPortionByOrder.get(order);

                        if (hiddenPortion != null) {

                            // Leaves not yet matched: leaves 900 with 0 matched give 900 to draw
                            // on.
                            Quantity realLeaves = hiddenPortion.getLeavesQuantity().substractQuantity(hiddenPortion.getMatchedQty());
                            if (realLeaves.greaterThanZero()) {

                                // Enough for a full peak: with peak 100 and 900 available, the new
                                // peak is 100 and the remainder's leaves fall to 800.
                                if (realLeaves.greaterThanOrEquals(portion.getQuantity())) {
                                    CrosserOrder visiblePortion = createVisiblePortion(order);
                                    // The refill ranks by the trade's time rather than the
                                    // parent's original timestamp.
                                    visiblePortion.setTimeStamp(trade.getDate());

                                    visiblePortion.setQuantity(portion.getQuantity());
                                    visiblePortion.setLeavesQuantity(portion.getQuantity());

                                    hiddenPortion.setLeavesQuantity(hiddenPortion.getLeavesQuantity().substractQuantity(portion.getQuantity()));

                                    matchingManager.add(visiblePortion);
                                    visiblePortionsByOrder.put(order, visiblePortion);
                                    orderByPortion.put(visiblePortion, order);

                                } else {

                                    // Less than a peak remains, say 60 against 100: the new peak
                                    // keeps quantity 100 but leaves 60, and the remainder's leaves
                                    // fall by 60.
                                    CrosserOrder visiblePortion = createVisiblePortion(order);
                                    visiblePortion.setTimeStamp(trade.getDate());

                                    visiblePortion.setQuantity(portion.getQuantity());
                                    visiblePortion.setLeavesQuantity(realLeaves);

                                    hiddenPortion.setLeavesQuantity(hiddenPortion.getLeavesQuantity().substractQuantity(realLeaves));

                                    matchingManager.add(visiblePortion);
                                    visiblePortionsByOrder.put(order, visiblePortion);
                                    orderByPortion.put(visiblePortion, order);

                                    // If nothing was matched against it, the spent remainder
                                    // leaves matching and both maps; otherwise it stays, marked
                                    // FILLED.
                                    if (Quantity.ZERO.equals(hiddenPortion.getMatchedQty())) {
                                        matchingManager.remove(hiddenPortion);
                                        hiddenPortionByOrder.remove(order);
                                        orderByPortion.remove(hiddenPortion);
                                    } else {
                                        hiddenPortion.setOrdStatus(OrdStatus.FILLED());
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                fillOrder(portion, trade);
            }
        }
    }

    /**
     * Subtracts the trade from leaves, sets status, last fill and a new execution ID, and tracks
     * cumulated quantity and average price. Minimum quantity is cut to the leaves when it exceeds
     * them.
     */
    private void fillOrder(CrosserOrder order, Trade aTrade) {
        Quantity leavesQty = order.getLeavesQuantity().substractQuantity(aTrade.getQuantity());
        Quantity lastShares = aTrade.getQuantity();

        Price lastPx = aTrade.getPrice();


        if (leavesQty.equalsToZero()) {
            order.setOrdStatus(OrdStatus.FILLED());

        } else {
            order.setOrdStatus(OrdStatus.PARTIALLY_FILLED());


            if (order.getMinimumQuantity() != null &&  leavesQty.lesserThan(order.getMinimumQuantity())) {
                order.setMinimumQuantity(leavesQty);
            }
        }

        order.setLeavesQuantity(leavesQty);
        order.setLastShares(lastShares);
        order.setLastPx(lastPx);
        order.setExecID(transactionalStore.getNextExecutionID());
        order.setMatchedPrice(null);

        // Example: 100 done at 10, then 50 at 13, gives (10*100 + 13*50) / 150 = 11. A fill at the
        // current average cannot move it, so that case skips the arithmetic.
        Quantity cumulatedQuantity = order.getCumulatedQuantity();
        if (cumulatedQuantity.equalsToZero()) {
            order.setCumulatedQuantity(lastShares);
            order.setAvgPx(lastPx);
        } else {
            Quantity newCumulatedQty = cumulatedQuantity.addQuantity(lastShares);
            order.setCumulatedQuantity(newCumulatedQty);
            Price averagePrice = order.getAvgPx();
            if (!lastPx.equals(averagePrice)) {
                averagePrice = averagePrice.multiplyQuantity(cumulatedQuantity).addPrice(lastPx.multiplyQuantity(lastShares)).divideQuantity(newCumulatedQty);
                order.setAvgPx(averagePrice);
            }
        }

    }

    /**
     * Reads execID from the order, so fillOrder must run first. Needs a current Transaction, which
     * sends the report and then writes the order.
     */
    private void sendExecutionReport(Order order, Trade aTrade) {

        Transaction transaction = (Transaction) AbstractTransaction.getCurrent();

        Quantity lastShares = aTrade.getQuantity();

        Price lastPx = aTrade.getPrice();

        ExecutionReport er = MessagesBuilder.newExecutionReport(order);

        Order counterpartOrder;
        // Counterpart is the opposite side: the seller for a buy, the buyer otherwise.
        if (order.getSide() == Side.BUY()) {
            counterpartOrder = aTrade.getSellerOrder();
        } else {
            counterpartOrder = aTrade.getBuyerOrder();
        }

        er.setCounterpart(counterpartOrder.getOwner().getUserID());
        er.setCounterpartClient(counterpartOrder.getClient());
        er.setCounterpartMsg(counterpartOrder.getCounterpartMsg());
        er.setLastLiquidityInd(order.getLastLiquidityInd());

        er.setTradeID(aTrade.getTradeID());
        er.setLastPx(lastPx);
        er.setLastShares(lastShares);
        er.setExecID(order.getExecID());
        transaction.sendMessage(er);

        transaction.writeOrder(order);
    }

    /**
     * Same removals as destroyOrder; the maps stay intact so showOrder can rebuild from them.
     */
    public void hideOrder(Order order) {

        Set<CrosserOrder> portions = visiblePortionsByOrder.get(order);

        if ( !portions.isEmpty()) {
            for (CrosserOrder orderPortion : portions) {
                matchingManager.remove(orderPortion);
            }

            if (hiddenPortionByOrder.get(order) != null) {
                matchingManager.remove(hiddenPortionByOrder.get(order));
            }

        } else {
            matchingManager.remove((CrosserOrder)order);
        }
    }

    /**
     * The extra quantity becomes a new portion stamped now, so it sorts after the existing ones;
     * the existing portions are then re-added to matching and both maps.
     */
    private final void showVisibleSplitPortionsWhithIncreasedQty(Order order, Quantity newQty) {
        NavigableSet<CrosserOrder> portions = visiblePortionsByOrder.get(order);
        OrderPortion  newPortion = createVisiblePortion(order);
        newPortion.setQuantity(newQty);
        newPortion.setLeavesQuantity(newQty);
        newPortion.setTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));

        matchingManager.add(newPortion);
        visiblePortionsByOrder.put(order, newPortion);
        orderByPortion.put(newPortion, order);

        for (CrosserOrder p : portions) {
            matchingManager.add(p);
            visiblePortionsByOrder.put(order, p);
            orderByPortion.put(p, order);
        }
    }

    /**
     * Trims diff from the newest portions first. Portions 100 (older) and 50 with diff 70: the 50
     * is dropped, 20 remains, and the 100 becomes 80. A portion equal to what remains is dropped
     * and the walk stops.
     */
    private final void showVisibleSplitPortionsWhithDecreasedQty(Order order, Quantity diff) {

        NavigableSet<CrosserOrder> portions = visiblePortionsByOrder.get(order);

        Quantity qtyToDecrease = diff;

        for (CrosserOrder portion : portions.descendingSet()) {

            visiblePortionsByOrder.remove(order, portion);

            Quantity portionQty = portion.getQuantity();

            if (portionQty.lesserThan(qtyToDecrease)) {
                qtyToDecrease = qtyToDecrease.substractQuantity(portionQty);
            } else {

                if (portionQty.greaterThan(qtyToDecrease)) {
                    Quantity newQty = portionQty.substractQuantity(qtyToDecrease);
                    portion.setQuantity(newQty);
                    portion.setLeavesQuantity(newQty);
                    visiblePortionsByOrder.put(order, portion);
                    matchingManager.add(portion);
                }
                break;
            }
        }

        // Every surviving portion, including a shrunk one, goes back into matching and both maps.
        for (CrosserOrder portion : visiblePortionsByOrder.get(order)) {
            matchingManager.add(portion);
            visiblePortionsByOrder.put(order, portion);
            orderByPortion.put(portion, order);
        }
    }

    /**
     * Resizes the existing remainder, or creates one sized total minus peak, then adds it to
     * matching.
     */
    private void showHiddenPortion(Order order, Quantity qty) {
        CrosserOrder hiddenPortion = hiddenPortionByOrder.get(order);

        if (hiddenPortion != null) {
            hiddenPortion.setQuantity(qty);
            hiddenPortion.setLeavesQuantity(qty);

        } else {
            hiddenPortion = createHiddenPortion(order);
            hiddenPortionByOrder.put(order, hiddenPortion);
            orderByPortion.put(hiddenPortion, order);
        }
        matchingManager.add(hiddenPortion);
    }


    /**
     * A price change discards all portions and starts over with one fresh portion; otherwise the
     * gap between visible total and orderQty is added as a new portion or trimmed from the newest.
     */
    private final void showVisibleSplittedAndMergedPortion(Order order, Quantity orderQty) {

        NavigableSet<CrosserOrder> portions = visiblePortionsByOrder.get(order);
        Pair<Quantity, Price> pair = getQuantityAndPrice(portions);
        Price price = pair.second;

        /**
         * check if the price of the order changed
         */
        if (!price.equals(order.getPrice())) {

            removePortion(order, visiblePortionsByOrder);

            CrosserOrder  portion = createVisiblePortion(order);
            matchingManager.add(portion);
            visiblePortionsByOrder.put(order, portion);
            orderByPortion.put(portion, order);
            return;
        }

        Quantity visibleQty = pair.first;
        // Visible minus target: 150 against 200 gives -50, so a 50 portion is added; 250 against
        // 200 gives 50 to trim.
        Quantity diff = visibleQty.substractQuantity(orderQty);

        if (diff.lesserThanZero()) {

            Quantity newQty = diff.abs();
            showVisibleSplitPortionsWhithIncreasedQty(order, newQty);
            /**
             * add a new portion holding the increased qty.
             */
        } else if (diff.greaterThanZero()) {

            showVisibleSplitPortionsWhithDecreasedQty(order, diff);
            /**
             *  delete 'diff' quantity from portions form the end
             */
        } else {
            for (CrosserOrder portion : visiblePortionsByOrder.get(order)) {
                matchingManager.add(portion);
                visiblePortionsByOrder.put(order, portion);
                orderByPortion.put(portion, order);
            }
            return;
        }
    }

    /**
     * Both peak and remainder are rebuilt from the order's current quantity and peak, clearing the
     * old mappings first when portions exist.
     */
    private void showIcebergIsHiddenSeparatedOrder(Order order) {
        Set<CrosserOrder> visiblePortions = visiblePortionsByOrder.get(order);

        if ( visiblePortions.isEmpty()) {

            CrosserOrder  visiblePortion = createVisiblePortion(order);
            matchingManager.add(visiblePortion);
            visiblePortionsByOrder.put(order, visiblePortion);
            orderByPortion.put(visiblePortion, order);

            CrosserOrder  hiddenPortion = createHiddenPortion(order);
            matchingManager.add(hiddenPortion);
            hiddenPortionByOrder.put(order, hiddenPortion);
            orderByPortion.put(hiddenPortion, order);

        } else {
            visiblePortionsByOrder.remove(order);
            hiddenPortionByOrder.remove(order);

            CrosserOrder  visiblePortion = createVisiblePortion(order);
            matchingManager.add(visiblePortion);
            visiblePortionsByOrder.put(order, visiblePortion);
            orderByPortion.put(visiblePortion, order);

            CrosserOrder  hiddenPortion = createHiddenPortion(order);
            matchingManager.add(hiddenPortion);
            hiddenPortionByOrder.put(order, hiddenPortion);
            orderByPortion.put(hiddenPortion, order);

        }
    }

    /**
     * Split-and-merge is checked first here, unlike addOrder; with iceberg as well, the visible
     * part is sized to the peak and the remainder to total minus peak.
     */
    public void showOrder(Order order) {

        if (order.hasExecutionCondition(ExecutionCondition.SplitAndMergeQuantity())) {

            if (order.hasExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated())) {

                Set<CrosserOrder> visiblePortions = visiblePortionsByOrder.get(order);

                if ( visiblePortions.isEmpty()) {

                    CrosserOrder  visiblePortion = createVisiblePortion(order);
                    matchingManager.add(visiblePortion);
                    visiblePortionsByOrder.put(order, visiblePortion);
                    orderByPortion.put(visiblePortion, order);

                    CrosserOrder  hiddenPortion = createHiddenPortion(order);
                    matchingManager.add(hiddenPortion);
                    hiddenPortionByOrder.put(order, hiddenPortion);
                    orderByPortion.put(hiddenPortion, order);

                } else {
                    showVisibleSplittedAndMergedPortion(order, order.getIcebergPeak());
                    Quantity qty = order.getQuantity().substractQuantity(order.getIcebergPeak());
                    showHiddenPortion(order, qty);
                }
            } else {

                showVisibleSplittedAndMergedPortion(order, order.getQuantity());
            }

        } else {

            if (order.hasExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated())) {

                showIcebergIsHiddenSeparatedOrder(order);

            } else {
                // An unsplit order is matched as itself and any visible portions stored for it are
                // forgotten.
                matchingManager.add((CrosserOrder)order);
                visiblePortionsByOrder.remove(order);
            }
        }
    }

    /**
     * Clears an order's portion set and each portion's reverse link without touching matching.
     */
    private void removePortion(Order order, ConcurrentHashListSortedSet<Order, CrosserOrder> portionsByOrder) {
        for (CrosserOrder portion : portionsByOrder.remove(order)) {
            orderByPortion.remove(portion);
        }
    }

    /**
     * Price is the last portion's, and stays null with ZERO quantity for an empty set.
     */
    private Pair<Quantity, Price> getQuantityAndPrice(Set<CrosserOrder> portions) {
        Quantity res = Quantity.ZERO;
        Price p = null;
        for (CrosserOrder crosserOrder : portions) {
            res = res.addQuantity(crosserOrder.getQuantity());
            p = crosserOrder.getPrice();
        }
        return new Pair<Quantity, Price>(res, p);
    }

}
