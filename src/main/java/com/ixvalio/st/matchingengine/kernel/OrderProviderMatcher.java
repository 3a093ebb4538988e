/*
 * Adapts a MatchableOrderProvider to the AbstractOrderMatcher template. The priority iterator is
 * fetched once, at construction. Each nextOrderToMatch call then fetches a fresh candidate
 * iterator for the order it returns. Quantity lookups and match notifications go straight to the
 * provider, so the candidate methods rely on nextOrderToMatch having run first.
 */
package com.ixvalio.st.matchingengine.kernel;

import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.structures.Order;

import java.util.Iterator;

/**
 * A concrete implementation of {@link AbstractOrderMatcher} which uses all details of a {@link MatchableOrderProvider} to perform the matching
 */
public class OrderProviderMatcher extends AbstractOrderMatcher<Order>
{  
  private final MatchableOrderProvider orderProvider;
  /**
   * Fetched once in the constructor and never reset.
   */
  Iterator<Order> ordersToMatch;
  /**
   * Replaced on every nextOrderToMatch call and null before the first one.
   */
  Iterator<Order> candidateOrders;

  /**
   * Constructor
   * @param anOrderProvider the {@link MatchableOrderProvider}
   */
  public OrderProviderMatcher(MatchableOrderProvider anOrderProvider)
  {
    this.orderProvider = anOrderProvider;
    this.ordersToMatch = orderProvider.ordersToMatchByPriorityIterator();
  }
  
  @Override
  protected boolean hasAnOrderToMatch()
  {
    return ordersToMatch.hasNext();
  }

  @Override
  protected Order nextOrderToMatch()
  {
    Order res = ordersToMatch.next();
    // Fetching candidates before returning ties the inner matching loop to this order.
    candidateOrders = orderProvider.getMatchableCandidateIterator(res);
    return res;
  }

  @Override
  protected boolean hasCurrentOrderToMatchANextCandidate()
  {
    return candidateOrders.hasNext();
  }

  @Override
  protected Order nextCandidate()
  {
    return candidateOrders.next();
  }

  @Override
  protected Quantity getMatchableQuantity(Order anOrder)
    {
      return orderProvider.getMatchableQty(anOrder);
    }

    @Override
    protected void onMatch(Order o1, Order o2, Quantity qty)
    {
      orderProvider.onMatch(o1, o2, qty);
    }
}
