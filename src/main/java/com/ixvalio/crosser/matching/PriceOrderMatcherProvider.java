/*
 * Hands every security the calling thread's own PriceOrderMatcher and ignores the security
 * definition. Each thread's matcher is built on first use with a new comparator from the factory,
 * so the factory must be set before any thread asks for a matcher.
 */
package com.ixvalio.crosser.matching;

import com.ixvalio.ibus.execution.PriceOrderComparatorFactory;
import com.ixvalio.messages.structures.SecurityDefinition;

public class PriceOrderMatcherProvider implements OrderMatcherProvider {

    PriceOrderComparatorFactory orderComparatorFactory;

    protected ThreadLocal<PriceOrderMatcher> priceOrderMatcher = new ThreadLocal<PriceOrderMatcher>() {
        @Override
        protected PriceOrderMatcher initialValue() {
            return new PriceOrderMatcher(orderComparatorFactory.newComparator());
        }
    };

    @Override
    public OrderMatcher getOrderMatcher(SecurityDefinition secDef) {
        return priceOrderMatcher.get();
    }

    /**
     * @param orderComparatorFactory
     *            the orderComparatorFactory to set
     */
    public void setPriceOrderComparatorFactory(
            PriceOrderComparatorFactory orderComparatorFactory) {
        this.orderComparatorFactory = orderComparatorFactory;
    }

    public void setIncrementalStorage(boolean incrementalStorage) {
        // Static flag shared by all OrderMatcher instances on every thread.
        OrderMatcher.incrementalStorage = incrementalStorage;
    }

}
