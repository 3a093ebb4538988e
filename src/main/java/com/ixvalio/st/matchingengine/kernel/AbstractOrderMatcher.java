package com.ixvalio.st.matchingengine.kernel;

import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.structures.Order;

/**
 * Template for the matching loop; subclasses supply the order sources, the quantities and the
 * effect of a match.
 */
public abstract class AbstractOrderMatcher<T extends Order> 
{ 
  /**
   * Perform matching
   */
  public void doMatching()
  {
    T toMatch = null;
    T candidate = null;
    Quantity orderQty = null;
    Quantity candidateQty = null;
    Quantity matchQty = null;

    // while we have something to match
    while(hasAnOrderToMatch())
    {
      // get the next order to match
      toMatch = nextOrderToMatch();
      // The quantity is read again after every candidate, so onMatch must reduce it or the inner
      // loop only ends when candidates run out.
      orderQty = getMatchableQuantity(toMatch);
      
      // we have an order to match and we have something to fill
      while(orderQty.greaterThanZero() && hasCurrentOrderToMatchANextCandidate())
      {        
        // get the next order of opposite side
        candidate = nextCandidate();
        candidateQty = getMatchableQuantity(candidate);        
        // A candidate with zero matchable quantity gives a zero match and is skipped without
        // calling onMatch.
        matchQty = Quantity.min(orderQty, candidateQty);
        
        // If there's something to match, notify the match
        if (matchQty.greaterThanZero())
        {
          // The loop does not check that both quantities drop; onMatch is where the fill has to be
          // applied.
          onMatch(toMatch, candidate, matchQty);
        }
        
        // Update the remaining quantity
        orderQty = getMatchableQuantity(toMatch); 
      }
    }
  }
  
  protected abstract boolean hasAnOrderToMatch();

  protected abstract T nextOrderToMatch();
  
  protected abstract boolean hasCurrentOrderToMatchANextCandidate();
  
  protected abstract T nextCandidate();
  
  protected abstract Quantity getMatchableQuantity(T order);
  
  protected abstract void onMatch(T orderToMatch, T candidate, Quantity matchQty);
}
