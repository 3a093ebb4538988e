/*
 * Holds the market data of one instrument in one message: request and client identifiers,
 * subscription settings, best aggregated bid and offer, bid and offer entry lists, price and
 * volume statistics, negotiation state, and lists of instrument stats and trade informations. Each
 * optional value has a getter, a setter and an isSet check that is true once it is non-null; the
 * four lists never hold null and count as absent when empty. equals compares every field listed by
 * content() plus the custom fields, hashCode uses only the security definition and request ID, and
 * toString prints only the fields that are set.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.DepthType;
import com.ixvalio.messages.fields.LocalTradingStatus;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.MovingDirection;
import com.ixvalio.messages.fields.NegotiationID;
import com.ixvalio.messages.fields.NegotiationState;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.SubscriptionType;
import com.ixvalio.messages.fields.Trigger;
import com.ixvalio.messages.fields.UserID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The market data of one instrument: book entries and statistics.
 */
public class MarketDataSnapshot extends AbstractMessage implements SecurityMessage {

	/**
	 * Returned by getCodecType for this class and for any subclass that does not override it.
	 */
	public static final short CODEC_TYPE = 59;

	private SecurityDefinition securityDefinition;
	private MDReqID mdReqID;
	private UserID client;
	private RFQID rfqid;
	private ClientRFQID clientRFQID;
	private Distrib distrib;
	private SubscriptionType subscriptionType;
	private DepthType depthType;
	/**
	 * Kept as wrappers so null can mean not set: the getters read null as false or 0, and the
	 * isSet methods tell an unset value from an explicit false or 0. They are protected because
	 * the setters take primitives, so only direct access can put them back to null.
	 */
	protected Boolean conflationEnabled;
	protected Integer conflationPeriod;
	protected Integer conflationType;
	private Trigger trigger;
	private String triggerID;
	private String spreadGroupID;
	private String text;
	private DateField timeStamp;
	private UserID lastContributor;
	private MarketDataEntry bestAggregatedBid;
	private MarketDataEntry bestAggregatedOffer;
	/**
	 * Starts as an empty list and every setter swaps null for a new empty list, so this field
	 * never holds null and toString can call isEmpty on it.
	 */
	private List<MarketDataEntry> bidEntries = new ArrayList<MarketDataEntry>();
	private List<MarketDataEntry> offerEntries = new ArrayList<MarketDataEntry>();
	private Price openPx;
	private Price highPx;
	private Price lowPx;
	private Price closePx;
	private Price notNullClosePx;
	private Price lastPx;
	private Quantity lastSize;
	private Quantity vol;
	private MovingDirection lastPxDirection;
	private Quantity lastNegoSize;
	private MovingDirection lastNegoPxDirection;
	private DateField lastTradeDate;
	private LocalTradingStatus localTradingStatus;
	private NegotiationID negotiationID;
	private NegotiationState negotiationState;
	/**
	 * Same wrapper scheme as the conflation fields: getters read null as false, and isSet tells
	 * unset from false.
	 */
	protected Boolean locallyTradableMDS;
	protected Boolean withBestAggregated;
	protected Boolean withTradeInformation;
	/**
	 * Like the entry lists, never null: the setters turn null into an empty list.
	 */
	private List<InstrumentStats> instrumentStatsList = new ArrayList<InstrumentStats>();
	private List<TradeInformation> tradeInformations = new ArrayList<TradeInformation>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public SecurityDefinition getSecurityDefinition() {
		return securityDefinition;
	}

	/**
	 * Stores the reference as given; null clears it and makes isSetSecurityDefinition false.
	 */
	public void setSecurityDefinition(SecurityDefinition value) {
		securityDefinition = value;
	}

	public boolean isSetSecurityDefinition() {
		return securityDefinition != null;
	}

	public MDReqID getMDReqID() {
		return mdReqID;
	}

	public void setMDReqID(MDReqID value) {
		mdReqID = value;
	}

	public boolean isSetMDReqID() {
		return mdReqID != null;
	}

	public UserID getClient() {
		return client;
	}

	public void setClient(UserID value) {
		client = value;
	}

	public boolean isSetClient() {
		return client != null;
	}

	public RFQID getRFQID() {
		return rfqid;
	}

	public void setRFQID(RFQID value) {
		rfqid = value;
	}

	public boolean isSetRFQID() {
		return rfqid != null;
	}

