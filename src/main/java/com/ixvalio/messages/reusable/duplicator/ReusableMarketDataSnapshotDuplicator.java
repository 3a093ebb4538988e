/*
 * Copies a market data snapshot into a reusable snapshot in a fixed order. The copy is recycled,
 * the scalar fields are copied one setter at a time, and the two lists are copied into fresh
 * ArrayLists. Then come the custom fields, and last the bid and offer entries through two abstract
 * hooks. The checkIsSet flag is passed down unchanged, so the base class and its subclasses share
 * one rule on whether unset values are carried over.
 */
package com.ixvalio.messages.reusable.duplicator;

import com.ixvalio.messages.reusable.ReusableMarketDataSnapshot;
import com.ixvalio.messages.structures.InstrumentStats;
import com.ixvalio.messages.structures.TradeInformation;
import com.ixvalio.messages.structures.MarketDataSnapshot;

import java.util.ArrayList;

/**
 * Copies a market data snapshot into a reusable snapshot. Subclasses fill the entry lists, which
 * they can take from the copy's own preallocated entries.
 */
public abstract class ReusableMarketDataSnapshotDuplicator<T extends ReusableMarketDataSnapshot> {

	/**
	 * Empties the copy, then copies the fields, the custom fields and the entries of the original.
	 * With checkIsSet only the fields set on the original are copied.
	 */
	public void copyFields(MarketDataSnapshot original, T copy, boolean checkIsSet) {
		// Must run before any setter. Each setter only overwrites, so under checkIsSet a field the
		// original leaves unset would otherwise keep whatever the previous snapshot copied into
		// this reusable object had put there.
		copy.recycle();
		// With checkIsSet false every field is copied, set or not, so the copy mirrors the
		// original. With it true an unset field is skipped and keeps its recycled state; for
		// example, a snapshot with only MDReqID set copies just that one field in this chain.
		if (!checkIsSet || original.isSetSecurityDefinition()) {
			copy.setSecurityDefinition(original.getSecurityDefinition());
		}
		if (!checkIsSet || original.isSetMDReqID()) {
			copy.setMDReqID(original.getMDReqID());
		}
		if (!checkIsSet || original.isSetClient()) {
			copy.setClient(original.getClient());
		}
		if (!checkIsSet || original.isSetRFQID()) {
			copy.setRFQID(original.getRFQID());
		}
		if (!checkIsSet || original.isSetClientRFQID()) {
			copy.setClientRFQID(original.getClientRFQID());
		}
		if (!checkIsSet || original.isSetDistrib()) {
			copy.setDistrib(original.getDistrib());
		}
		if (!checkIsSet || original.isSetSubscriptionType()) {
			copy.setSubscriptionType(original.getSubscriptionType());
		}
		if (!checkIsSet || original.isSetDepthType()) {
			copy.setDepthType(original.getDepthType());
		}
		if (!checkIsSet || original.isSetConflationEnabled()) {
			copy.setConflationEnabled(original.getConflationEnabled());
		}
		if (!checkIsSet || original.isSetConflationPeriod()) {
			copy.setConflationPeriod(original.getConflationPeriod());
		}
		if (!checkIsSet || original.isSetConflationType()) {
			copy.setConflationType(original.getConflationType());
		}
		if (!checkIsSet || original.isSetTrigger()) {
			copy.setTrigger(original.getTrigger());
		}
		if (!checkIsSet || original.isSetTriggerID()) {
			copy.setTriggerID(original.getTriggerID());
		}
		if (!checkIsSet || original.isSetSpreadGroupID()) {
			copy.setSpreadGroupID(original.getSpreadGroupID());
		}
		if (!checkIsSet || original.isSetText()) {
			copy.setText(original.getText());
		}
		if (!checkIsSet || original.isSetTimeStamp()) {
			copy.setTimeStamp(original.getTimeStamp());
		}
		if (!checkIsSet || original.isSetLastContributor()) {
			copy.setLastContributor(original.getLastContributor());
		}
		if (!checkIsSet || original.isSetBestAggregatedBid()) {
			copy.setBestAggregatedBid(original.getBestAggregatedBid());
		}
		if (!checkIsSet || original.isSetBestAggregatedOffer()) {
			copy.setBestAggregatedOffer(original.getBestAggregatedOffer());
		}
		if (!checkIsSet || original.isSetOpenPx()) {
			copy.setOpenPx(original.getOpenPx());
		}
		if (!checkIsSet || original.isSetHighPx()) {
			copy.setHighPx(original.getHighPx());
		}
		if (!checkIsSet || original.isSetLowPx()) {
			copy.setLowPx(original.getLowPx());
		}
		if (!checkIsSet || original.isSetClosePx()) {
			copy.setClosePx(original.getClosePx());
		}
		if (!checkIsSet || original.isSetNotNullClosePx()) {
			copy.setNotNullClosePx(original.getNotNullClosePx());
		}
		if (!checkIsSet || original.isSetLastPx()) {
			copy.setLastPx(original.getLastPx());
		}
		if (!checkIsSet || original.isSetLastSize()) {
			copy.setLastSize(original.getLastSize());
		}
		if (!checkIsSet || original.isSetVol()) {
			copy.setVol(original.getVol());
		}
		if (!checkIsSet || original.isSetLastPxDirection()) {
			copy.setLastPxDirection(original.getLastPxDirection());
		}
		if (!checkIsSet || original.isSetLastNegoSize()) {
			copy.setLastNegoSize(original.getLastNegoSize());
		}
		if (!checkIsSet || original.isSetLastNegoPxDirection()) {
			copy.setLastNegoPxDirection(original.getLastNegoPxDirection());
		}
		if (!checkIsSet || original.isSetLastTradeDate()) {
			copy.setLastTradeDate(original.getLastTradeDate());
		}
		if (!checkIsSet || original.isSetLocalTradingStatus()) {
			copy.setLocalTradingStatus(original.getLocalTradingStatus());
		}
		if (!checkIsSet || original.isSetNegotiationID()) {
			copy.setNegotiationID(original.getNegotiationID());
		}
		if (!checkIsSet || original.isSetNegotiationState()) {
			copy.setNegotiationState(original.getNegotiationState());
		}
		if (!checkIsSet || original.isSetLocallyTradableMDS()) {
			copy.setLocallyTradableMDS(original.getLocallyTradableMDS());
		}
		if (!checkIsSet || original.isSetWithBestAggregated()) {
			copy.setWithBestAggregated(original.getWithBestAggregated());
		}
		if (!checkIsSet || original.isSetWithTradeInformation()) {
			copy.setWithTradeInformation(original.getWithTradeInformation());
		}
		// The lists have no set flag, so emptiness stands in for it and an empty list is skipped
		// under checkIsSet. The new ArrayList holds the same elements, so later adds or removals
		// on the original's list leave the copy's list unchanged, though the elements themselves
		// are shared.
		if (!checkIsSet || !original.getInstrumentStatsList().isEmpty()) {
			copy.setInstrumentStatsList(new ArrayList<InstrumentStats>(original.getInstrumentStatsList()));
		}
		if (!checkIsSet || !original.getTradeInformations().isEmpty()) {
			copy.setTradeInformations(new ArrayList<TradeInformation>(original.getTradeInformations()));
		}
		// Custom fields come after the standard ones, copied by the snapshot's own method.
		copy.copyCustomFieldsFrom(original);
		// Entries go last, bids before offers, and each hook is handed the same checkIsSet flag.
		fillBidEntries(original, copy, checkIsSet);
		fillOfferEntries(original, copy, checkIsSet);
	}

	/**
	 * Subclasses must put the original's bid entries into the copy. This hook runs after every
	 * other field is in place, so it may read those fields from the copy.
	 */
	protected abstract void fillBidEntries(MarketDataSnapshot original, T copy, boolean checkIsSet);

	/**
	 * Follows the same contract for offer entries and is called right after the bid hook.
	 */
	protected abstract void fillOfferEntries(MarketDataSnapshot original, T copy, boolean checkIsSet);
}
