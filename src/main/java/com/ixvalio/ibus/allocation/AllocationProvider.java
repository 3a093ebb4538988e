package com.ixvalio.ibus.allocation;

import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.structures.Order;
import java.util.List;

/**
 * Gives lot sizes and may adjust the pro rata allocation of a match.
 */
public interface AllocationProvider {

    /**
     * Lot size of the given instrument.
     */
    Quantity getLotSize(SecurityID secID);

    /**
     * @return the allocation to use, one quantity per order of the opposite depth
     */
    long[] adjustAllocation(Order observerOrder, List<Order> oppositeDepth, List<Price> matchPrices, long[] allocation, long lotsize);
}