	public ClientRFQID getClientRFQID() {
		return clientRFQID;
	}

	public void setClientRFQID(ClientRFQID value) {
		clientRFQID = value;
	}

	public boolean isSetClientRFQID() {
		return clientRFQID != null;
	}

	public Distrib getDistrib() {
		return distrib;
	}

	public void setDistrib(Distrib value) {
		distrib = value;
	}

	public boolean isSetDistrib() {
		return distrib != null;
	}

	public SubscriptionType getSubscriptionType() {
		return subscriptionType;
	}

	public void setSubscriptionType(SubscriptionType value) {
		subscriptionType = value;
	}

	public boolean isSetSubscriptionType() {
		return subscriptionType != null;
	}

	public DepthType getDepthType() {
		return depthType;
	}

	public void setDepthType(DepthType value) {
		depthType = value;
	}

	public boolean isSetDepthType() {
		return depthType != null;
	}

	/**
	 * An unset flag reads as false, so callers that need to know whether it was sent must ask
	 * isSetConflationEnabled.
	 */
	public boolean getConflationEnabled() {
		return conflationEnabled == null ? false : conflationEnabled;
	}

	public void setConflationEnabled(boolean value) {
		conflationEnabled = value;
	}

	public boolean isSetConflationEnabled() {
		return conflationEnabled != null;
	}

	/**
	 * An unset period reads as 0; isSetConflationPeriod tells it from an explicit 0.
	 * getConflationType follows the same rule.
	 */
	public int getConflationPeriod() {
		return conflationPeriod == null ? 0 : conflationPeriod;
	}

	public void setConflationPeriod(int value) {
		conflationPeriod = value;
	}

	public boolean isSetConflationPeriod() {
		return conflationPeriod != null;
	}

	public int getConflationType() {
		return conflationType == null ? 0 : conflationType;
	}

	public void setConflationType(int value) {
		conflationType = value;
	}

	public boolean isSetConflationType() {
		return conflationType != null;
	}

	public Trigger getTrigger() {
		return trigger;
	}

	public void setTrigger(Trigger value) {
		trigger = value;
	}

	public boolean isSetTrigger() {
		return trigger != null;
	}

	public String getTriggerID() {
		return triggerID;
	}

	public void setTriggerID(String value) {
		triggerID = value;
	}

	public boolean isSetTriggerID() {
		return triggerID != null;
	}

	public String getSpreadGroupID() {
		return spreadGroupID;
	}

	public void setSpreadGroupID(String value) {
		spreadGroupID = value;
	}

	public boolean isSetSpreadGroupID() {
		return spreadGroupID != null;
	}

	public String getText() {
		return text;
	}

	public void setText(String value) {
		text = value;
	}

	public boolean isSetText() {
		return text != null;
	}

	public DateField getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(DateField value) {
		timeStamp = value;
	}

	public boolean isSetTimeStamp() {
		return timeStamp != null;
	}

	public UserID getLastContributor() {
		return lastContributor;
	}

	public void setLastContributor(UserID value) {
		lastContributor = value;
	}

	public boolean isSetLastContributor() {
		return lastContributor != null;
	}

	public MarketDataEntry getBestAggregatedBid() {
		return bestAggregatedBid;
	}

	public void setBestAggregatedBid(MarketDataEntry value) {
		bestAggregatedBid = value;
	}

	public boolean isSetBestAggregatedBid() {
		return bestAggregatedBid != null;
	}

	public MarketDataEntry getBestAggregatedOffer() {
		return bestAggregatedOffer;
	}

	public void setBestAggregatedOffer(MarketDataEntry value) {
		bestAggregatedOffer = value;
	}

	public boolean isSetBestAggregatedOffer() {
		return bestAggregatedOffer != null;
	}

	/**
	 * Returns the live list, not a copy: changes made through it show in this snapshot, in equals
	 * and in toString.
	 */
	public List<MarketDataEntry> getBidEntries() {
		return bidEntries;
	}

	/**
	 * Copies the elements into a new ArrayList, so later changes to the caller's list do not reach
	 * this snapshot; null gives an empty list rather than a null field.
	 */
	public void setBidEntries(List<MarketDataEntry> values) {
		bidEntries = values == null ? new ArrayList<MarketDataEntry>() : new ArrayList<MarketDataEntry>(values);
	}

	/**
	 * Appends at the end; an entry already in the list is added again, not merged.
	 */
	public void addBidEntry(MarketDataEntry value) {
		bidEntries.add(value);
	}

