package com.ixvalio.crosser.matching;

import com.ixvalio.messages.structures.SecurityDefinition;

/**
 * Chooses which matcher implementation handles a given security.
 */
public interface OrderMatcherProvider  {

    /**
     * Gets an OrderMatcher for the specified security definition
     */
    OrderMatcher getOrderMatcher(SecurityDefinition secDef);

}
