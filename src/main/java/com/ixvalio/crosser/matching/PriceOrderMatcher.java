/*
 * Matches aggressor orders against the opposite side of a price-keyed book, where each price level
 * holds a set of orders. hasAnOrderToMatch and nextOrderToMatch supply aggressor orders, and
 * hasCurrentOrderToMatchANextCandidate supplies facing candidates. Both walk the price levels and
 * then the orders inside a level, and they keep their position in fields between calls. Each
 * matching pass is followed by pre-trade validation and trade execution. The pass is redone with
 * fresh iterators while either of those steps asks for a retry.
 */
package com.ixvalio.crosser.matching;

import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.crosser.order.MatchingBook;
import com.ixvalio.crosser.order.PriceMatchingBook;
import com.ixvalio.ibus.execution.PriceOrderComparator;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.util.concurrent.SafeIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PriceOrderMatcher extends OrderMatcher {

    /**
     * Walks the price levels of the aggressed side; these safe iterators must be closed, which
     * match does on retry and in its finally block.
     */
    protected SafeIterator<Map.Entry<Price, Set<CrosserOrder>>> aggressedIterator;

    protected SafeIterator<Map.Entry<Price, Set<CrosserOrder>>> aggressorIterator;

    /**
     * Position inside the current aggressor price level; null means the next level must be opened.
     */
    private Iterator<CrosserOrder> aggressorOrdersIterator;

    /**
     * Position inside a sorted copy of the current facing price level; null means the next facing
     * level must be copied and sorted.
     */
    private Iterator<CrosserOrder> facingOrdersIterator;

    /**
     * Stateful: it is given the current order to match before each facing level is sorted.
     */
    private final PriceOrderComparator orderComparator;

    public PriceOrderMatcher(PriceOrderComparator orderComparator) {
        this.orderComparator = orderComparator;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void match(MatchingBook mb, Side side) {
        this.matchingBook = mb;
        if (!canExecute(mb)) {
            return;
        }
        latencyMonitor.start();
        boolean mustRetry;
        try {

            marketToLimitOrders.clear();

            // Each pass restarts from the start of both sides with fresh iterators, after reset
            // clears the per-pass state.
            do {
                reset();
                this.aggressorSide = side;

                if (aggressorSide == Side.BUY()) {
                    this.aggressedIterator = ((PriceMatchingBook) this.matchingBook)
                            .getOffers().entrySetSafeIterator();
                    this.aggressorIterator = ((PriceMatchingBook) this.matchingBook)
                            .getBids().entrySetSafeIterator();
                } else {
                    this.aggressedIterator = ((PriceMatchingBook) this.matchingBook)
                            .getBids().entrySetSafeIterator();
                    this.aggressorIterator = ((PriceMatchingBook) this.matchingBook)
                            .getOffers().entrySetSafeIterator();
                }

                doMatching();

                mustRetry = validatePretrades();

                // Short-circuits: trades are not executed in a pass whose pre-trade validation
                // already asked for a retry.
                mustRetry = mustRetry || executeTrades();

                if (mustRetry) {
                    retryCount++;
                    // Closing and nulling the iterators here lets the next pass open new ones, and
                    // keeps the finally block from closing these a second time.
                    aggressedIterator.close();
                    aggressedIterator = null;
                    aggressorIterator.close();
                    aggressorIterator = null;
                }
            } while (mustRetry);
            
            resetRetryWithoutThem();
            
            killOrdersIfNeeded();

            // Market-to-limit orders still listed after matching get their matched price cleared.
            if (!marketToLimitOrders.isEmpty()) {
                // If there are market to limit orders that are not matched,
                // revert it back to a plain market order.
                for (CrosserOrder order : marketToLimitOrders) {
                    order.setMatchedPrice(null);
                }
            }
        } finally {
            if (aggressedIterator != null) {
                aggressedIterator.close();
            }
            if (aggressorIterator != null) {
                aggressorIterator.close();
            }
            latencyMonitor.stop();
        }
    }

    @Override
    protected boolean hasAnOrderToMatch() {
        if (cannotMatchMore) {
            return false;
        }
        if (currentOrderToMatch != null) {
            // Whatever the previous order still had to match is dropped before moving on; orders
            // with zero quantity to match are skipped below.
            currentOrderToMatch.setQtyToMatch(Quantity.ZERO);
            currentOrderToMatch = null;
        }

        while (aggressorIterator.hasNext() || aggressorOrdersIterator != null) {
            // Example: with levels iterated as 101 holding {A} and 100 holding {B, C}, successive
            // calls return A, then B, then C, resuming inside a level instead of starting it over.
            if (aggressorOrdersIterator == null) {
                aggressorOrdersIterator = aggressorIterator.next().getValue()
                        .iterator();
            }
            boolean mustBreak = false;
            while (aggressorOrdersIterator.hasNext()) {
                currentOrderToMatch = aggressorOrdersIterator.next();
                if (!currentOrderToMatch.getQtyToMatch().equalsToZero()
                        && !matchingProvider
                                .mustExcludeFromMatching(currentOrderToMatch)) {
                    mustBreak = true;
                    break;
                }
                currentOrderToMatch = null;
            }
            if (mustBreak) {
                break;
            }
            aggressorOrdersIterator = null;
        }
        if (currentOrderToMatch != null) {
            return true;
        }

        return false;
    }

    @Override
    protected CrosserOrder nextOrderToMatch() {
        return currentOrderToMatch;
    }

    @Override
    protected boolean hasCurrentOrderToMatchANextCandidate() {
        if (cannotMatchMore) {
            return false;
        }

        // The candidate from the previous call is tried again first, so the same facing order can
        // be offered again while it still passes every check.
        if (currentCandidate != null) {
            if (mustNotMatch()) {
                currentCandidate = null;
            } else {
                this.matchPrice = matchingProvider.getMatchPrice(
                        currentOrderToMatch, currentCandidate);
                // A null match price stops matching for the pass: later calls to either walker
                // return false at once because cannotMatchMore is checked first.
                if (matchPrice == null) {
                    cannotMatchMore = true;
                    return false;
                }
                // A pair is accepted only when canMatch returns null and the provider agrees the
                // pair can execute at matchPrice.
                if (canMatch(currentOrderToMatch, currentCandidate) == null
                        && matchingProvider.canExecute(currentOrderToMatch,
                                currentCandidate, matchPrice)) {
                     return true;
                }
            }
         }

        while (aggressedIterator.hasNext() || facingOrdersIterator != null) {
            if (facingOrdersIterator == null) {
                // The level's orders are copied so they can be sorted for this aggressor without
                // reordering the book's own set.
                ArrayList<CrosserOrder> facingOrders = new ArrayList<CrosserOrder>(aggressedIterator
                        .next().getValue());
                
                orderComparator.setOrderToMatch(currentOrderToMatch);
                // Sort facing orders relative to the order to match
                Collections.sort(facingOrders, orderComparator);
                facingOrdersIterator = facingOrders.iterator();
            }
            while (facingOrdersIterator.hasNext()) {
                currentCandidate = facingOrdersIterator.next();
                if (mustNotMatch()) {
                    currentCandidate = null;
                    continue;
                }
                this.matchPrice = matchingProvider.getMatchPrice(
                        currentOrderToMatch, currentCandidate);

                if (matchPrice == null) {
                    cannotMatchMore = true;
                    return false;
                }
                if (canMatch(currentOrderToMatch, currentCandidate) == null
                        && matchingProvider.canExecute(currentOrderToMatch,
                                currentCandidate, matchPrice)) {
                    return true;
                }
            }
            // An exhausted level is dropped, and the next turn of the loop copies the following
            // level.
            facingOrdersIterator = null;
        }

        cannotMatchMore = false;
        return false;
    }

    @Override
    protected void reset() {
        super.reset();
        aggressorOrdersIterator = null;
        facingOrdersIterator = null;
    }
}
