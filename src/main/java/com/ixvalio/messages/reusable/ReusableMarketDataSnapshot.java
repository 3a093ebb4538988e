/*
 * Keeps its own bid and offer lists and refills them in place: the list setters clear and copy
 * into the same ArrayList instead of assigning a new one, and every bid and offer method is
 * overridden to use these two fields. recycle nulls each scalar field, clears both lists and the
 * custom fields, so one instance can be filled again for the next update.
 */
package com.ixvalio.messages.reusable;

import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * A market data snapshot whose entry lists can be backed by preallocated entries, so one instance
 * is filled again for each update instead of being allocated.
 */
public class ReusableMarketDataSnapshot extends MarketDataSnapshot {

	/**
	 * Created once per instance and reassigned only on a clone, so a list reference a caller got
	 * from getBidEntries stays the live list across setBidEntries and recycle.
	 */
	protected List<MarketDataEntry> bidEntries = new ArrayList<MarketDataEntry>();
	protected List<MarketDataEntry> offerEntries = new ArrayList<MarketDataEntry>();

	@Override
	public List<MarketDataEntry> getBidEntries() {
		return bidEntries;
	}

	@Override
	public void setBidEntries(List<MarketDataEntry> values) {
		// The argument must not be this same list: clear would empty it before addAll runs,
		// leaving nothing to copy. Null leaves the list empty.
		bidEntries.clear();
		if (values != null) {
			bidEntries.addAll(values);
		}
	}

	@Override
	public void addBidEntry(MarketDataEntry value) {
		bidEntries.add(value);
	}

	@Override
	public void appendBidEntries(List<MarketDataEntry> values) {
		// Unlike setBidEntries, a null argument here throws NullPointerException from addAll.
		bidEntries.addAll(values);
	}

	@Override
	public int getBidEntryCount() {
		return bidEntries.size();
	}

	public boolean hasBidEntry(MarketDataEntry elt) {
		return bidEntries.contains(elt);
	}

	public boolean isSetBidEntries() {
		// True once at least one entry is held; an empty list counts as not set.
		return !bidEntries.isEmpty();
	}

	@Override
	public List<MarketDataEntry> getOfferEntries() {
		return offerEntries;
	}

	@Override
	public void setOfferEntries(List<MarketDataEntry> values) {
		offerEntries.clear();
		if (values != null) {
			offerEntries.addAll(values);
		}
	}

	@Override
	public void addOfferEntry(MarketDataEntry value) {
		offerEntries.add(value);
	}

	@Override
	public void appendOfferEntries(List<MarketDataEntry> values) {
		offerEntries.addAll(values);
	}

	@Override
	public int getOfferEntryCount() {
		return offerEntries.size();
	}

	public boolean hasOfferEntry(MarketDataEntry elt) {
		return offerEntries.contains(elt);
	}

	public boolean isSetOfferEntries() {
		return !offerEntries.isEmpty();
	}

	@Override
	public ReusableMarketDataSnapshot clone() {
		ReusableMarketDataSnapshot copy = (ReusableMarketDataSnapshot) super.clone();
		// Gives the copy its own lists, so refilling or recycling one snapshot leaves the other's
		// entry lists untouched; the entries themselves are shared.
		copy.bidEntries = new ArrayList<MarketDataEntry>(bidEntries);
		copy.offerEntries = new ArrayList<MarketDataEntry>(offerEntries);
		return copy;
	}

	/**
	 * Clears every field, custom field and both entry lists; the slots behind the lists are kept
	 * for reuse.
	 */
	public void recycle() {
		setSecurityDefinition(null);
		setMDReqID(null);
		setClient(null);
		setRFQID(null);
		setClientRFQID(null);
		setDistrib(null);
		setSubscriptionType(null);
		setDepthType(null);
		// These wrapper fields are nulled directly, since their setters take primitives and cannot
		// store null.
		conflationEnabled = null;
		conflationPeriod = null;
		conflationType = null;
		setTrigger(null);
		setTriggerID(null);
		setSpreadGroupID(null);
		setText(null);
		setTimeStamp(null);
		setLastContributor(null);
		setBestAggregatedBid(null);
		setBestAggregatedOffer(null);
		setOpenPx(null);
		setHighPx(null);
		setLowPx(null);
		setClosePx(null);
		setNotNullClosePx(null);
		setLastPx(null);
		setLastSize(null);
		setVol(null);
		setLastPxDirection(null);
		setLastNegoSize(null);
		setLastNegoPxDirection(null);
		setLastTradeDate(null);
		setLocalTradingStatus(null);
		setNegotiationID(null);
		setNegotiationState(null);
		locallyTradableMDS = null;
		withBestAggregated = null;
		withTradeInformation = null;
		// For these two lists the inherited setters put in a new empty list, while the bid and
		// offer lists below are cleared in place.
		setInstrumentStatsList(null);
		setTradeInformations(null);
		bidEntries.clear();
		offerEntries.clear();
		clearCustomFields();
	}
}
