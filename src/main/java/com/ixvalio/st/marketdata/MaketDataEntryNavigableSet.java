/*
 * Exposes a concurrent skip-list of orders as a navigable set of market data entries, turning each
 * order into its entry on demand. Both iterators go through an inner iterator that folds runs of
 * consecutive split-and-merge portions sharing an order-ID prefix into one entry by summing their
 * quantities. Size, emptiness and polling go straight to the order set without merging. Every
 * other navigation, view, search and mutation method throws UnsupportedOperationException.
 */
package com.ixvalio.st.marketdata;

import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.stm.datamodel.OrderImpl;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * A {@link NavigableSet} over {@link MarketDataEntry}s which are created based on available 
 * {@link MarketDataEntry}s of managed {@link OrderImpl}s
 * <p/>
 * NOTE: this class is backed by a {@link ConcurrentSkipListSet} of orders
 */
public class MaketDataEntryNavigableSet<T extends OrderImpl> implements NavigableSet<MarketDataEntry> 
{  
  /**
   * Stored as given, so polling here and removal through an iterator change the caller's order
   * set.
   */
  private final ConcurrentSkipListSet<T> orders;
  
  /**
   * The Iterator used to iterate over the {@link NavigableSet} of {@link MarketDataEntry}s
   */
  private class NavigableIterator<O extends OrderImpl> implements Iterator<MarketDataEntry>
  {
    /**
     * The ascending or descending iterator of the backing order set.
     */
    private final Iterator<O> iterator;
    
    /**
     * False once a merge scan has read one order past the run; the next call to next() must then
     * use that order instead of advancing.
     */
    private boolean mustGoForward = true;
    
    /**
     * Order read ahead during a merge scan; after a run ends it holds the first order with a
     * different prefix.
     */
    private O nextOrderToManage = null;
    
    public NavigableIterator(Iterator<O> iterator)
    {
      this.iterator = iterator;
    }

    @Override
    public boolean hasNext()
    {
      // A pending read-ahead order still counts as a next element even after the underlying
      // iterator is exhausted.
      if (!iterator.hasNext() && mustGoForward) 
      {
        return false;
      }
      return true;
    }

    @Override
    public MarketDataEntry next()
    {
      O next;

      if (mustGoForward) 
      {
        next = iterator.next();
      }
      else
      {
        // The pending order may itself be a portion, in which case it starts its own merge run
        // below.
        next = nextOrderToManage; 
        mustGoForward = true;
      }
      
      // A null order yields a null entry rather than an exception.
      if(next != null)
      {
        // Merging starts only when the current order is a portion carrying SplitAndMergeQuantity;
        // after that, later orders join the run purely by matching ID prefix.
        if (next.isPortion() && next.hasExecutionCondition(ExecutionCondition.SplitAndMergeQuantity())) // If this is a portion 
        {
          MarketDataEntry mergedEntry = next.getMarketDataEntry();
          // The prefix is the text before the first '#', so "A#1" and "A#2" both give "A".
          String orderIdAsString = next.getOrderID().getValue().split("#")[0];      
          
          // Only consecutive orders in the set's ordering are merged; for example, A#1, A#2 and
          // A#3 with quantities 100, 50 and 25 yield one entry of 175.
          while (iterator.hasNext())
          {
            nextOrderToManage = iterator.next();             
            // Null orders are skipped without ending the run.
            if (nextOrderToManage != null)
            {
              if (orderIdAsString.equals(nextOrderToManage.getOrderID().getValue().split("#")[0])) 
              {
                // The summed quantity is set on the entry returned by the first portion's
                // getMarketDataEntry.
                mergedEntry.setQuantity(mergedEntry.getQuantity().addQuantity(nextOrderToManage.getMarketDataEntry().getQuantity()));
              }
              else
              {
                mustGoForward = false;    // Next call to next() must NOT move forward but consider 'nextOrderToManage'
                return mergedEntry;
              }
            }  
          }

          // If we arrive here, its the end of the set to manage 
          return mergedEntry;
        }
        else    // Not a portion or not split and merge 
        {
          return next.getMarketDataEntry();
        }
      }
      
      return null;
    }

    @Override
    public void remove()
    {
      // Removes whatever order the underlying iterator returned last, which after a merge scan is
      // the last order read ahead.
      iterator.remove();
    }
  }

  public MaketDataEntryNavigableSet(ConcurrentSkipListSet<T> orders)
  {
    this.orders = orders;
  }

  @Override
  public Iterator<MarketDataEntry> descendingIterator()
  {
    // Descending iteration still merges consecutive portions, now seen from last to first.
    return new NavigableIterator<T>(orders.descendingIterator());
  }

  @Override
  public Iterator<MarketDataEntry> iterator()
  {
    return new NavigableIterator<T>(orders.iterator());
  }

  @Override
  public MarketDataEntry pollFirst()
  {
    // Removes the first order and returns its own entry without portion merging, or null when the
    // set is empty.
    T first = orders.pollFirst();

    if (first != null) 
    {
      return first.getMarketDataEntry();
    }

    return null;
  }

  @Override
  public MarketDataEntry pollLast()
  {
    T last = orders.pollLast();

    if (last != null) 
    {
      return last.getMarketDataEntry();
    }

    return null;
  }
  
  @Override
  public boolean isEmpty()
  {
    return orders.isEmpty();
  }

  @Override
  public int size()
  {
    // Counts orders, so portions that iteration merges still count one each.
    return orders.size();
  }

  @Override
  public NavigableSet<MarketDataEntry> descendingSet()
  {
    // This and each method below throw unconditionally.
    throw new UnsupportedOperationException();
  }

  @Override
  public SortedSet<MarketDataEntry> headSet(MarketDataEntry toElement)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public NavigableSet<MarketDataEntry> headSet(MarketDataEntry toElement, boolean inclusive)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Comparator<? super MarketDataEntry> comparator()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public SortedSet<MarketDataEntry> subSet(MarketDataEntry fromElement, MarketDataEntry toElement)
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public NavigableSet<MarketDataEntry> subSet(MarketDataEntry fromElement, boolean fromInclusive, MarketDataEntry toElement, boolean toInclusive)
  {
    throw new UnsupportedOperationException();
  }
 
  @Override
  public SortedSet<MarketDataEntry> tailSet(MarketDataEntry fromElement)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public NavigableSet<MarketDataEntry> tailSet(MarketDataEntry fromElement, boolean inclusive)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public MarketDataEntry higher(MarketDataEntry e)
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public MarketDataEntry lower(MarketDataEntry e)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public MarketDataEntry first()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public MarketDataEntry last()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean add(MarketDataEntry e)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(Collection<? extends MarketDataEntry> c)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean contains(Object o)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean containsAll(Collection<?> c)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean remove(Object o)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean removeAll(Collection<?> c)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean retainAll(Collection<?> c)
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public MarketDataEntry ceiling(MarketDataEntry e)
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public MarketDataEntry floor(MarketDataEntry e)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object[] toArray()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public <V> V[] toArray(V[] a)
  {
    throw new UnsupportedOperationException();
  }
}