	public int getBidEntryCount() {
		return bidEntries.size();
	}

	public List<MarketDataEntry> getOfferEntries() {
		return offerEntries;
	}

	public void setOfferEntries(List<MarketDataEntry> values) {
		offerEntries = values == null ? new ArrayList<MarketDataEntry>() : new ArrayList<MarketDataEntry>(values);
	}

	public void addOfferEntry(MarketDataEntry value) {
		offerEntries.add(value);
	}

	public int getOfferEntryCount() {
		return offerEntries.size();
	}

	public Price getOpenPx() {
		return openPx;
	}

	public void setOpenPx(Price value) {
		openPx = value;
	}

	public boolean isSetOpenPx() {
		return openPx != null;
	}

	public Price getHighPx() {
		return highPx;
	}

	public void setHighPx(Price value) {
		highPx = value;
	}

	public boolean isSetHighPx() {
		return highPx != null;
	}

	public Price getLowPx() {
		return lowPx;
	}

	public void setLowPx(Price value) {
		lowPx = value;
	}

	public boolean isSetLowPx() {
		return lowPx != null;
	}

	public Price getClosePx() {
		return closePx;
	}

	public void setClosePx(Price value) {
		closePx = value;
	}

	public boolean isSetClosePx() {
		return closePx != null;
	}

	public Price getNotNullClosePx() {
		return notNullClosePx;
	}

	public void setNotNullClosePx(Price value) {
		notNullClosePx = value;
	}

	public boolean isSetNotNullClosePx() {
		return notNullClosePx != null;
	}

	public Price getLastPx() {
		return lastPx;
	}

	public void setLastPx(Price value) {
		lastPx = value;
	}

	public boolean isSetLastPx() {
		return lastPx != null;
	}

	public Quantity getLastSize() {
		return lastSize;
	}

	public void setLastSize(Quantity value) {
		lastSize = value;
	}

	public boolean isSetLastSize() {
		return lastSize != null;
	}

	public Quantity getVol() {
		return vol;
	}

	public void setVol(Quantity value) {
		vol = value;
	}

	public boolean isSetVol() {
		return vol != null;
	}

	public MovingDirection getLastPxDirection() {
		return lastPxDirection;
	}

	public void setLastPxDirection(MovingDirection value) {
		lastPxDirection = value;
	}

	public boolean isSetLastPxDirection() {
		return lastPxDirection != null;
	}

	public Quantity getLastNegoSize() {
		return lastNegoSize;
	}

	public void setLastNegoSize(Quantity value) {
		lastNegoSize = value;
	}

	public boolean isSetLastNegoSize() {
		return lastNegoSize != null;
	}

	public MovingDirection getLastNegoPxDirection() {
		return lastNegoPxDirection;
	}

	public void setLastNegoPxDirection(MovingDirection value) {
		lastNegoPxDirection = value;
	}

	public boolean isSetLastNegoPxDirection() {
		return lastNegoPxDirection != null;
	}

	public DateField getLastTradeDate() {
		return lastTradeDate;
	}

	public void setLastTradeDate(DateField value) {
		lastTradeDate = value;
	}

	public boolean isSetLastTradeDate() {
		return lastTradeDate != null;
	}

	public LocalTradingStatus getLocalTradingStatus() {
		return localTradingStatus;
	}

	public void setLocalTradingStatus(LocalTradingStatus value) {
		localTradingStatus = value;
	}

	public boolean isSetLocalTradingStatus() {
		return localTradingStatus != null;
	}

	public NegotiationID getNegotiationID() {
		return negotiationID;
	}

	public void setNegotiationID(NegotiationID value) {
		negotiationID = value;
	}

	public boolean isSetNegotiationID() {
		return negotiationID != null;
	}

	public NegotiationState getNegotiationState() {
		return negotiationState;
	}

	public void setNegotiationState(NegotiationState value) {
		negotiationState = value;
	}

	public boolean isSetNegotiationState() {
		return negotiationState != null;
	}

	/**
	 * Null, whether never set or cleared by a subclass, reads as false.
	 */
	public boolean getLocallyTradableMDS() {
		return locallyTradableMDS == null ? false : locallyTradableMDS;
	}

	public void setLocallyTradableMDS(boolean value) {
		locallyTradableMDS = value;
	}

	public boolean isSetLocallyTradableMDS() {
		return locallyTradableMDS != null;
	}

