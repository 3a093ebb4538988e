/*
 * Matches aggressor orders against the opposite side of a book held as two plain sequences of
 * orders, bids and offers, with no price levels. Aggressor orders are taken in book order, and
 * candidates are the facing orders in book order, without sorting. Matching, pre-trade validation
 * and trade execution repeat while a retry is requested and the retry count stays below the
 * maximum.
 */
package com.ixvalio.crosser.matching;

import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.crosser.order.MatchingBook;
import com.ixvalio.crosser.order.StackMatchingBook;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Side;

import java.util.Iterator;

public class StackOrderMatcher extends OrderMatcher {

    /**
     * Set only when a pass starts, so its position carries over from one aggressor order to the
     * next within the pass.
     */
    protected Iterator<CrosserOrder> aggressedIterator;

    protected Iterator<CrosserOrder> aggressorIterator;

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

            // Set once; every pass reuses it to choose which side aggresses.
            this.aggressorSide = side;

            do {
                
                reset();

                if (aggressorSide == Side.BUY()) {
                    this.aggressedIterator = ((StackMatchingBook) this.matchingBook)
                            .getOffers().iterator();
                    this.aggressorIterator = ((StackMatchingBook) this.matchingBook)
                            .getBids().iterator();

                } else {
                    this.aggressedIterator = ((StackMatchingBook) this.matchingBook)
                            .getBids().iterator();
                    this.aggressorIterator = ((StackMatchingBook) this.matchingBook)
                            .getOffers().iterator();
                }

                doMatching();

                mustRetry = validatePretrades();

                mustRetry = mustRetry || executeTrades();

                if (mustRetry) {
                    retryCount++;
                }
            } while (mustRetry && getRetryCount() < getMaxRetryCount());
            
            resetRetryWithoutThem();

            killOrdersIfNeeded();

            // Market-to-limit orders still listed here lose their matched price.
            if (!marketToLimitOrders.isEmpty()) {
                // If there are market to limit orders that are not matched,
                // revert it back to a plain market order.
                for (CrosserOrder order : marketToLimitOrders) {
                    order.setMatchedPrice(null);
                }
            }
        } finally {
            latencyMonitor.stop();
        }
    }

    @Override
    protected boolean hasAnOrderToMatch() {
        if (cannotMatchMore) {
            return false;
        }
        if (currentOrderToMatch != null) {
            // Any quantity the previous order still had to match is dropped before the next order
            // is taken.
            currentOrderToMatch.setQtyToMatch(Quantity.ZERO);
            currentOrderToMatch = null;
        }

        while (aggressorIterator.hasNext()) {
            currentOrderToMatch = aggressorIterator.next();
            // Orders with nothing left to match, or excluded by the provider, are skipped.
            if (!currentOrderToMatch.getQtyToMatch().equalsToZero()
                    && !matchingProvider
                            .mustExcludeFromMatching(currentOrderToMatch)) {
                break;
            }
            currentOrderToMatch = null;
        }
        if (currentOrderToMatch != null) {
            return true;
        }

        return false;

    }

    @Override
    protected boolean hasCurrentOrderToMatchANextCandidate() {
        if (cannotMatchMore) {
            return false;
        }

        // The previous candidate is tried again first, so the same facing order can be offered
        // again while it still passes every check.
        if (currentCandidate != null) {
            if (mustNotMatch()) {
                currentCandidate = null;
            } else {
                this.matchPrice = matchingProvider.getMatchPrice(
                        currentOrderToMatch, currentCandidate);
                // A null match price blocks further matching in this pass: both walkers return
                // false at once on later calls.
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
         }

        while (aggressedIterator.hasNext()) {
               currentCandidate = aggressedIterator
                        .next();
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
                // A candidate is accepted only when canMatch returns null and the provider agrees
                // it can execute at matchPrice.
                if (canMatch(currentOrderToMatch, currentCandidate) == null
                        && matchingProvider.canExecute(currentOrderToMatch,
                                currentCandidate, matchPrice)) {
                    return true;
                }
            
            }

        return false;
    }
}
