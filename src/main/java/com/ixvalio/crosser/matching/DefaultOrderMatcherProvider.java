/*
 * Chooses the matcher for a security: allocation matching when the security definition names the
 * ALLOCATION algorithm, and stack matching otherwise. Each thread creates its own instance of each
 * matcher on first use and then reuses it, so no two threads share a matcher's per-run state.
 */
package com.ixvalio.crosser.matching;

import com.ixvalio.messages.fields.MatchingAlgo;
import com.ixvalio.messages.structures.SecurityDefinition;

public class DefaultOrderMatcherProvider implements
        OrderMatcherProvider {

    protected static ThreadLocal<AllocationOrderMatcher> allocationOrderMatcher = new ThreadLocal<AllocationOrderMatcher>() {
        protected synchronized AllocationOrderMatcher initialValue() {
            return new AllocationOrderMatcher();
        }
    };

    protected static ThreadLocal<StackOrderMatcher> stackOrderMatcher = new ThreadLocal<StackOrderMatcher>() {
        protected synchronized StackOrderMatcher initialValue() {
            return new StackOrderMatcher();
        }
    };

    @Override
    public OrderMatcher getOrderMatcher(SecurityDefinition secDef) {
        if (MatchingAlgo.ALLOCATION().equals(secDef.getMatchingAlgo())) {
            return allocationOrderMatcher.get();
        }
        return stackOrderMatcher.get();
    }

    public void setIncrementalStorage(boolean incrementalStorage) {
        // Writes a static flag on OrderMatcher, so it affects every matcher on every thread,
        // including matchers from other providers.
        OrderMatcher.incrementalStorage = incrementalStorage;
    }
    
}
