/*
 * Keeps a market data snapshot's bid and offer entries in two lists of aggregated entries, each
 * backed by a 100-slot array, and hands out reusable entries for the duplicator to fill.
 * getNextBidMarketDataEntry and getNextOfferMarketDataEntry do not add the entry they return, so
 * the caller must fill it and then call addBidEntry or addOfferEntry, in that order.
 */
package com.ixvalio.st.aggregation;

import com.ixvalio.messages.reusable.ReusableMarketDataEntry;
import com.ixvalio.messages.reusable.ReusableMarketDataSnapshot;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.util.collections.Collections;

import java.util.List;

public class ReusableAggMarketDataSnapshot extends ReusableMarketDataSnapshot {

	public ReusableAggMarketDataSnapshot() {
		bidEntries = new Collections.ArrayList(new ReusableAggMarketDataEntry[100]);
		offerEntries = new Collections.ArrayList(new ReusableAggMarketDataEntry[100]);
	}

	@Override
	public int getBidEntryCount() {
		return bidEntries.size();
	}

	@Override
	public boolean hasBidEntry(MarketDataEntry elt) {
		return bidEntries.contains(elt);
	}

	@Override
	public List<MarketDataEntry> getBidEntries() {
		return bidEntries;
	}

	public void addBidEntry(MarketDataEntry mde) {
		bidEntries.add(mde);
	}

	@Override
	public boolean isSetBidEntries() {
		// Returns true only when at least one bid entry is held, so an emptied list reads as
		// unset.
		if (bidEntries.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int getOfferEntryCount() {
		return offerEntries.size();
	}

	@Override
	public boolean hasOfferEntry(MarketDataEntry elt) {
		return offerEntries.contains(elt);
	}

	@Override
	public List<MarketDataEntry> getOfferEntries() {
		return offerEntries;
	}

	@Override
	public void addOfferEntry(MarketDataEntry elt) {
		offerEntries.add(elt);
	}

	@Override
	public boolean isSetOfferEntries() {
		if (offerEntries.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public MarketDataEntry getNextBidMarketDataEntry() {
		// Asks the list for the slot at index size(), one past the last entry. A non-null result
		// is recycled and reused; a null result causes a fresh entry to be built. The entry is not
		// appended here.
		ReusableMarketDataEntry mde = (ReusableMarketDataEntry)bidEntries.get(bidEntries.size());
		if (mde == null) {			
			mde = (ReusableMarketDataEntry) new ReusableAggMarketDataEntry();
		} else {
			mde.recycle();
		}
		return mde;
	}

	public MarketDataEntry getNextOfferMarketDataEntry() {
		// Same lookup as the bid side: the slot one past the last offer entry is recycled if
		// present, or a new entry is built if it is null.
		ReusableMarketDataEntry mde = (ReusableMarketDataEntry)offerEntries.get(offerEntries.size());
		if (mde == null) {			
			mde = (ReusableMarketDataEntry) new ReusableAggMarketDataEntry();
		} else {
			mde.recycle();
		}
		return mde;
	}

	
}
