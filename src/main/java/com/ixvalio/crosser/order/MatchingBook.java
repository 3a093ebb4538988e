package com.ixvalio.crosser.order;

import com.ixvalio.crosser.MarketLifeCycleManager;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.SecurityDefinition;

import java.util.NavigableSet;
import java.util.Set;

/**
 * Interface for each individual instrument's orderbook. Handles matching of {@link CrosserOrder}s and maintains the market data values of the instrument.
 *
 */
public interface MatchingBook {

    /**
     * Add an order to the book.
     *
     * @param orderToBeAdded order that is to be added
     */
    public void add(CrosserOrder orderToBeAdded);

    /**
     * Remove an order from the book.
     *
     * @param orderToBeRemoved order that is to be removed
     */
    public void remove(CrosserOrder orderToBeRemoved);

    /**
     * Has bid/ask best price changed.
     *
     * @return <code>true</code> if bid/ask best price has changed since last check, <code>false</code> otherwise
     */
    public boolean isBestPricesChanged();

    /**
     * Retrieves the {@link SecurityDefinition} of the financial instrument that this book represents.
     *
     * @return {@link SecurityDefinition} of the book.
     */
    public SecurityDefinition getSecurityDefinition();

    /**
     * Get the current market state of this book
     *
     * @return current {@link MarketLifeCycleManager.MarketState}
     */
    public MarketLifeCycleManager.MarketState getState();

    /**
     * Gets the best offer orders.
     *
     * @return the best offer orders
     */
    public Set<com.ixvalio.messages.structures.Order> getOfferBestOrders();

    /**
     * Gets the best bid orders.
     *
     * @return the best bid orders
     */
    public Set<com.ixvalio.messages.structures.Order> getBidBestOrders();

    /**
     * Get collection of current offer {@link MarketDataEntry}s
     *
     * @return collection of current offer {@link MarketDataEntry}s
     */
    public NavigableSet<MarketDataEntry> getOfferEntries();


    /**
     * Get collection of current bid {@link MarketDataEntry}s
     *
     * @return collection of current bid {@link MarketDataEntry}s
     */
    public NavigableSet<MarketDataEntry> getBidEntries();

    /**
     * Checks if the specified price is the best offer/bid price on the book as specified with side.
     *
     * @param side whether the specified price othe the best bid or offer price
     * @param price price to check
     *
     * @return <code>true</code> if the specified price is the best offer/bid price on the book
     */
    public boolean isBest(Side side, Price price);

    /**
     * Gets the best offer/bid price on the book
     *
     * @param side bid for best bid price, offer for best offer price
     *
     * @return the best offer/bid price on the book
     */
    public Price getBestPrice(Side side);

}
