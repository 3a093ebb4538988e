/*
 * Keeps one security's resting orders in a single sorted set per side, with no price-level map,
 * plus market data views over those sets and per-side sets of OnlyBest orders. Ordering is by
 * price or, when the security matches on yield, by yield. When an added order becomes the first of
 * its side, every other OnlyBest order on that side is cancelled, archived, reported, written and
 * dropped from the shared order book inside the current transaction. As in the price book, add and
 * remove flag changes to the top price for isBestPricesChanged to report once.
 */
package com.ixvalio.crosser.order;

import com.ixvalio.crosser.MarketLifeCycleManager;
import com.ixvalio.crosser.MessagesBuilder;
import com.ixvalio.crosser.matching.OrderMatcher;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.MatchingCriterion;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.marketdata.MaketDataEntryNavigableSet;

import java.util.Collections;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class StackMatchingBook implements MatchingBook {

    private final ConcurrentSkipListSet<CrosserOrder> bidOrders;
    private final ConcurrentSkipListSet<CrosserOrder> offerOrders;

    private final MaketDataEntryNavigableSet<CrosserOrder> bidEntries;
    private final MaketDataEntryNavigableSet<CrosserOrder> offerEntries;

    private final Set<Order> bidBestOrders = Collections.newSetFromMap(new ConcurrentHashMap<Order, Boolean>());
    private final Set<Order> offerBestOrders = Collections.newSetFromMap(new ConcurrentHashMap<Order, Boolean>());

    private final SecurityDefinition secDef;
    private final MarketLifeCycleManager.MarketState state;
    /**
     * Shared book taken from OrderMatcher; checkBestOrders removes cancelled OnlyBest orders from
     * it.
     */
    private final CrosserOrderBook orderBook;

    private boolean bestPricesChanged;

    protected StackMatchingBook(SecurityDefinition secDef) {
        boolean isPrice = (MatchingCriterion.YIELD() != secDef.getMatchingCriterion());

        this.secDef = secDef;
        this.state = OrderMatcher.marketLifeCycleManager.getMarketState(secDef.getSecurityID());

        bidOrders = new ConcurrentSkipListSet<>(new CrosserComparator(true, isPrice));
        offerOrders = new ConcurrentSkipListSet<>(new CrosserComparator(false, isPrice));

        bidEntries = new MaketDataEntryNavigableSet<>(bidOrders);
        offerEntries = new MaketDataEntryNavigableSet<>(offerOrders);

        this.orderBook = OrderMatcher.orderBook;
    }

    @Override
    public void add(CrosserOrder order) {
        if (order.getSide() == Side.BUY()) {
            bidOrders.add(order);

            if (order.hasExecutionCondition(ExecutionCondition.OnlyBest())) {
                bidBestOrders.add(order);
            }
        } else if (order.getSide() == Side.SELL()) {
            offerOrders.add(order);

            if (order.hasExecutionCondition(ExecutionCondition.OnlyBest())) {
                offerBestOrders.add(order);
            }
        }

        // Runs after the order is in its set, so orders.first() can be the new order itself. Any
        // side other than BUY goes to the offer sets here.
        if (order.getSide() == Side.BUY()) {
            checkBestOrders(order, bidOrders, bidBestOrders);
        } else {
            checkBestOrders(order, offerOrders, offerBestOrders);
        }

        // Checked after insertion, as in the price book; isTopPrice here returns false for a null
        // price, so a priceless order never sets the flag on add.
        if (isTopPrice(order.getSide(), order.getPrice())) {
            bestPricesChanged = true;
        }
    }

    @Override
    public void remove(CrosserOrder order) {
        // Taken before removal so it compares against the top that still contains the order.
        boolean isTopPrice = isTopPrice(order.getSide(), order.getPrice());

        if (order.getSide() == Side.BUY()) {
            bidOrders.remove(order);
            bidBestOrders.remove(order);
        } else if (order.getSide() == Side.SELL()) {
            offerOrders.remove(order);
            offerBestOrders.remove(order);
        }

        if (isTopPrice) {
            bestPricesChanged = true;
        }
    }

    /**
     * Does nothing unless the just-added order is, by identity, the first of its side; otherwise
     * cancels every other OnlyBest order of that side. A current Transaction is required, as the
     * cast below shows, and is fetched only once the check passes.
     */
    private final void checkBestOrders(Order order, NavigableSet<CrosserOrder> orders, Set<Order> bestOrders) {
        if (orders.isEmpty() || order != orders.first()) {
            return;
        }

        Transaction transaction = (Transaction) AbstractTransaction.getCurrent();

        Iterator<Order> iter = bestOrders.iterator();

        while (iter.hasNext()) {
            Order bestOrder = iter.next();

            // The new order may itself be OnlyBest and is then kept.
            if (bestOrder == order) {
                continue;
            }

            // Status and DB status are set before the report is built and the order written, so
            // both carry the cancelled, archived state.
            bestOrder.setOrdStatus(OrdStatus.CANCELED());
            bestOrder.getFailoverData().setDBStatus(OrderUtil.DBStatus.ARCHIVED());

            ExecutionReport er = MessagesBuilder.newExecutionReport(bestOrder);
            transaction.sendMessage(er);
            transaction.writeOrder(bestOrder);

            orderBook.removeOrder(bestOrder);

            // Removal goes through the iterator for the best set and straight to the sorted set,
            // bypassing remove, so the flag is not raised; none of these orders was first, since
            // the new order is.
            iter.remove();
            orders.remove(bestOrder);
        }
    }

    public NavigableSet<CrosserOrder> getBids() {
        return bidOrders;
    }

    public NavigableSet<CrosserOrder> getOffers() {
        return offerOrders;
    }

    @Override
    public NavigableSet<MarketDataEntry> getBidEntries() {
        return bidEntries;
    }

    @Override
    public NavigableSet<MarketDataEntry> getOfferEntries() {
        return offerEntries;
    }

    @Override
    public Set<Order> getBidBestOrders() {
        return bidBestOrders;
    }

    @Override
    public Set<Order> getOfferBestOrders() {
        return offerBestOrders;
    }

    @Override
    public MarketLifeCycleManager.MarketState getState() {
        return state;
    }

    @Override
    public SecurityDefinition getSecurityDefinition() {
        return secDef;
    }

    @Override
    public boolean isBest(Side side, Price price) {
        if (Side.BUY().equals(side)) {
            if (!bidOrders.isEmpty() && bidOrders.first().getPrice().greaterThan(price)) {
                return false;
            }
        } else {
            if (!offerOrders.isEmpty() && offerOrders.first().getPrice().lesserThan(price)) {
                return false;
            }
        }

        return true;
    }

    private boolean isTopPrice(Side side, Price price) {
        // Unlike the price book, a null price is never top.
        if (price != null) {
            return price.equals(getBestPrice(side));
        }

        return false;
    }

    @Override
    public Price getBestPrice(Side side) {
        Price topPrice = null;

        if (Side.BUY().equals(side) && !bidOrders.isEmpty()) {
            topPrice = bidOrders.first().getPrice();

        } else if (Side.SELL().equals(side) && !offerOrders.isEmpty()) {
            topPrice = offerOrders.first().getPrice();
        }

        return topPrice;
    }

    @Override
    public boolean isBestPricesChanged() {
        // Read-and-clear, as in the price book.
        boolean changed = bestPricesChanged;
        bestPricesChanged = false;
        return changed;
    }
}
