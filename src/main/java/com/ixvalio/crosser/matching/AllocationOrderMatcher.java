package com.ixvalio.crosser.matching;

import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.crosser.order.MatchingBook;
import com.ixvalio.crosser.order.StackMatchingBook;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Side;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
<b>Here is the Allocation Logic:</b>
<br />
The aggressor side is the side with the least total quantity to match.
For each order of the aggressor side, the allocation algorithm proceeds as follows.
<ol>
    <li>We start with the first price level of the aggressed side.</li>
    <li>We iterate on all the orders of the aggressed side with this price and we build up a depth list.</li>
    <li>Orders without price are skipped.</li>
    <li>For each of these orders we check the following rules to see if the
        order and the aggressor order can be allocated:</li>
    <li>the order is not excluded from matching and not discarded as a candidate for the aggressor order,</li>
    <li>compatibility of user/client(account) to be crossed together for this security,</li>
    <li>a match price exists and the orders can execute at it.</li>
    <li>Orders failing these rules are not added to the list.</li>
    <li>From the list of all the orders which can be matched, we allocate and cross each order.</li>
    <li>If there is more than one order, the total quantity is distributed according to the quantity pro rata of each order.</li>
</ol>
<h3>Example</h3>
<p>
    For example if the aggressor order qo has a qty of 1000 and the list contains
    qty1=2000 and qty2=1000.
</p>

<p>
    To clear the trade, we have to share the aggressor
    quantity (1000) to be matched according to the proportion of each order:
</p>

<p>
    order1 gets 2*1000/3= 666.6666....
</p>

<p>
    order2 gets 1*1000/3= 333.3333....
</p>

<p>
    each share is rounded to the nearest lot, so
</p>

<p>
    order1 qty will be 667
</p>

<p>
    order2 qty will be 333
</p>

<p>
    any difference left between the aggressor quantity and the sum of the shares is
    then added or removed lot by lot over the orders.
</p>

<p>
    the tradable unit (could be round lot or any equivalent) is represented by the
    lot size in the allocation algorithm.
</p>

<p>
    So each individual order leaves quantity is never exceeded by the allocation.
</p>

 */
public class AllocationOrderMatcher extends StackOrderMatcher {

    protected static Logger log = LoggerFactory.getLogger(AllocationOrderMatcher.class);

    /**
     * Built when the instance is created, from the class-level matchingProvider and
     * compatibilityManager as they are then.
     */
    private final Allocator allocator = new Allocator(AllocationOrderMatcher.matchingProvider, AllocationOrderMatcher.compatibilityManager);

    /**
     * Matches each order of the aggressor side against the aggressed depth, price level by price level,
     * allocating its quantity among the orders of each level.
     *
     * @see Allocator
     */
    @Override
    public void doMatching() {

        while (hasAnOrderToMatch()) {

            //First, set the CrosserOrder to match
            CrosserOrder currentOrder = nextOrderToMatch();
            // The allocator keeps the aggressor order and checks it against each candidate as it
            // is added.
            allocator.setOrderToAllocate(currentOrder);
            // Each pass takes one price level of the aggressed side; it ends when the iterator is
            // used up and no candidate is held back.
            while (hasCurrentOrderToMatchANextCandidate()) {
                //Build the allocation depth with the next price level of the aggressed side
                buildAllocationDepth();
                //Search for the next execution for the A-side current order
                if (allocator.getAllocationDepthSize() > 0) {
                    List<Allocator.AllocationTriplet> allocationResults = allocator.allocate();
                    for (Allocator.AllocationTriplet result : allocationResults) {
                        // The match price is stored in the shared field per result, since onMatch
                        // reads it, not a parameter.
                        matchPrice = result.matchPrice;
                        // Zero allocations are skipped, so an order given nothing after rounding
                        // gets no execution.
                        if (checkMatchQuantity(currentOrder, result.allocatedOrder, result.matchQuantity)) {
                            onMatch(currentOrder, result.allocatedOrder, result.matchQuantity);
                        }
                    }
                }
            }
            // The aggressed side is scanned again from the top for the next aggressor order, since
            // the previous one may have consumed part of it.
            resetAggressedIterator();
            currentOrderToMatch = null;
        }
    }
    /**
     * For Allocation matcher, just check if the quantity to match is > 0.
     * @param o1 the first order to match
     * @param o2 the second order to match
     * @param matchQuantity
     * @return a boolean indicating if the match quantity is valid to continue
     */
    protected boolean checkMatchQuantity(CrosserOrder o1, CrosserOrder o2, Quantity matchQuantity) {
        // Only rejects zero or negative amounts; leaves-quantity limits are already set by the
        // Allocator.
        return matchQuantity.greaterThanZero();
    }

    @Override
    protected void reset() {
        super.reset();
        //Set the aggressor side as the side with less quantity
        aggressorSide = getSideWithLeastQty(matchingBook);
    }

    /**
     * @param mb
     * @return The side with the less total quantity
     */
    private Side getSideWithLeastQty(MatchingBook mb) {
        Quantity buyQty = Quantity.ZERO;
        Quantity sellQty = Quantity.ZERO;
        // Assumes the matching book is a StackMatchingBook; any other kind throws
        // ClassCastException.
        Iterator<CrosserOrder> buyIt = ((StackMatchingBook) mb).getBids().iterator();
        Iterator<CrosserOrder> sellIt = ((StackMatchingBook) mb).getOffers().iterator();
        while (buyIt.hasNext()) {
            buyQty = buyQty.addQuantity(buyIt.next().getQtyToMatch());
        }
        while (sellIt.hasNext()) {
            sellQty = sellQty.addQuantity(sellIt.next().getQtyToMatch());
        }

        // A tie goes to BUY, for example 500 against 500 makes the buy side the aggressor.
        if (buyQty.greaterThan(sellQty)) {
            return Side.SELL();
        } else {
            return Side.BUY();
        }
    }

    /**
     * Fills the allocator with the orders of the next price level of the aggressed side.
     */
    private void buildAllocationDepth() {
        // The depth holds only one price level at a time, so the previous level is cleared first.
        allocator.reset();
        //If we already finished to explore the current price level, jump to the next one
        if (currentCandidate == null) {
            // A candidate held over from the last call is the first order of the new level and has
            // already been taken from the iterator.
            currentCandidate = aggressedIterator.next();
        }

        Price currentPrice = currentCandidate.getPrice();
        if (currentPrice != null) {
            allocator.addOrder(currentCandidate);
            currentCandidate = null;

            //Fill the allocation depth with orders at the same price
            while (aggressedIterator.hasNext()) {
                currentCandidate = aggressedIterator.next();
                // The first order at a different price is kept in currentCandidate to start the
                // next level, not lost.
                if (currentPrice.equals(currentCandidate.getPrice())) {
                    allocator.addOrder(currentCandidate);
                    currentCandidate = null;
                } else {
                    break;
                }
            }
        } else {
            //Orders without price are skipped
            currentCandidate = null;
        }
    }

    /**
     * @return True if the currentOrderToMatch has a next candidate in the order book
     */
    @Override
    protected boolean hasCurrentOrderToMatchANextCandidate() {
        // The held-back candidate counts as remaining even when the iterator is used up.
        if (!aggressedIterator.hasNext() && currentCandidate == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Restarts the iteration on the aggressed side.
     */
    private void resetAggressedIterator() {
        if (aggressorSide == Side.BUY()) {
            aggressedIterator = ((StackMatchingBook) matchingBook).getOffers().iterator();
        } else {
            aggressedIterator = ((StackMatchingBook) matchingBook).getBids().iterator();
        }
        currentCandidate = null;
    }

}
