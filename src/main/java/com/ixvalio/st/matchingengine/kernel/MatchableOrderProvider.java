package com.ixvalio.st.matchingengine.kernel;

import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.structures.Order;

import java.util.Iterator;

/**
 * The {@link MatchableOrderProvider} is responsible for providing the orders to 
 * match in the correct order to an {@link AbstractOrderMatcher}
 */
public interface MatchableOrderProvider
{
  /**
   * Returns an {@link Iterator} over the possible orders in the order book 
   * @return an {@link Iterator} over the possible orders in the order book to match in 
   * global execution priority order
   */
  public abstract Iterator<Order> ordersToMatchByPriorityIterator();
  
  /**
   * Provides an iterator over candidates for matching AGAINST the provided {@link Order}
   * @return An {@link Iterator} to use in order to get a list of candidates to match OPPOSITE to the provided {@link Order}
   * , or <tt>Collections.emptyList().iterator()</tt> if there are no candidates
   */
  public abstract Iterator<Order> getMatchableCandidateIterator(Order anOrderToMatch);
  
  /*
   * Returns the remaining matchable {@link Quantity} of the provided {@link Order}
   */
  public abstract Quantity getMatchableQty(Order anOrder);
  
  /**
   * Called when two orders that can match are matched together, with either a partial or complete fill of both orders
   * @param anOrderToMatch the {@link Order} being matched
   * @param aMatchableCandidate the {@link Order} against which the former {@link Order} is matched for a given qty
   * @param aMatchedQuantity the {@link Quantity} matched between the two orders to be removed from both orders or removed from order book
   */
  public abstract void onMatch(Order anOrderToMatch, Order aMatchableCandidate, Quantity aMatchedQuantity);
}
