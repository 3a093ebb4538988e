/*
 * Keeps the resting orders of one security in two views per side: a map from price level to
 * orders, and a single sorted set whose first element gives the best price and backs the market
 * data entry views. Ordering is by price unless the security matches on yield, in which case yield
 * comparators are used. add and remove keep both views and the OnlyBest sets in step, and raise a
 * flag whenever a change touches the top price. isBestPricesChanged reads and clears that flag, so
 * a caller sees each change once.
 */
package com.ixvalio.crosser.order;

import com.ixvalio.crosser.MarketLifeCycleManager;
import com.ixvalio.crosser.matching.OrderMatcher;
import com.ixvalio.ibus.aggregation.SimpleAggregationFactory;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.MatchingCriterion;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.st.marketdata.MaketDataEntryNavigableSet;
import com.ixvalio.util.concurrent.SortedConcurrentHashListSet;

import java.util.Collections;
import java.util.Comparator;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class PriceMatchingBook implements MatchingBook {

    /**
     * Maps each price level to the orders at that level. Market orders are filed under the side's
     * market price and pegged orders under their peg price, as chosen by levelPrice.
     */
    private final SortedConcurrentHashListSet<Price, CrosserOrder> bidOrdersByPrice;
    private final SortedConcurrentHashListSet<Price, CrosserOrder> offerOrdersByPrice;

    /**
     * Every order of the side in one set ordered by CrosserComparator; its first element is the
     * top of book that getBestPrice reads.
     */
    private final ConcurrentSkipListSet<CrosserOrder> allBidOrders;
    private final ConcurrentSkipListSet<CrosserOrder> allOfferOrders;

    /**
     * Built once over the all-orders sets and never touched again by this class.
     */
    private final MaketDataEntryNavigableSet<CrosserOrder> bidEntries;
    private final MaketDataEntryNavigableSet<CrosserOrder> offerEntries;

    /**
     * Level keys for market orders: buys are filed under Price.MAX_VALUE and sells under
     * Price.MIN_VALUE. remove looks a market order up under the value current at that moment, so
     * these must hold the same value as when the order was added.
     */
    Price bidMarketPrice = Price.MAX_VALUE;
    Price offerMarketPrice = Price.MIN_VALUE;

    /**
     * Orders carrying the OnlyBest execution condition, per side, backed by ConcurrentHashMap,
     * whose iterators tolerate concurrent change.
     */
    private final Set<Order> bidBestOrders = Collections.newSetFromMap(new ConcurrentHashMap<Order, Boolean>());
    private final Set<Order> offerBestOrders = Collections.newSetFromMap(new ConcurrentHashMap<Order, Boolean>());

    private final SecurityDefinition secDef;
    private final MarketLifeCycleManager.MarketState state;

    /**
     * Set by add and remove when the top price is touched, cleared by isBestPricesChanged.
     */
    private boolean bestPricesChanged;

    protected PriceMatchingBook(SecurityDefinition secDef) {
        // Every criterion except YIELD orders by price.
        boolean isPrice = (MatchingCriterion.YIELD() != secDef.getMatchingCriterion());

        this.secDef = secDef;
        this.state = OrderMatcher.marketLifeCycleManager.getMarketState(secDef.getSecurityID());

        // The boolean picks the side's direction, true for bids and false for offers; the
        // comparators are held as Object and cast unchecked to Comparator<Price> below.
        Object bidComparator = (isPrice ? new SimpleAggregationFactory.PriceComparator(true)
                : new SimpleAggregationFactory.YieldComparator(true));
        Object offerComparator = (isPrice ? new SimpleAggregationFactory.PriceComparator(false)
                : new SimpleAggregationFactory.YieldComparator(false));

        bidOrdersByPrice = new SortedConcurrentHashListSet<>((Comparator<Price>) bidComparator);
        offerOrdersByPrice = new SortedConcurrentHashListSet<>((Comparator<Price>) offerComparator);

        // CrosserComparator gets the same side flag and the same price-or-yield choice as the
        // level comparators.
        allBidOrders = new ConcurrentSkipListSet<>(new CrosserComparator(true, isPrice));
        allOfferOrders = new ConcurrentSkipListSet<>(new CrosserComparator(false, isPrice));

        bidEntries = new MaketDataEntryNavigableSet<>(allBidOrders);
        offerEntries = new MaketDataEntryNavigableSet<>(allOfferOrders);
    }

    @Override
    public void add(CrosserOrder order) {
        if (order.getSide() == Side.BUY()) {
            // Market buys land on bidMarketPrice, pegged buys on their peg price, others on their
            // own price.
            Price price = levelPrice(order, bidMarketPrice);

            bidOrdersByPrice.put(price, order);
            allBidOrders.add(order);

            if (order.hasExecutionCondition(ExecutionCondition.OnlyBest())) {
                bidBestOrders.add(order);
            }
        } else if (order.getSide() == Side.SELL()) {
            Price price = levelPrice(order, offerMarketPrice);

            offerOrdersByPrice.put(price, order);
            allOfferOrders.add(order);

            if (order.hasExecutionCondition(ExecutionCondition.OnlyBest())) {
                offerBestOrders.add(order);
            }
        }

        // Checked after insertion, so the new order is compared with a top that already includes
        // it: an order that becomes the top, or ties with it, sets the flag; one ranked below does
        // not.
        boolean isTopPrice = isTopPrice(order.getSide(), order.getPrice());
        if (isTopPrice) {
            bestPricesChanged = true;
        }
    }

    @Override
    public void remove(CrosserOrder order) {
        // Evaluated before the order leaves the set, so removing the top order or one tied with
        // its price sets the flag.
        boolean isTopPrice = isTopPrice(order.getSide(), order.getPrice());

        if (order.getSide() == Side.BUY()) {
            Price price = levelPrice(order, bidMarketPrice);

            // The level key is recomputed exactly as in add; the entry is found only if the
            // order's type, price, peg price and the side's market price are unchanged since it
            // was added.
            bidOrdersByPrice.remove(price, order);
            bidBestOrders.remove(order);

            allBidOrders.remove(order);
        } else if (order.getSide() == Side.SELL()) {
            Price price = levelPrice(order, offerMarketPrice);

            offerOrdersByPrice.remove(price, order);
            offerBestOrders.remove(order);

            allOfferOrders.remove(order);
        }

        if (isTopPrice) {
            bestPricesChanged = true;
        }
    }

    /**
     * Returns the live level map held by the book, so changes made through it change the book.
     */
    public SortedConcurrentHashListSet<Price, CrosserOrder> getBids() {
        return bidOrdersByPrice;
    }

    public SortedConcurrentHashListSet<Price, CrosserOrder> getOffers() {
        return offerOrdersByPrice;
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
        return true;
    }

    /**
     * The price level an order is filed under, in add and remove alike: the side's market price
     * for a market order, the peg price for a pegged order, the order price otherwise.
     */
    private static Price levelPrice(CrosserOrder order, Price marketPrice) {
        if (order.getOrdType() == OrdType.Market()) {
            return marketPrice;
        } else if (order.getOrdType() == OrdType.Pegged()) {
            return order.getPegPrice();
        }
        return order.getPrice();
    }

    /**
     * A null order price counts as top when the top price is null too, since Objects.equals treats
     * two nulls as equal.
     */
    private boolean isTopPrice(Side side, Price price) {
        Price topPrice = getBestPrice(side);
        // getBestPrice returns null when the side is empty or the top order has no price.
        return Objects.equals(topPrice, price);
    }

    @Override
    public Price getBestPrice(Side side) {
        Price topPrice = null;

        if (Side.BUY().equals(side) && !allBidOrders.isEmpty()) {
            // The top order's own price field is returned, not its level key, so a market or
            // pegged top order yields whatever its price field holds.
            topPrice = allBidOrders.first().getPrice();

        } else if (Side.SELL().equals(side) && !allOfferOrders.isEmpty()) {
            topPrice = allOfferOrders.first().getPrice();
        }

        return topPrice;
    }

    @Override
    public boolean isBestPricesChanged() {
        // Read-and-clear: a second call returns false until another add or remove touches the top
        // price.
        boolean changed = bestPricesChanged;
        bestPricesChanged = false;
        return changed;
    }
}
