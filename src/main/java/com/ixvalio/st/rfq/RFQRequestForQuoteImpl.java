/*
 * Extends the request-for-quote data model with indexes over its quotes: a bid set ordered best
 * bid first, an offer set ordered best offer first, a per-owner map keyed by quote ID and a map
 * keyed by system quote ID. addQuoteImpl and removeQuoteImpl keep these in step with the
 * superclass quote list, setQuotes rebuilds them and cancelQuotes empties them together. Optional
 * dates, expirables and orders are transactional fields created on first set, while the authorized
 * quoter, discarded quoters and trade ID go to the failover data. getAsNewMarketDataSnapshot turns
 * both sets into a market data snapshot.
 */
package com.ixvalio.st.rfq;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.duplicator.QuoteDuplicator;
import com.ixvalio.messages.fields.MDEntryID;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.QuoteID;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.Quote;
import com.ixvalio.messages.structures.RequestForQuoteBean;
import com.ixvalio.st.common.data.utils.MarketDataEntryUtil;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.st.rfq.stm.datamodel.QuoteImpl;
import com.ixvalio.stm.datamodel.OrderImpl;
import com.ixvalio.stm.datamodel.RequestForQuoteImpl;
import com.ixvalio.stm.datamodel.TransactionalRequestForQuote;
import com.ixvalio.stm.transaction.ConcurrentTransactionalHashMap;
import com.ixvalio.stm.transaction.TransactionalConcurrentSkipListSet;
import com.ixvalio.stm.transaction.TransactionalField;
import com.ixvalio.stm.transaction.listener.TransactionalFieldListener;
import com.ixvalio.util.DateUtil;
import com.ixvalio.util.Expirable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RFQRequestForQuoteImpl extends RequestForQuoteImpl {

	/**
	 * Orders quotes by one side's price. When bid is true, bid prices sort highest first because
	 * the comparison is negated when isPrice is set. Otherwise offer prices sort lowest first.
	 * Clearing isPrice reverses either order.
	 */
	private final static class DefaultInnerQuoteComparator implements Comparator<Quote> {
		private final boolean bid;
		private final boolean isPrice;

		DefaultInnerQuoteComparator(Side side, boolean isPrice) {
			this.bid = side == Side.BUY();
			this.isPrice = isPrice;
		}

		/**
		 * Null-safe comparison that puts a null price after any non-null one and treats two nulls
		 * as equal. On the bid side with isPrice set the result is negated, so there a null price
		 * sorts first.
		 */
		private int comparePrices(Price p1, Price p2) {
			if (p1 == null) {
				if (p2 == null) {
					return 0;
				}
				// nulls are last
				return 1;
			}
			if (p2 == null) {
				// nulls are last
				return -1;
			}
			return p1.compareTo(p2);
		}

		public int compare(Quote q1, Quote q2) {
			if (bid) {
				int compare = comparePrices(q1.getBidPrice(), q2.getBidPrice());
				return isPrice ? -compare : compare;
			} else {
				int compare = comparePrices(q1.getOfferPrice(), q2.getOfferPrice());
				return isPrice ? compare : -compare;
			}
		}
	}

	/**
	 * Gives the full order for the quote sets: price order from the inner comparator, then, at
	 * equal price, the lower sequence number first, so the oldest quote at a price leads. Example:
	 * bids 10 (seq 7), 10 (seq 3) and 9 (seq 1) sort as seq 3, seq 7, seq 1.
	 */
	protected final static class QuoteComparator implements Comparator<QuoteImpl> {

		private final Comparator<Quote> innerComparator;

		QuoteComparator(Side side, boolean isPrice) {
			innerComparator = new DefaultInnerQuoteComparator(side, isPrice);
		}

		public int compare(QuoteImpl q1, QuoteImpl q2) {
			int compare = innerComparator.compare(q1, q2);
			if (compare != 0) {
				return compare;
			}
			// it is the same price, so we compare on sequence number, from the
			// oldest to the newest
			Long seqNum1 = q1.getSeqNum();
			// The sequence numbers are compared as Long objects, so every quote placed in a set
			// needs a non-null sequence number.
			Long seqNum2 = q2.getSeqNum();
			return seqNum1.compareTo(seqNum2);
		}
	}

	protected final static Logger	log					= LoggerFactory.getLogger("RFQRequestForQuoteImpl");

	/**
	 * Both comparators pass isPrice true, so the sell set orders offer prices ascending and the
	 * buy set orders bid prices descending.
	 */
	private final static QuoteComparator	sellQuoteComparator	= new QuoteComparator(Side.SELL(), true);
	private final static QuoteComparator	buyQuoteComparator	= new QuoteComparator(Side.BUY(), true);

    /**
     * Each of these fields stays null until its setter first runs and creates a TransactionalField
     * bound to this object. Until then the getter returns null.
     */
    private TransactionalField< Date > expirationDate;
    private TransactionalField< Date > proposedPriceExpirationDate;
    private TransactionalField< Expirable > proposedPriceExpirable;
    private TransactionalField< Expirable > requestForQuoteExpirable;
    private TransactionalField< OrderImpl > requesterOrder;
	private TransactionalField< OrderImpl > quoterOrder;

    /**
     * A set holds only quotes whose price on that side was positive when added. A quote with both
     * prices positive is in both sets.
     */
    final TransactionalConcurrentSkipListSet<QuoteImpl> sellQuotes = new TransactionalConcurrentSkipListSet<QuoteImpl>(sellQuoteComparator);
	final TransactionalConcurrentSkipListSet<QuoteImpl> buyQuotes = new TransactionalConcurrentSkipListSet<QuoteImpl>(buyQuoteComparator);

	/**
	 * Both maps hold every quote added through addQuoteImpl, whatever its prices: the first by
	 * owner and quote ID, the second by system quote ID.
	 */
	final ConcurrentTransactionalHashMap<UserID, ConcurrentTransactionalHashMap<QuoteID, QuoteImpl>> quotesByOwnerAndQuoteID = new ConcurrentTransactionalHashMap<UserID, ConcurrentTransactionalHashMap<QuoteID, QuoteImpl>>();
	final ConcurrentTransactionalHashMap<MDEntryID, QuoteImpl> quotesByMDEntryID = new ConcurrentTransactionalHashMap<MDEntryID, QuoteImpl>();

	public RFQRequestForQuoteImpl(ExecutionGroupLock executionGroupLock, TransactionalFieldListener<TransactionalRequestForQuote> transactionHandler) {
		super(executionGroupLock, transactionHandler);
	}

	public void setExpirationDate(Date value) {
		if ( expirationDate == null ) {
            this.expirationDate = new TransactionalField< Date >( this );
		}
		this.expirationDate.set( value );
	}

	public Date getExpirationDate() {
		if ( expirationDate != null ) {
			return this.expirationDate.get();
		}
		else {
			return null;
		}
	}

    public void setProposedPriceExpirationDate( Date value ) {
        if ( proposedPriceExpirationDate == null ) {
            this.proposedPriceExpirationDate = new TransactionalField<Date>( this );
        }
        this.proposedPriceExpirationDate.set( value );
    }

    public Date getProposedPriceExpirationDate() {
        if ( proposedPriceExpirationDate != null ) {
            return this.proposedPriceExpirationDate.get();
        }
        else {
            return null;
        }
    }

    public void setProposedPriceExpirable( Expirable value ) {
        if ( proposedPriceExpirable == null ) {
            this.proposedPriceExpirable = new TransactionalField<Expirable>( this );
        }
        this.proposedPriceExpirable.set( value );
    }

    public Expirable getProposedPriceExpirable() {
        if ( proposedPriceExpirable != null ) {
            return this.proposedPriceExpirable.get();
        }
        else {
            return null;
        }
    }

    public void setRequestForQuoteExpirable( Expirable value ) {
        if ( requestForQuoteExpirable == null ) {
            this.requestForQuoteExpirable = new TransactionalField<Expirable>( this );
        }
        this.requestForQuoteExpirable.set( value );
    }

    public Expirable getRequestForQuoteExpirable() {
        if ( requestForQuoteExpirable != null ) {
            return this.requestForQuoteExpirable.get();
        }
        else {
            return null;
        }
    }

	/**
	 * A quote that is not a QuoteImpl is copied into a new QuoteImpl, and only the copy is
	 * indexed. A later removeQuote with the original object therefore takes the superclass path
	 * and leaves the sets and maps unchanged.
	 */
	@Override
	public void addQuote(Quote q) {
		if (q instanceof QuoteImpl) {
			addQuoteImpl((QuoteImpl) q);
		} else {
			QuoteImpl qimpl = new QuoteImpl();
			QuoteDuplicator.instance.copyFields(q, qimpl, true);
			addQuoteImpl(qimpl);
		}
	}

	@Override
	public void removeQuote(Quote elt) {
		if (elt instanceof QuoteImpl) {
			// we use our implementation to remove the instance as efficiently
			// as possible
			removeQuoteImpl((QuoteImpl) elt, true);
		} else {
			super.removeQuote(elt);
		}
	}

	/**
	 * Every quote found in the sell set and then in the buy set is removed, with its expiration
	 * command cancelled, before the new list is added. A quote in both sets is taken out of both
	 * by the first loop. value must not be null.
	 */
	@Override
	public void setQuotes(List<Quote> value) {
		// remove every current quote before adding the new ones
		Iterator<QuoteImpl> itsell = sellQuotes.get().iterator();
		while (itsell.hasNext()) {
			removeQuoteImpl(itsell.next(), true);
		}

		Iterator<QuoteImpl> itbuy = buyQuotes.get().iterator();
		while (itbuy.hasNext()) {
			removeQuoteImpl(itbuy.next(), true);
		}

		for (Quote quote : value) {
			addQuote(quote);
		}
	}

	@Override
	public void setQuote(Quote elt) {
		// Wraps the single quote in a list, so it replaces every current quote.
		List<Quote> l1 = new ArrayList<Quote>(1);
		l1.add(elt);
		setQuotes(l1);
	}

	/**
	 * Indexes the quote in the superclass list, in the bid set when its bid price is positive, in
	 * the offer set when its offer price is positive, and in both maps.
	 */
	public void addQuoteImpl(QuoteImpl q) {
		super.addQuote(q);

		// the quoteBid is kept into a individual list
		if (q.getBidPrice() != null && q.getBidPrice().greaterThanZero()) {
			// drop any previous entry carrying the same quote ID
			Iterator<QuoteImpl> it =  buyQuotes.descendingIterator();
			// An earlier entry with the same quote ID is dropped from this set before the new
			// quote goes in, so a re-sent quote replaces its old price level. Example: quote ID X
			// bidding 10 and then re-sent at 11 leaves only the 11 entry here.
			while ( it.hasNext() ) {
				QuoteImpl currentQuoteImpl = it.next();
				if (currentQuoteImpl.getQuoteID().equals(q.getQuoteID())) {
					buyQuotes.remove(currentQuoteImpl);
				}
			}
			buyQuotes.add(q);
		}

		// The quoteOffer is kept into a individual list
		if (q.getOfferPrice() != null && q.getOfferPrice().greaterThanZero()) {
			// drop any previous entry carrying the same quote ID
			Iterator<QuoteImpl> it = sellQuotes.descendingIterator();
			// The offer side applies the same replacement by quote ID.
			while ( it.hasNext() ) {
				QuoteImpl currentQuoteImpl = it.next();
				if (currentQuoteImpl.getQuoteID().equals(q.getQuoteID())) {
					sellQuotes.remove(currentQuoteImpl);
				}
			}
			sellQuotes.add(q);
		}

		// The owner's inner map is created on first use. A quote whose ID the owner already has
		// overwrites the earlier entry.
		ConcurrentTransactionalHashMap<QuoteID, QuoteImpl> ownerQuotes = quotesByOwnerAndQuoteID.get(q.getOwner());
		if (ownerQuotes == null) {
			ownerQuotes = new ConcurrentTransactionalHashMap<QuoteID, QuoteImpl>();
			quotesByOwnerAndQuoteID.put(q.getOwner(), ownerQuotes);
		}
		ownerQuotes.put(q.getQuoteID(), q);
		quotesByMDEntryID.put(q.getSystemQuoteID(), q);

	}

	/**
	 * Returns true only when the quote was found in the bid or offer set. Only then is its
	 * expiration command cancelled, if requested, and its map entries removed. A quote never put
	 * in either set, because neither price was positive, yields false and keeps its map entries.
	 */
	public boolean removeQuoteImpl(QuoteImpl q, boolean cancelExpirationCommandIfAny) {
		super.removeQuote(q);

		boolean removed = false;
		// a quote may be held in the buy set, the sell set or both
		if (buyQuotes.remove(q)) {
			removed = true;
		}
		if (sellQuotes.remove(q)) {
			removed = true;
		}
		if (removed) {
			if (cancelExpirationCommandIfAny) {
				if (q.getQuoteExpirationCommand() != null) {
					ExpirationManager.getInstance().remove(q.getQuoteExpirationCommand());
				}
				q.setQuoteExpirationCommand(null);
			}

			ConcurrentTransactionalHashMap<QuoteID, QuoteImpl> ownerQuotes = quotesByOwnerAndQuoteID.get(q.getOwner());
			if (ownerQuotes != null) {
				ownerQuotes.remove(q.getQuoteID());
			}
			quotesByMDEntryID.remove(q.getSystemQuoteID());

		}
		return removed;
	}

	/**
	 * Returns null when the owner has no quotes indexed, or none with this quote ID.
	 */
	public QuoteImpl getQuoteByOwnerAndQuoteID(UserID owner, QuoteID quoteID) {
		ConcurrentTransactionalHashMap<QuoteID, QuoteImpl> ownerQuotes = quotesByOwnerAndQuoteID.get(owner);
		if (ownerQuotes == null) {
			return null;
		}
		return ownerQuotes.get(quoteID);
	}

	/**
	 * Returns the head of the set opposite the given side: the lowest offer for BUY, otherwise the
	 * highest bid. At equal price the oldest quote wins.
	 */
	public QuoteImpl pollBestOppositeQuote(Side side) {
		if (side == Side.BUY()) {
			return this.sellQuotes.first();
		}

		return this.buyQuotes.first();
	}

	/**
	 * returns the collection of remaining quotes for this RFQ.
	 */
	public Collection<QuoteImpl> getAllQuoteImpl() {
		// Includes quotes without a positive price, which are in neither sorted set.
		return quotesByMDEntryID.values();
	}

	/**
	 * When asked, expiration commands are cancelled first, while the quotes are still in the
	 * system-quote-ID map. Both sets, each owner's map, the owner map and the system-quote-ID map
	 * are then emptied.
	 */
	public Collection<QuoteImpl> cancelQuotes(boolean cancelExpirationCommandIfAny) {
		Collection<QuoteImpl> cancelled = quotesByMDEntryID.values();
		if (cancelExpirationCommandIfAny) {
			for (QuoteImpl q : cancelled) {
				if (q.getQuoteExpirationCommand() != null) {
					ExpirationManager.getInstance().remove(q.getQuoteExpirationCommand());
				}
				q.setQuoteExpirationCommand(null);
			}
		}
		sellQuotes.clear();
		buyQuotes.clear();
		for (ConcurrentTransactionalHashMap<QuoteID, QuoteImpl> m : quotesByOwnerAndQuoteID.values()) {
			m.clear();
		}
		quotesByOwnerAndQuoteID.clear();

		quotesByMDEntryID.clear();
		// Calls the superclass setter directly, because this class's setQuotes would remove the
		// quotes one by one through removeQuoteImpl.
		super.setQuotes(Collections.<Quote> emptyList());
		return cancelled;
	}

	/**
	 * Looks up by system quote ID alone, since one map serves both bid and offer quotes.
	 */
	public QuoteImpl pollOppositeQuoteByMDEntryID(MDEntryID mdEntryID, Side side) {
		return quotesByMDEntryID.get(mdEntryID);
	}

    // delegated to the failover data
    public void setAuthorizedQuoter(UserID value) {
        getFailoverData().setAuthorizedQuoter( value );
    }

    public UserID getAuthorizedQuoter() {
        return getFailoverData().getAuthorizedQuoter();
    }

    public List<UserID> getDiscardedQuoters() {
        return getFailoverData().getDiscardedQuoters();
    }

	public void addDiscardedQuoter(UserID userID) {
		getFailoverData().addDiscardedQuoter(userID);
	} 
	
    public void setDiscardedQuoter(List<UserID> userIDs) {
        getFailoverData().setDiscardedQuoters(userIDs);
    }

	public boolean hasProposedPrice() {
		if ((getProposedOffer() != null && getProposedOffer().getPrice() != null) || (getProposedBid() != null && getProposedBid().getPrice() != null)) {
			return true;
		}
		return false;
	}

    public void setRequesterOrder(OrderImpl value) {
        if ( requesterOrder == null ) {
            this.requesterOrder = new TransactionalField<OrderImpl>( this );
        }
        this.requesterOrder.set( value );
    }

    public OrderImpl getRequesterOrder() {
        if ( requesterOrder != null ) {
            return this.requesterOrder.get();
        }
        else {
            return null;
        }
    }

    public void setTradeID( TradeID value ) {
        getFailoverData().setTradeID( value );
    }

    public TradeID getTradeID() {
        return getFailoverData().getTradeID();
    }

	public void setQuoterOrder(OrderImpl value) {
		if (quoterOrder == null) {
			this.quoterOrder = new TransactionalField<OrderImpl>(this);
		}
		this.quoterOrder.set(value);
	}

	public OrderImpl getQuoterOrder() {
		if (quoterOrder != null) {
			return this.quoterOrder.get();
		} else {
			return null;
		}
	}

	/**
	 * Builds a snapshot for this RFQ's security that carries its RFQ and client RFQ IDs,
	 * distribution and custom fields, plus an MDReqID made from the RFQ ID value, so getRFQID must
	 * not be null. For each non-empty set it adds one entry per quote and a best aggregated entry.
	 */
	public MarketDataSnapshot getAsNewMarketDataSnapshot() {
		MarketDataSnapshot mds = STMessageFactory.newMarketDataSnapshot( getSecurityDefinition() );
		mds.setRFQID( getRFQID() );
		mds.setClientRFQID( getClientRFQID() );
		mds.setDistrib( getDistrib() );
		mds.copyCustomFieldsFrom( this );
        mds.setMDReqID( MDReqID.createMDReqID( getRFQID().getValue() ) );
		
		
		if ( ! buyQuotes.isEmpty() ) {
			List<MarketDataEntry> bidEntries = new ArrayList<MarketDataEntry>( buyQuotes.size() );
			// The best entry is a copy of the first quote's entry, starting with its quantity; the
			// loop below adds the other quotes at that price. For example, best quotes of 5 and 3
			// at one price give 5 + 3 = 8.
			MarketDataEntry best = MarketDataEntryUtil.toMarketDataEntryBean( buyQuotes.first().getAsBidMarketDataEntry() );
			Iterator< QuoteImpl > it = buyQuotes.descendingIterator();
			// The remaining life is the expire timestamp minus DateUtil's current time, cast to
			// int. For example, an expiry at 10,000 with the clock at 8,500 gives a timeout of
			// 1,500, and an already expired quote gives a negative value.
			if (buyQuotes.first().getExpireTimeStamp() != null) {
				long timeoutBest = buyQuotes.first().getExpireTimeStamp().getValueAsLong() - DateUtil.currentTimeMillisFromNanoTime();
				best.setTimeOut( TimeOut.createTimeOut((int)timeoutBest) );  // this will populate the tag with the remaining Quote's time life
			}
			while ( it.hasNext() ) {
				QuoteImpl currentQuoteImpl = it.next();
				MarketDataEntry asBidMarketDataEntry = currentQuoteImpl.getAsBidMarketDataEntry();
				// Each entry gets its own remaining life, computed the same way. For a quote
				// without an expire timestamp, the entry keeps the timeout it had when returned.
				if (currentQuoteImpl.getExpireTimeStamp() != null) {
					long timeout = currentQuoteImpl.getExpireTimeStamp().getValueAsLong() - DateUtil.currentTimeMillisFromNanoTime();
					asBidMarketDataEntry.setTimeOut( TimeOut.createTimeOut((int)timeout) );  // this will populate the tag with the remaining Quote's time life
				} 
				bidEntries.add( asBidMarketDataEntry );
				// Add in bestAggregatedBid when price matches...
				if ( currentQuoteImpl != buyQuotes.first() && asBidMarketDataEntry.getPrice().equals( best.getPrice() ) ) {
					// The identity check skips the first quote, whose quantity already seeded
					// best, so it is not counted twice.
					best.setQuantity( best.getQuantity().addQuantity( asBidMarketDataEntry.getQuantity() ) );
				}
			}
			mds.setBidEntries( bidEntries );
			mds.setBestAggregatedBid( best );
		}
		
		if ( ! sellQuotes.isEmpty() ) {
			List<MarketDataEntry> offerEntries = new ArrayList<MarketDataEntry>( sellQuotes.size() );
			// The offer side follows the bid side: the best entry's quantity starts with the first
			// quote and adds every other entry at an equal price.
			MarketDataEntry best = MarketDataEntryUtil.toMarketDataEntryBean( sellQuotes.first().getAsOfferMarketDataEntry() );
			Iterator< QuoteImpl > it = sellQuotes.descendingIterator();
			if (sellQuotes.first().getExpireTimeStamp() != null) {
				long timeoutBest = sellQuotes.first().getExpireTimeStamp().getValueAsLong() - DateUtil.currentTimeMillisFromNanoTime();
				best.setTimeOut( TimeOut.createTimeOut((int)timeoutBest) );  // this will populate the tag with the remaining Quote's time life
			}
			while ( it.hasNext() ) {
				QuoteImpl currentQuoteImpl = it.next();
				MarketDataEntry asOfferMarketDataEntry = currentQuoteImpl.getAsOfferMarketDataEntry();
				if (currentQuoteImpl.getExpireTimeStamp() != null) {
					long timeout = currentQuoteImpl.getExpireTimeStamp().getValueAsLong() - DateUtil.currentTimeMillisFromNanoTime();
					asOfferMarketDataEntry.setTimeOut( TimeOut.createTimeOut((int)timeout) );  // this will populate the tag with the remaining Quote's time life
				} 					
				offerEntries.add( asOfferMarketDataEntry );
				// Add in bestAggregatedOffer when price matches...
				if ( currentQuoteImpl != sellQuotes.first() && asOfferMarketDataEntry.getPrice().equals( best.getPrice() ) ) {
					best.setQuantity( best.getQuantity().addQuantity( asOfferMarketDataEntry.getQuantity() ) );
				}
			}
			mds.setOfferEntries( offerEntries );
			mds.setBestAggregatedOffer( best );
			return mds;
		}
		return mds;
	}
	
	@Override
	public String toString() {
		return RequestForQuoteBean.toString( this );
	}	
}
