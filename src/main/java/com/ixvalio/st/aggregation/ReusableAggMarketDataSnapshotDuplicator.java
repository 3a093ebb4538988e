/*
 * Copies a snapshot's bid and offer entries into a ReusableAggMarketDataSnapshot, reusing the
 * target's entry objects where it can. Each side loops over the original's entries, takes the next
 * reusable entry from the copy, copies the fields into it and then appends it.
 */
package com.ixvalio.st.aggregation;

import com.ixvalio.messages.reusable.ReusableMarketDataEntry;
import com.ixvalio.messages.reusable.duplicator.ReusableMarketDataEntryDuplicator;
import com.ixvalio.messages.reusable.duplicator.ReusableMarketDataSnapshotDuplicator;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataSnapshot;

import java.util.List;

public class ReusableAggMarketDataSnapshotDuplicator extends ReusableMarketDataSnapshotDuplicator<ReusableAggMarketDataSnapshot> {

	/**
	 * Shared instance, so callers need not build a duplicator of their own.
	 */
	public static final ReusableAggMarketDataSnapshotDuplicator reusableAggMDSDuplicatorInstance = new ReusableAggMarketDataSnapshotDuplicator();

    @Override
    protected void fillBidEntries(MarketDataSnapshot original, ReusableAggMarketDataSnapshot copy, boolean checkIsSet) {
		List<MarketDataEntry> bidEntries = original.getBidEntries();
		for (int i = 0; i < bidEntries.size(); i++) {
			MarketDataEntry originalBidEntry = bidEntries.get(i);
			// Must run before addBidEntry, because it reads the slot at the copy's current size,
			// and that slot is the one the add then fills. With 2 entries already copied, it reads
			// slot 2, and the add makes the size 3.
			MarketDataEntry copyMDE =copy.getNextBidMarketDataEntry();
			ReusableMarketDataEntryDuplicator.instance.copyFields(originalBidEntry, (ReusableMarketDataEntry) copyMDE, checkIsSet);
			// Appending moves the size forward, so the next iteration reads the following slot.
			copy.addBidEntry(copyMDE);
		}

	}

    @Override
    protected void fillOfferEntries(MarketDataSnapshot original, ReusableAggMarketDataSnapshot copy, boolean checkIsSet) {
		List<MarketDataEntry> offerEntries = original.getOfferEntries();
		for (int i = 0; i < offerEntries.size(); i++) {
			MarketDataEntry originalOfferEntry = offerEntries.get(i);
			MarketDataEntry copyMDE = copy.getNextOfferMarketDataEntry();
			ReusableMarketDataEntryDuplicator.instance.copyFields(originalOfferEntry, (ReusableMarketDataEntry)copyMDE, checkIsSet);
			// The checkIsSet flag is passed through unchanged to the per-entry field copy.
			copy.addOfferEntry(copyMDE);
		}
	}

}
