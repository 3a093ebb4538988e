/*
 * Creates a new PriceMatchingBook for the given security on each call.
 */
package com.ixvalio.crosser.order;

import com.ixvalio.messages.structures.SecurityDefinition;

public class PriceMatchingBookFactory implements MatchingBookFactory {

    @Override
    public MatchingBook newMatchingBook(SecurityDefinition secDef) {
        return new PriceMatchingBook(secDef);
    }
}