	public boolean getWithBestAggregated() {
		return withBestAggregated == null ? false : withBestAggregated;
	}

	public void setWithBestAggregated(boolean value) {
		withBestAggregated = value;
	}

	public boolean isSetWithBestAggregated() {
		return withBestAggregated != null;
	}

	public boolean getWithTradeInformation() {
		return withTradeInformation == null ? false : withTradeInformation;
	}

	public void setWithTradeInformation(boolean value) {
		withTradeInformation = value;
	}

	public boolean isSetWithTradeInformation() {
		return withTradeInformation != null;
	}

	public List<InstrumentStats> getInstrumentStatsList() {
		return instrumentStatsList;
	}

	/**
	 * Same copying rule as setBidEntries: a new list of the given elements, or an empty one for
	 * null.
	 */
	public void setInstrumentStatsList(List<InstrumentStats> values) {
		instrumentStatsList = values == null ? new ArrayList<InstrumentStats>() : new ArrayList<InstrumentStats>(values);
	}

	public int getInstrumentStatsCount() {
		return instrumentStatsList.size();
	}

	public List<TradeInformation> getTradeInformations() {
		return tradeInformations;
	}

	public void setTradeInformations(List<TradeInformation> values) {
		tradeInformations = values == null ? new ArrayList<TradeInformation>() : new ArrayList<TradeInformation>(values);
	}

	public int getTradeInformationCount() {
		return tradeInformations.size();
	}

	/**
	 * Appends the given entries after the current ones in their order; a null argument throws
	 * NullPointerException from addAll.
	 */
	public void appendBidEntries(List<MarketDataEntry> values) {
		bidEntries.addAll(values);
	}

	public void appendOfferEntries(List<MarketDataEntry> values) {
		offerEntries.addAll(values);
	}

	@Override
	public MarketDataSnapshot clone() {
		// Each of the four lists is replaced by a new ArrayList holding the same element
		// references, so adding or removing entries in the copy does not change the original,
		// while the entry objects stay shared.
		MarketDataSnapshot copy = (MarketDataSnapshot) super.clone();
		copy.bidEntries = new ArrayList<>(bidEntries);
		copy.offerEntries = new ArrayList<>(offerEntries);
		copy.instrumentStatsList = new ArrayList<>(instrumentStatsList);
		copy.tradeInformations = new ArrayList<>(tradeInformations);
		return copy;
	}

	/**
	 * Both sides of equals build this array in the same order, so element i always compares the
	 * same field; a field left out of it is ignored by equals.
	 */
	private Object[] content() {
		return new Object[] { securityDefinition, mdReqID, client, rfqid, clientRFQID, distrib, subscriptionType, depthType,
				conflationEnabled, conflationPeriod, conflationType, trigger, triggerID, spreadGroupID, text, timeStamp, lastContributor,
				bestAggregatedBid, bestAggregatedOffer, bidEntries, offerEntries, openPx, highPx, lowPx, closePx, notNullClosePx, lastPx,
				lastSize, vol, lastPxDirection, lastNegoSize, lastNegoPxDirection, lastTradeDate, localTradingStatus, negotiationID,
				negotiationState, locallyTradableMDS, withBestAggregated, withTradeInformation, instrumentStatsList, tradeInformations };
	}

