/*
 * Each call builds a new StackMatchingBook for the given security definition, with no caching
 * between calls.
 */
package com.ixvalio.crosser.order;

import com.ixvalio.messages.structures.SecurityDefinition;

/**
 * Creates Stack Matching book.
 */
public class DefaultMatchingBookFactory implements MatchingBookFactory {

	@Override
	public MatchingBook newMatchingBook(SecurityDefinition secDef) {
		return new StackMatchingBook(secDef);
	}
}
