package com.ixvalio.crosser.order;

import com.ixvalio.messages.structures.SecurityDefinition;

/**
 * Factory for creating a new {@link MatchingBook} for the given {@link SecurityDefinition} passed as argument.
 *
 */
public interface MatchingBookFactory {

    /**
     * Creates an empty {@link MatchingBook} for the instrument represented by the specified {@link SecurityDefinition} object
     * and initializes it.
     *
     * @param securityDefinition {@link SecurityDefinition} of the financial instrument which this {@link MatchingBook} will handle.
     *
     * @return an empty {@link MatchingBook} for the instrument represented by the specified {@link SecurityDefinition} object.
     * Shall not be <code>null</code>
     */
    public MatchingBook newMatchingBook(SecurityDefinition securityDefinition);

}