	/**
	 * Same content: every field and custom field; the routing is not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Compares exact classes, so a MarketDataSnapshot and an instance of a subclass are never
		// equal even with the same content.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		MarketDataSnapshot other = (MarketDataSnapshot) obj;
		// Arrays.equals calls equals on each pair, so lists match only with equal elements in the
		// same order; for example bids [A, B] and [B, A] make two snapshots unequal. Custom fields
		// must also match.
		return Arrays.equals(content(), other.content()) && getCustomFields().equals(other.getCustomFields());
	}

	@Override
	public int hashCode() {
		// Uses only two of the compared fields, which keeps it consistent with equals: equal
		// snapshots share both. Two snapshots for the same security and request that differ only
		// in their bid entries get the same hash but are not equal.
		return Objects.hash(securityDefinition, mdReqID);
	}

	@Override
	public String toString() {
		// Each set field is written as ", name=value"; null fields and empty lists are skipped.
		StringBuilder sb = new StringBuilder();
		if (securityDefinition != null) {
			sb.append(", securityDefinition=").append(securityDefinition);
		}
		if (mdReqID != null) {
			sb.append(", mdReqID=").append(mdReqID);
		}
		if (client != null) {
			sb.append(", client=").append(client);
		}
		if (rfqid != null) {
			sb.append(", rfqid=").append(rfqid);
		}
		if (clientRFQID != null) {
			sb.append(", clientRFQID=").append(clientRFQID);
		}
		if (distrib != null) {
			sb.append(", distrib=").append(distrib);
		}
		if (subscriptionType != null) {
			sb.append(", subscriptionType=").append(subscriptionType);
		}
		if (depthType != null) {
			sb.append(", depthType=").append(depthType);
		}
		if (conflationEnabled != null) {
			sb.append(", conflationEnabled=").append(conflationEnabled);
		}
		if (conflationPeriod != null) {
			sb.append(", conflationPeriod=").append(conflationPeriod);
		}
		if (conflationType != null) {
			sb.append(", conflationType=").append(conflationType);
		}
		if (trigger != null) {
			sb.append(", trigger=").append(trigger);
		}
		if (triggerID != null) {
			sb.append(", triggerID=").append(triggerID);
		}
		if (spreadGroupID != null) {
			sb.append(", spreadGroupID=").append(spreadGroupID);
		}
		if (text != null) {
			sb.append(", text=").append(text);
		}
		if (timeStamp != null) {
			sb.append(", timeStamp=").append(timeStamp);
		}
		if (lastContributor != null) {
			sb.append(", lastContributor=").append(lastContributor);
		}
		if (bestAggregatedBid != null) {
			sb.append(", bestAggregatedBid=").append(bestAggregatedBid);
		}
		if (bestAggregatedOffer != null) {
			sb.append(", bestAggregatedOffer=").append(bestAggregatedOffer);
		}
		// An empty list is left out, just as a null field is.
		if (!bidEntries.isEmpty()) {
			sb.append(", bidEntries=").append(bidEntries);
		}
		if (!offerEntries.isEmpty()) {
			sb.append(", offerEntries=").append(offerEntries);
		}
		if (openPx != null) {
			sb.append(", openPx=").append(openPx);
		}
		if (highPx != null) {
			sb.append(", highPx=").append(highPx);
		}
		if (lowPx != null) {
			sb.append(", lowPx=").append(lowPx);
		}
		if (closePx != null) {
			sb.append(", closePx=").append(closePx);
		}
		if (notNullClosePx != null) {
			sb.append(", notNullClosePx=").append(notNullClosePx);
		}
		if (lastPx != null) {
			sb.append(", lastPx=").append(lastPx);
		}
		if (lastSize != null) {
			sb.append(", lastSize=").append(lastSize);
		}
		if (vol != null) {
			sb.append(", vol=").append(vol);
		}
		if (lastPxDirection != null) {
			sb.append(", lastPxDirection=").append(lastPxDirection);
		}
		if (lastNegoSize != null) {
			sb.append(", lastNegoSize=").append(lastNegoSize);
		}
		if (lastNegoPxDirection != null) {
			sb.append(", lastNegoPxDirection=").append(lastNegoPxDirection);
		}
		if (lastTradeDate != null) {
			sb.append(", lastTradeDate=").append(lastTradeDate);
		}
		if (localTradingStatus != null) {
			sb.append(", localTradingStatus=").append(localTradingStatus);
		}
		if (negotiationID != null) {
			sb.append(", negotiationID=").append(negotiationID);
		}
		if (negotiationState != null) {
			sb.append(", negotiationState=").append(negotiationState);
		}
		if (locallyTradableMDS != null) {
			sb.append(", locallyTradableMDS=").append(locallyTradableMDS);
		}
		if (withBestAggregated != null) {
			sb.append(", withBestAggregated=").append(withBestAggregated);
		}
		if (withTradeInformation != null) {
			sb.append(", withTradeInformation=").append(withTradeInformation);
		}
		if (!instrumentStatsList.isEmpty()) {
			sb.append(", instrumentStatsList=").append(instrumentStatsList);
		}
		if (!tradeInformations.isEmpty()) {
			sb.append(", tradeInformations=").append(tradeInformations);
		}
		// substring(2) drops the leading ", " of the first field. With only mdReqID and text set,
		// the result is MarketDataSnapshot{mdReqID=..., text=...}; with nothing set it is
		// MarketDataSnapshot{}.
		return "MarketDataSnapshot{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
