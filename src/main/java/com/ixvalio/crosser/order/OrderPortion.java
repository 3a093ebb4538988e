/*
 * A slice of a larger CrosserOrder placed in a matching book, built and linked to its parent by
 * OrderPresenter. It keeps its own quantities but, for split-and-merge and
 * iceberg-hidden-separated orders, publishes market data whose hidden quantity is the parent's.
 */
package com.ixvalio.crosser.order;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.st.common.data.utils.MarketDataEntryUtil;
import com.ixvalio.stm.datamodel.TransactionalOrder;
import com.ixvalio.stm.transaction.listener.TransactionalFieldListener;

/**
 * A container class for holding individual order portions.
 *
 */
public class OrderPortion extends CrosserOrder {

    /**
     * Must be set before getMarketDataEntry runs for those two conditions, because that method
     * reads the parent's entry.
     */
    private CrosserOrder parentOrder;

    public OrderPortion(ExecutionGroupLock executionGroupLock
            , TransactionalFieldListener<TransactionalOrder> transactionHandler) {
        super(executionGroupLock, transactionHandler);
    }

    @Override
    public MarketDataEntry getMarketDataEntry(){
        // Only for these two conditions is the hidden quantity taken from the parent; any other
        // portion reports its own entry as is.
        if ( hasExecutionCondition(ExecutionCondition.SplitAndMergeQuantity())
                || hasExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated()) ) {
            MarketDataEntry mde = MarketDataEntryUtil.toMarketDataEntryBean(super.getMarketDataEntry());
            mde.setHiddenQty(((CrosserOrder)parentOrder).getMarketDataEntry().getHiddenQty());
            return mde;
        }
        return super.getMarketDataEntry();
    }

    public void setParentOrder(CrosserOrder parentOrder) {
        this.parentOrder = parentOrder;
    }

    public CrosserOrder getParentOrder() {
        return parentOrder;
    }

    /**
     * Is this order a portion? Yes.
     *
     * @return <code>return true</code>.
     */
    @Override
    public boolean isPortion() {
        return true;
    }
}
