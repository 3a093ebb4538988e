package com.ixvalio.crosser.matching;

import com.ixvalio.ibus.allocation.AllocationProvider;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.st.common.data.ScaledDecimal;

import java.util.List;

public class DefaultAllocationProvider implements AllocationProvider {

    /**
     * these strategic methods are not to be used in the algo for the time being.
     * @see AllocationProvider
     */
	public Quantity [] allocate(Order observerOrder, Order [] oppositeDepth, Price [] matchPrices){
        // Returns null; the Allocator does not call this.
        return null;
	}

    /**
     * these strategic methods are not to be used in the algo for the time being.
     * @see AllocationProvider
     */
    public Quantity allocateSimple(Order observerOrder, Order oppositeOrder, Price matchPrice) {
        // Returns null; the Allocator does not call this.
        return null;
    }

    @Override
    public long[] adjustAllocation(Order observerOrder, List<Order> oppositeDepth, List<Price> matchPrices, long[] allocation, long lotsize) {
        // do nothing by default. allocation supplied is strictly identical to returned alloc.
        return allocation;
    }

    @Override
    public Quantity getLotSize(SecurityID secID) {
        // A lot of one unit means the pro rata shares are rounded to whole units.
        return Quantity.createQuantity(ScaledDecimal.ONE);
    }
}
