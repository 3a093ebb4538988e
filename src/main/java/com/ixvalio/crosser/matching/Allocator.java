package com.ixvalio.crosser.matching;

import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.ibus.allocation.AllocationProvider;
import com.ixvalio.ibus.ordercontrol.MatchingProvider;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.st.common.data.ScaledDecimal;
import com.ixvalio.st.usermgt.CompatibilityManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In the current implementation, the allocator matches with one aggressive order at the time.
 *
 * <p> A lotsize parameter can give the minimum idivisible quantity to allocate. The minimum quantity to allocate
 * then rely on this parameter if != 1.
 *
 */
public class Allocator {

    // result of the allocation for one order of the opposite depth: the order, its match price and allocated quantity
    public class AllocationTriplet {

        /**
         * Groups the aggressed order with its match price and allocated quantity.
         */
        public AllocationTriplet(CrosserOrder order, Price price, Quantity quantity) {

            allocatedOrder = order;
            matchPrice = price;
            matchQuantity = quantity;

        }

        public Price matchPrice;
        public Quantity matchQuantity;
        public CrosserOrder allocatedOrder;
    }

    private final MatchingProvider matchingProvider;
    private final CompatibilityManager compatibilityManager;

    /**
     * Static and shared by every Allocator, so replacing it changes lot size and adjustment for
     * all matchers.
     */
    public static AllocationProvider allocationProvider = new DefaultAllocationProvider();

    protected static Logger log = LoggerFactory.getLogger(Allocator.class);

    private CrosserOrder orderToAllocate;
    /**
     * Refreshed from the provider on each allocate call, so a value given to setLotSize lasts only
     * until then.
     */
    private long lotSize = 1L;
    private final List<CrosserOrder> oppositeDepth = new ArrayList<CrosserOrder>(); // main structure of the class
    private final List<Long> orderQuantities = new ArrayList<Long>(); // kept aligned with oppositeDepth
    private final List<Long> orderLeavesQty = new ArrayList<Long>(); // kept aligned with oppositeDepth
    private long totalQuantity = 0;
    private long totalLeavesQuantity = 0;
    private final List<Price> matchPrices = new ArrayList<Price>(); // kept aligned with oppositeDepth

    /**
     * @param mp MatchingProvider used to price and check the executions
     */
    public Allocator(MatchingProvider mp, CompatibilityManager compatibilityManager) {
    	this.matchingProvider = mp;
        this.compatibilityManager = compatibilityManager;
    }

    public void addOrder(CrosserOrder order) {

        // The candidate filter runs against orderToAllocate, so it must be set before orders are
        // added.
        if (!mustNotMatch(order)) {

            Price matchPrice = matchingProvider.getMatchPrice(orderToAllocate, order);
            // add it to side opposite of orderToAllocate 's side
            if (matchPrice != null) {
                boolean canExecute = matchingProvider.canExecute(orderToAllocate, order, matchPrice);
                if (canExecute) {
                	// Quantities are cut to whole longs, so fractional quantities are truncated in
                	// the totals.
                	totalQuantity += order.getQuantity().getValueAsScaledDecimal().longValue();
                	totalLeavesQuantity += order.getQtyToMatch().getValueAsScaledDecimal().longValue();
                	// The four lists are added to together so one index refers to the same order
                	// in each.
                	oppositeDepth.add(order);
                    orderQuantities.add(order.getQuantity().getValueAsScaledDecimal().longValue());
                    orderLeavesQty.add(order.getQtyToMatch().getValueAsScaledDecimal().longValue());
                    matchPrices.add(matchPrice);
                }
            }
        }
    }

    /**
     * @return the number of orders in the allocation depth
     */
    public int getAllocationDepthSize() {

        return oppositeDepth.size();
    }

    /**
     * @param order
     */
    public void removeOrder(CrosserOrder order) {
        // remove order from side opposite of orderToAllocate 's side
        totalQuantity -= order.getQuantity().getValueAsScaledDecimal().longValue();
        // Uses the order's current leaves, which may differ from the value stored when the order
        // was added.
        totalLeavesQuantity -= order.getQtyToMatch().getValueAsScaledDecimal().longValue();
        // An order not in the depth gives index -1 and the remove throws, after the totals have
        // already changed.
        int index = oppositeDepth.indexOf(order);
        oppositeDepth.remove(index);
        orderQuantities.remove(index);
        orderLeavesQty.remove(index);
        matchPrices.remove(index);
    }

    /**
     * Checks whether the order must be kept out of the allocation: excluded from matching, discarded as a
     * candidate for the order to allocate, or not compatible with it for the security.
     *
     * @param order the opposite order
     * @return true means orders must not match. false means they may match.
     */
    private boolean mustNotMatch(CrosserOrder order) {

        // Rejects the order if it is excluded, discarded as a candidate, or not compatible for the
        // aggressor's security.
        if (!matchingProvider.mustExcludeFromMatching(order)
                && !matchingProvider.discardAsCandidateForMatching(orderToAllocate, order)
                && compatibilityManager.areCompatibleForSecurityDefinition(orderToAllocate.getOwner().getUserID(),
                                                                           orderToAllocate.getClient(),
                                                                           order.getOwner().getUserID(),
                                                                           order.getClient(),
                                                                           orderToAllocate.getSecurityDefinition())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return an array of quantities that are the result of the allocation.
     */
    public List<AllocationTriplet> allocate() {
        // Whole units only; the decimal part of the leaves quantity is dropped.
        long quantityToAllocate = orderToAllocate.getQtyToMatch().getValueAsScaledDecimal().longValue();

        // lot size of the security
        lotSize = allocationProvider.getLotSize(orderToAllocate.getSecurityDefinition().getSecurityID()).getValueAsScaledDecimal().longValue();

        // Check if the quantity to allocate is within the leaves qty of the opposite side
        if (quantityToAllocate <= totalLeavesQuantity) {

            long[] allocation = allocate(quantityToAllocate,
                    orderQuantities, totalQuantity,
                    orderLeavesQty, totalLeavesQuantity);

            // The provider may change the pro rata result; the default returns it unchanged.
            allocation = adjustAllocation(allocation);

            return formatResult(allocation);
        } else {
            // Fill completely the opposite orders
            return formatResult(orderLeavesQty);
        }
    }

    /**
     * @param allocation
     * here pass the adjustment to the allocator provider
     */
    protected long[] adjustAllocation(long[] allocation) {
        // the order list to be supplied to the allocationProvider
        // is composed of the orders that passed the execution checks.

        List<Order> listOrder = new ArrayList<Order>(oppositeDepth);
        // a list of execution prices of same size as the list of orders passed.
        return allocationProvider.adjustAllocation(orderToAllocate, listOrder,
                                                   matchPrices, allocation, lotSize);
    }

    /**
     * Shares the quantity to allocate pro rata of the order quantities, in lots, capped by the leaves quantities.
     */
    private long[] allocate(long quantityToAllocate,
                                       List<Long> targetDepthOrderQty,
                                       long targetDepthOrderQtyTotal,
                                       List<Long> targetDepthLeavesQty,
                                       long targetLeavesQtyTotal)
            throws AssertionError {

        // the returned fair allocation
        long[] allocations = new long[targetDepthOrderQty.size()];
        // Shares are made in whole lots, and any part of the quantity below a lot is left in
        // remainingQuantity.
        long remainingQuantity = quantityToAllocate;
        // first round, loop on the list and share quantity upward
        int i = 0;

        //We have to work in lot, so all the value of quantities divide by the lot size
        long quantityToAllocateInLotsize = quantityToAllocate / lotSize;
        for (Long t : targetDepthOrderQty) {

            // For example order qty 2000, total 3000, 1000 to allocate, lot 1: 2000000/3000 is 666
            // remainder 2000, which is over half, so 667.
            long dividende = t * quantityToAllocateInLotsize;
            long allocation = (dividende / targetDepthOrderQtyTotal) * lotSize;

            long remainder = dividende % targetDepthOrderQtyTotal;

            // Rounds to the nearest lot only when the remainder is above half the total; an exact
            // half rounds down.
            if ((remainder > 0) && (2 * remainder > targetDepthOrderQtyTotal)) {

                allocation += lotSize;
            }

            // cap the allocation at the order's leaves quantity
            if (allocation > targetDepthLeavesQty.get(i)) {

                // Together with the next line, this subtracts only the capped leaves, so the
                // excess goes back into remainingQuantity.
                remainingQuantity += allocation - targetDepthLeavesQty.get(i);
                remainingQuantity -= allocation;
                allocation = targetDepthLeavesQty.get(i);
            } else {
                remainingQuantity -= allocation;
            }
            allocations[i++] = allocation;
        }
        // end first round

        // second round must add or remove lots depending on the remaining qty to allocate

        // if not 0 we reinsert the remaining quantity into each order
        int nbOrderFilled = 0;
        i = 0;
        if (remainingQuantity > 0) {
            // Adds one lot at a time round robin; the loop stops once every order with leaves has
            // no room for another lot in a pass.
            while ((remainingQuantity >= lotSize) &&
                   (nbOrderFilled < targetDepthLeavesQty.size())) {

                // The full-order count restarts with each pass, so it stops only when a whole pass
                // adds nothing.
                if (i == allocations.length) {
                    // restart at first until all the remaining is assigned
                    nbOrderFilled = 0;
                    i = 0;
                }

                // check if we can assign an extra LOT to the current order
                if (targetDepthLeavesQty.get(i).longValue() > 0) {
                    if ((allocations[i] + lotSize) <= targetDepthLeavesQty.get(i)) {
                        remainingQuantity -= lotSize;
                        allocations[i] += lotSize;
                    } else {

                        nbOrderFilled++;
                    }
                } else {
                    nbOrderFilled++;
                }
                // we then check the max qty of the next order in the list
                i++;
            }
        } else if (remainingQuantity < 0) {

            // Over-allocation from rounding up is removed from the end of the list first, a lot at
            // a time.
            int nbOrderWithoutQuantity = 0;
            i = allocations.length - 1;
            while ((remainingQuantity < 0) &&
                   (nbOrderWithoutQuantity < targetDepthLeavesQty.size())) {
                if (i < 0) {
                    nbOrderWithoutQuantity = 0;
                    i = allocations.length - 1;
                }
                if (targetDepthLeavesQty.get(i).longValue() > 0) {
                    // only remove a lot from orders holding at least one lot
                    if (allocations[i] >= lotSize) {
                        remainingQuantity += lotSize;
                        allocations[i] -= lotSize;
                    } else {
                        nbOrderWithoutQuantity++;
                    }
                }
                i--;
            }
        }
        if (log.isDebugEnabled()) {

            log.debug("#Allocation from side " + orderToAllocate.getSide()
                      + " [lotsz=" + lotSize + "] " + quantityToAllocate + " to " + targetDepthLeavesQty +
                      " >>> allocated=" + printAlloc(allocations));
        }
        return allocations;
    }

    private String printAlloc(long[] alloc) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        long[] values = alloc;
        int length = alloc.length;
        for (int i = 0; i < length; i++) {
            long l = values[i];
            sb.append(l);
            sb.append(";");
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * reset allocationDepth associated with previous order.
     */
    public void reset() {

    	// Clears every aligned list and total; orderToAllocate and lotSize are kept.
    	orderQuantities.clear();
    	orderLeavesQty.clear();
        totalQuantity = 0;
        totalLeavesQuantity = 0;
        oppositeDepth.clear();
        matchPrices.clear();
    }

    /**
     * @param allocation the result of the allocation task.
     * @return one triplet per order of the opposite depth
     */
    private List<AllocationTriplet> formatResult(long[] allocation) {
        List<AllocationTriplet> formattedResult = new ArrayList<AllocationTriplet>();
        for (int index = 0; index < allocation.length; index++) {
            // The quantities are whole numbers, so scale 0.
            Quantity allocatedQty = Quantity.createQuantity(ScaledDecimal.createScaledDecimal(allocation[index], (byte) 0));
            AllocationTriplet triplet = new AllocationTriplet(oppositeDepth.get(index), matchPrices.get(index), allocatedQty);
            formattedResult.add(triplet);
        }
        return formattedResult;
    }

    /**
     *
     * @param allocation the quantities to allocate
     * @return one triplet per order of the opposite depth
     */
    private List<AllocationTriplet> formatResult(List<Long> allocation) {
        List<AllocationTriplet> formattedResult = new ArrayList<AllocationTriplet>();
        for (int index = 0; index < allocation.size(); index++) {
            // Fill-all case: each triplet gets the order's full leaves quantity.
            Quantity allocatedQty = Quantity.createQuantity(ScaledDecimal.createScaledDecimal(allocation.get(index).longValue(), (byte) 0));
            AllocationTriplet triplet = new AllocationTriplet(oppositeDepth.get(index), matchPrices.get(index), allocatedQty);
            formattedResult.add(triplet);
        }
        return formattedResult;
    }

    /**
     * @param orderToAllocate sets the allocator's orderToAllocate field.
     */
    public void setOrderToAllocate(CrosserOrder orderToAllocate) {

        this.orderToAllocate = orderToAllocate;
    }

    /**
     * @return the order whose quantity is allocated
     */
    public CrosserOrder getOrderToAllocate() {

        return orderToAllocate;
    }

    public void setLotSize(Quantity lotSize) {
    	this.lotSize = lotSize.getValueAsScaledDecimal().longValue();
    }
}
