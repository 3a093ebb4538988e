/*
 * Holds the pending, not yet applied values of an order (identifiers, side, quantities, prices,
 * timing, iceberg and pegging settings, condition lists and free-form custom fields) behind the
 * PendingData interface. Each value lives in its own transactional holder that is created only
 * when the value is first written, always bound to the same source object given to the
 * constructor. A null holder means the value was never set: getters then return null, zero, false
 * or an empty collection, and the isSet methods report false. The transaction reference is taken
 * on the first setTransaction call and dropped again by commit or rollback.
 */
package com.ixvalio.stm.datamodel;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.BasketID;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.DiscretionOffsetValue;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.PeggingKey;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.STCurrency;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.TradingCondition;
import com.ixvalio.messages.fields.TriggerPriceType;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.AbsoluteDate;
import com.ixvalio.messages.structures.Distrib;
import com.ixvalio.messages.structures.OrchestrationInformation;
import com.ixvalio.messages.structures.PendingData;
import com.ixvalio.messages.structures.PendingDataBean;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.transaction.TransactionalArrayList;
import com.ixvalio.stm.transaction.TransactionalBool;
import com.ixvalio.stm.transaction.TransactionalField;
import com.ixvalio.stm.transaction.TransactionalHashMap;
import com.ixvalio.stm.transaction.TransactionalInt;
import com.ixvalio.stm.transaction.TransactionalLong;
import com.ixvalio.stm.transaction.TransactionalObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PendingDataImpl implements PendingData, TransactionalObject {
	/**
	 * Every holder field below starts null and is created by its setter on first write; null is
	 * the only "unset" marker the isSet methods test.
	 */
	private TransactionalField<ClientOrderID> origClientOrderID;
	private TransactionalField<Side> side;
	private TransactionalField<ClientOrderID> clientOrderID;
	private TransactionalField<SecurityDefinition> securityDefinition;
	private TransactionalField<OrchestrationInformation> orchestrationInformation;
	private TransactionalField<Distrib> distrib;
	private TransactionalField<OrdType> ordType;
	private TransactionalArrayList<TradingCondition> tradingConditions;
	private TransactionalField<AbsoluteDate> goodAfterTime;
	private TransactionalField<String> reason;
	private TransactionalField<DateField> timeOut;
	private TransactionalField<Quantity> icebergPeak;
	private TransactionalField<Quantity> quantity;
	private TransactionalField<TriggerPriceType> triggerPriceType;
	private TransactionalField<DiscretionOffsetValue> discretionOffsetValue;
	private TransactionalField<Quantity> leavesQty;
	/**
	 * Current transaction, kept from the first setTransaction call until commit or rollback clears
	 * it.
	 */
	private AbstractTransaction transaction;
	/**
	 * Passed to every holder and to the custom field map when they are created, so all of them
	 * share this one owner.
	 */
	private final TransactionalObject source;

	private TransactionalField<Price> stopPrice, decimalPrice;
	/**
	 * Created by the first custom field write; the read methods treat a null map as having no
	 * custom fields.
	 */
	private TransactionalHashMap<String, Object> customFields;
	private TransactionalField<TimeInForce> timeInForce;
	private TransactionalField<STCurrency> currency;
	private TransactionalField<PeggingKey> peggingKey;

	/**
	 * Primitive values use typed holders; their getters fall back to 0 or false while the holder
	 * is absent.
	 */
	private TransactionalInt icebergRefillPeriod;
	private TransactionalBool dark;
	private TransactionalLong acknowledgeOnTradeTimeout;
	private TransactionalField<String> counterpartMsg;
	private TransactionalField<UserID> client;
	private TransactionalField<BasketID> basketID;
	private TransactionalArrayList<ExecutionCondition> executionConditions;
	private TransactionalField<Quantity> minimumQuantity;

	/**
	 * Creates no holders, so a new instance reports every field as unset until a setter runs.
	 */
	public PendingDataImpl(final TransactionalObject source) {
		this.source = source;
	}

	/**
	 * Creates the map on first use, then passes the pair to put unchanged; unlike
	 * forceCustomField, a null value is handed to put rather than turned into a removal.
	 */
	public void setCustomField(final String key, final Object o) throws IllegalArgumentException {
		if (customFields == null) {
			customFields = new TransactionalHashMap<String, Object>(source);
		}
		customFields.put(key, o);
	}

	@Override
	public void forceCustomField(final String key, final Object o) throws IllegalArgumentException {
		if (customFields == null) {
			customFields = new TransactionalHashMap<String, Object>(source);
		}
		// A null value removes the key instead of storing it, so forceCustomField(k, null) after
		// forceCustomField(k, x) leaves k absent and hasCustomField(k) false.
		if (o == null) {
			customFields.remove(key);
		} else {
			customFields.put(key, o);
		}
	}

	/**
	 * Returns null both when the map was never created and when the key is absent; hasCustomField
	 * tells the two apart from a stored null value.
	 */
	public Object getCustomField(final String key) {
		if (customFields == null) {
			return null;
		}
		return customFields.get(key);
	}

	@Override
	public boolean hasCustomFields() {
		if (customFields == null) {
			return false;
		}

		// After clearCustomFields the map still exists but is empty, so this returns false just as
		// it does before any custom field is set.
		return !customFields.isEmpty();
	}

	public boolean hasCustomField(final String key) {
		if (customFields == null) {
			return false;
		}
		// Same check as isCustomField below; both return false while no map exists.
		return customFields.containsKey(key);
	}

	@Override
	public Set<Map.Entry<String, Object>> getCustomFields() {
		if (customFields == null) {
			// Returns an immutable empty set instead of creating the map, so reading never
			// allocates.
			return Collections.emptySet();
		}
		return customFields.entrySet();
	}

	public boolean isCustomField(final String field) {
		if (customFields == null) {
			return false;
		}
		return customFields.containsKey(field);
	}

	@Override
	public void copyCustomFieldsFrom(final StructureInterface message) {
		// Merges the message's custom fields into this object: keys in both take the message's
		// value and keys only here stay; for example {a=1,b=2} merged with {b=3,c=4} gives
		// {a=1,b=3,c=4}.
		final Set<Map.Entry<String, Object>> set = message.getCustomFields();
		// Returning before the map is created keeps an object with no custom fields free of an
		// empty map when the source has none either.
		if (set.isEmpty()) {
			return;
		}
		if (customFields == null) {
			customFields = new TransactionalHashMap<String, Object>(source);
		}
		for (final Map.Entry<String, Object> entry : set) {
			customFields.put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void clearCustomFields() {
		if (customFields == null) {
			return;
		}
		// Empties the map but keeps the instance, so later writes reuse it.
		customFields.clear();
	}

	@Override
	public short getCodecType() {
		// A fixed codec type constant, the same for every instance.
		return 13;
	}

	@Override
	public ClientOrderID getClientOrderID() {
		// Getters follow one pattern: read the holder when it exists, otherwise return null
		// without creating it.
		if (clientOrderID != null) {
			return clientOrderID.get();
		}
		return null;
	}

	public void setClientOrderID(final ClientOrderID clientOrderID) {
		// Setters follow one pattern: create the holder bound to source on first use, then store
		// the value; storing null still leaves the holder in place, so the matching isSet method
		// returns true afterwards.
		if (this.clientOrderID == null) {
			this.clientOrderID = new TransactionalField<ClientOrderID>(source);
		}
		this.clientOrderID.set(clientOrderID);
	}

	@Override
	public ClientOrderID getOrigClientOrderID() {
		if (origClientOrderID != null) {
			return origClientOrderID.get();
		}
		return null;
	}

	public void setOrigClientOrderID(final ClientOrderID origClientOrderID) {
		if (this.origClientOrderID == null) {
			this.origClientOrderID = new TransactionalField<ClientOrderID>(source);
		}
		this.origClientOrderID.set(origClientOrderID);
	}

	@Override
	public Quantity getQty() {
		if (quantity != null) {
			return quantity.get();
		}
		return null;
	}

	public void setQty(final Quantity quantity) {
		if (this.quantity == null) {
			this.quantity = new TransactionalField<Quantity>(source);
		}
		this.quantity.set(quantity);
	}

	/**
	 * Same lazy read as the overridden getters, for the quantity still outstanding.
	 */
	public Quantity getLeavesQty() {
		if (leavesQty != null) {
			return leavesQty.get();
		}
		return null;
	}

	public void setLeavesQty(final Quantity leavesQty) {
		if (this.leavesQty == null) {
			this.leavesQty = new TransactionalField<Quantity>(source);
		}
		this.leavesQty.set(leavesQty);
	}

	@Override
	public Price getDecimalPrice() {
		if (decimalPrice != null) {
			return decimalPrice.get();
		}
		return null;
	}

	public void setDecimalPrice(final Price price) {
		if (decimalPrice == null) {
			decimalPrice = new TransactionalField<Price>(source);
		}
		decimalPrice.set(price);
	}

	/**
	 * Specified the expiration date-time.
	 *
	 * @return date/time to cancel order.
	 */
	@Override
	public DateField getTimeout() {
		if (timeOut != null) {
			return timeOut.get();
		}
		return null;
	}

	/**
	 * Specifies the expiration date-time.
	 *
	 * @param timeout
	 *            date/time to cancel order.
	 */
	public void setTimeout(final DateField timeout) {
		if (timeOut == null) {
			timeOut = new TransactionalField<DateField>(source);
		}
		timeOut.set(timeout);
	}

	@Override
	public Quantity getIcebergPeak() {
		if (icebergPeak != null) {
			return icebergPeak.get();
		}
		return null;
	}

	public void setIcebergPeak(final Quantity icebergPeak) {
		if (this.icebergPeak == null) {
			this.icebergPeak = new TransactionalField<Quantity>(source);
		}
		this.icebergPeak.set(icebergPeak);
	}

	@Override
	public boolean getDark() {
		// Returns false while unset, so setDark(false) gives the same result here but makes
		// isSetDark true.
		if (dark != null) {
			return dark.get();
		}
		return false;
	}

	public void setDark(final boolean dark) {
		if (this.dark == null) {
			this.dark = new TransactionalBool(source);
		}
		this.dark.set(dark);
	}

	@Override
	public PeggingKey getPeggingKey() {
		if (peggingKey != null) {
			return peggingKey.get();
		}
		return null;
	}

	public void setPeggingKey(final PeggingKey peggingKey) {
		if (this.peggingKey == null) {
			this.peggingKey = new TransactionalField<PeggingKey>(source);
		}
		this.peggingKey.set(peggingKey);
	}

	@Override
	public Quantity getMinimumQuantity() {
		if (minimumQuantity != null) {
			return minimumQuantity.get();
		}
		return null;
	}

	public void setMinimumQuantity(final Quantity minimumQuantity) {
		if (this.minimumQuantity == null) {
			this.minimumQuantity = new TransactionalField<Quantity>(source);
		}
		this.minimumQuantity.set(minimumQuantity);
	}

	@Override
	public Price getStopPrice() {
		if (stopPrice != null) {
			return stopPrice.get();
		}
		return null;
	}

	public void setStopPrice(final Price stopPrice) {
		if (this.stopPrice == null) {
			this.stopPrice = new TransactionalField<Price>(source);
		}
		this.stopPrice.set(stopPrice);
	}

	@Override
	public OrdType getOrdType() {
		if (ordType != null) {
			return ordType.get();
		}
		return null;
	}

	public void setOrdType(final OrdType ordType) {
		if (this.ordType == null) {
			this.ordType = new TransactionalField<OrdType>(source);
		}
		this.ordType.set(ordType);
	}

	@Override
	public TimeInForce getTimeInForce() {
		if (timeInForce != null) {
			return timeInForce.get();
		}
		return null;
	}

	public void setTimeInForce(final TimeInForce timeInForce) {
		if (this.timeInForce == null) {
			this.timeInForce = new TransactionalField<TimeInForce>(source);
		}
		this.timeInForce.set(timeInForce);
	}

	@Override
	public STCurrency getCurrency() {
		if (currency != null) {
			return currency.get();
		}
		return null;
	}

	public void setCurrency(final STCurrency currency) {
		if (this.currency == null) {
			this.currency = new TransactionalField<STCurrency>(source);
		}
		this.currency.set(currency);
	}

	@Override
	public void setTransaction(final AbstractTransaction transaction) {
		// Only the first call while no transaction is held takes effect; a second call with
		// another transaction is ignored until commit or rollback reset the field to null.
		if (this.transaction == null) {
			this.transaction = transaction;
		}
	}

	@Override
	public AbstractTransaction getTransaction() {
		return transaction;
	}

	@Override
	public void commit() {
		// Clears only the transaction reference; the field holders are not touched here.
		transaction = null;
	}

	@Override
	public void rollback() {
		// Same effect as commit: no held values are restored in this method.
		transaction = null;
	}

	@Override
	public PendingDataImpl clone() {
		return this;
	}

	public boolean isSetClientOrderID() {
		// The isSet methods test whether the holder exists, not whether its value is non-null.
		return clientOrderID != null;
	}

	public boolean isSetOrigClientOrderID() {
		return origClientOrderID != null;
	}

	public boolean isSetQty() {
		return quantity != null;
	}

	public boolean isSetLeavesQty() {
		return leavesQty != null;
	}

	public boolean isSetDecimalPrice() {
		return decimalPrice != null;
	}

	public boolean isSetTimeout() {
		return timeOut != null;
	}

	public boolean isSetIcebergPeak() {
		return icebergPeak != null;
	}

	@Override
	public boolean isSetDark() {
		return dark != null;
	}

	public boolean isSetMinimumQuantity() {
		return minimumQuantity != null;
	}

	public boolean isSetStopPrice() {
		return stopPrice != null;
	}

	public boolean isSetOrdType() {
		return ordType != null;
	}

	public boolean isSetTimeInForce() {
		return timeInForce != null;
	}

	public boolean isSetCurrency() {
		return currency != null;
	}

	@Override
	public boolean isSetPeggingKey() {
		return peggingKey != null;
	}

	@Override
	public String toString() {
		// Formatting is delegated to PendingDataBean so both kinds of pending data print the same
		// way.
		return PendingDataBean.toString(this);
	}

	public boolean isSetAcknowledgeOnTradeTimeout() {
		return acknowledgeOnTradeTimeout != null;
	}

	public long getAcknowledgeOnTradeTimeout() {
		// Returns 0 while unset; setAcknowledgeOnTradeTimeout(0) keeps this result at 0 but makes
		// isSetAcknowledgeOnTradeTimeout true.
		if (acknowledgeOnTradeTimeout != null) {
			return acknowledgeOnTradeTimeout.get();
		}
		return 0;
	}

	public void setAcknowledgeOnTradeTimeout(final long value) {
		if (acknowledgeOnTradeTimeout == null) {
			// The holder starts at 0 and is overwritten at once by the requested value.
			acknowledgeOnTradeTimeout = new TransactionalLong(0, source);
		}
		acknowledgeOnTradeTimeout.set(value);
	}

	public boolean isSetBasketID() {
		return basketID != null;
	}

	public BasketID getBasketID() {
		if (basketID != null) {
			return basketID.get();
		}
		return null;
	}

	public void setBasketID(final BasketID value) {
		if (basketID == null) {
			basketID = new TransactionalField<BasketID>(source);
		}
		basketID.set(value);
	}

	public boolean isSetClient() {
		return client != null;
	}

	public UserID getClient() {
		if (client != null) {
			return client.get();
		}
		return null;
	}

	public void setClient(final UserID value) {
		if (client == null) {
			client = new TransactionalField<UserID>(source);
		}
		client.set(value);
	}

	public boolean isSetCounterpartMsg() {
		return counterpartMsg != null;
	}

	public String getCounterpartMsg() {
		if (counterpartMsg != null) {
			return counterpartMsg.get();
		}
		return null;
	}

	public void setCounterpartMsg(final String counterpartMsg) {
		if (this.counterpartMsg == null) {
			this.counterpartMsg = new TransactionalField<String>(source);
		}
		this.counterpartMsg.set(counterpartMsg);
	}

	public boolean isSetDiscretionOffsetValue() {
		return discretionOffsetValue != null;
	}

	@Override
	public DiscretionOffsetValue getDiscretionOffsetValue() {
		if (discretionOffsetValue != null) {
			return discretionOffsetValue.get();
		}
		return null;
	}

	public void setDiscretionOffsetValue(final DiscretionOffsetValue discretionOffsetValue) {
		if (this.discretionOffsetValue == null) {
			this.discretionOffsetValue = new TransactionalField<DiscretionOffsetValue>(source);
		}
		this.discretionOffsetValue.set(discretionOffsetValue);
	}

	public boolean isSetDistrib() {
		return distrib != null;
	}

	public Distrib getDistrib() {
		if (distrib != null) {
			return distrib.get();
		}
		return null;
	}

	public void setDistrib(final Distrib distrib) {
		if (this.distrib == null) {
			this.distrib = new TransactionalField<Distrib>(source);
		}
		this.distrib.set(distrib);
	}

	public boolean isSetExecutionConditions() {
		return executionConditions != null;
	}

	public void setExecutionConditions(final List<ExecutionCondition> executionConditions) {
		if (this.executionConditions == null) {
			this.executionConditions = new TransactionalArrayList<ExecutionCondition>(source);
		}
		// Hands the whole list to the holder's set, whereas setTradingConditions clears and
		// re-adds element by element.
		this.executionConditions.set(executionConditions);
	}

	public int getExecutionConditionCount() {
		// Reports 0 while the list holder is absent, without creating it.
		if (executionConditions == null) {
			return 0;
		}
		return executionConditions.size();
	}

	public boolean hasExecutionCondition(final ExecutionCondition executionCondition) {
		if (executionConditions == null) {
			return false;
		}
		return executionConditions.contains(executionCondition);
	}

	public List<ExecutionCondition> getExecutionConditions() {
		if (executionConditions == null) {
			// Returns an immutable empty list while unset instead of creating the holder.
			return Collections.emptyList();
		}
		return executionConditions.get();
	}

	public void setExecutionCondition(final ExecutionCondition executionCondition) {
		if (executionConditions == null) {
			this.executionConditions = new TransactionalArrayList<ExecutionCondition>(source);
		}
		// Replaces any existing entries with the single condition: [A, B] followed by
		// setExecutionCondition(C) leaves [C].
		this.executionConditions.clear();
		executionConditions.add(executionCondition);
	}

	public void appendExecutionConditions(final List<ExecutionCondition> executionCondition) {
		if (executionConditions == null) {
			this.executionConditions = new TransactionalArrayList<ExecutionCondition>(source);
		}
		// Adds the given conditions after the current ones without clearing: [A] followed by
		// appendExecutionConditions([B, C]) gives [A, B, C].
		this.executionConditions.addAll(executionCondition);
	}

	public void addExecutionCondition(final ExecutionCondition executionCondition) {
		if (executionConditions == null) {
			this.executionConditions = new TransactionalArrayList<ExecutionCondition>(source);
		}
		executionConditions.add(executionCondition);
	}

	public void removeExecutionCondition(final ExecutionCondition executionCondition) {
		// Removing from an unset list does nothing and does not create the holder.
		if (executionConditions == null) {
			return;
		}
		// A null argument is ignored here, unlike removeTradingCondition, which passes its
		// argument straight to the list.
		if (executionCondition != null) {
			executionConditions.remove(executionCondition);
		}
	}

	public boolean isSetIcebergRefillPeriod() {
		return icebergRefillPeriod != null;
	}

	public int getIcebergRefillPeriod() {
		if (icebergRefillPeriod != null) {
			// The holder's get yields an Integer that may be null; that case maps to 0, the same
			// result as an unset holder.
			final Integer tmp = icebergRefillPeriod.get();
			return tmp == null ? 0 : tmp.intValue();
		}
		return 0;
	}

	public void setIcebergRefillPeriod(final int value) {
		if (icebergRefillPeriod == null) {
			// The holder starts at 0 and is overwritten at once by the requested value.
			icebergRefillPeriod = new TransactionalInt(0, source);
		}
		icebergRefillPeriod.set(value);
	}

	public boolean isSetOrchestrationInformation() {
		return orchestrationInformation != null;
	}

	public OrchestrationInformation getOrchestrationInformation() {
		if (orchestrationInformation != null) {
			return orchestrationInformation.get();
		}
		return null;
	}

	public void setOrchestrationInformation(final OrchestrationInformation orchestrationInformation) {
		if (this.orchestrationInformation == null) {
			this.orchestrationInformation = new TransactionalField<OrchestrationInformation>(source);
		}
		this.orchestrationInformation.set(orchestrationInformation);
	}

	public boolean isSetTradingConditions() {
		return tradingConditions != null;
	}

	public void setTradingConditions(final List<TradingCondition> tradingConditions) {
		if (this.tradingConditions == null) {
			this.tradingConditions = new TransactionalArrayList<TradingCondition>(source);
		}

		// Clearing before addAll makes this a full replacement of the contents while keeping the
		// same holder instance.
		this.tradingConditions.clear();
		this.tradingConditions.addAll(tradingConditions);
	}

	public int getTradingConditionCount() {
		if (tradingConditions == null) {
			return 0;
		}
		return tradingConditions.size();
	}

	public boolean hasTradingCondition(final TradingCondition tradingCondition) {
		if (tradingConditions == null) {
			return false;
		}
		return tradingConditions.contains(tradingCondition);
	}

	public List<TradingCondition> getTradingConditions() {
		if (tradingConditions == null) {
			return Collections.emptyList();
		}
		return tradingConditions.get();
	}

	public void setTradingCondition(final TradingCondition tradingCondition) {
		if (tradingConditions == null) {
			tradingConditions = new TransactionalArrayList<TradingCondition>(source);
		}
		// Replaces the contents with exactly one condition: [A, B] followed by
		// setTradingCondition(C) leaves [C].
		tradingConditions.clear();
		tradingConditions.add(tradingCondition);
	}

	public void appendTradingConditions(final List<TradingCondition> tradingCondition) {
		if (tradingConditions == null) {
			tradingConditions = new TransactionalArrayList<TradingCondition>(source);
		}
		// Adds to the end without clearing: [A] followed by appendTradingConditions([B]) gives [A,
		// B].
		tradingConditions.addAll(tradingCondition);
	}

	public void addTradingCondition(final TradingCondition tradingCondition) {
		if (tradingConditions == null) {
			tradingConditions = new TransactionalArrayList<TradingCondition>(source);
		}
		tradingConditions.add(tradingCondition);
	}

	public void removeTradingCondition(final TradingCondition tradingCondition) {
		// Removing from an unset list does nothing and does not create the holder.
		if (tradingConditions == null) {
			return;
		}
		// The argument is passed through unchecked, null included.
		tradingConditions.remove(tradingCondition);
	}

	public boolean isSetTriggerPriceType() {
		return triggerPriceType != null;
	}

	public TriggerPriceType getTriggerPriceType() {
		if (triggerPriceType != null) {
			return triggerPriceType.get();
		}
		return null;
	}

	public void setTriggerPriceType(final TriggerPriceType triggerPriceType) {
		if (this.triggerPriceType == null) {
			this.triggerPriceType = new TransactionalField<TriggerPriceType>(source);
		}
		this.triggerPriceType.set(triggerPriceType);
	}

	@Override
	public boolean isSetSecurityDefinition() {
		return securityDefinition != null;
	}

	@Override
	public SecurityDefinition getSecurityDefinition() {
		if (securityDefinition != null) {
			return securityDefinition.get();
		}
		return null;
	}

	public void setSecurityDefinition(final SecurityDefinition securityDefinition) {
		if (this.securityDefinition == null) {
			this.securityDefinition = new TransactionalField<SecurityDefinition>(source);
		}
		this.securityDefinition.set(securityDefinition);
	}

	@Override
	public boolean isSetSide() {
		return side != null;
	}

	@Override
	public Side getSide() {
		if (side != null) {
			return side.get();
		}
		return null;
	}

	public void setSide(final Side side) {
		if (this.side == null) {
			this.side = new TransactionalField<Side>(source);
		}
		this.side.set(side);
	}

	public boolean isSetReason() {
		return reason != null;
	}

	public String getReason() {
		if (reason != null) {
			return reason.get();
		}
		return null;
	}

	public void setReason(final String reason) {
		if (this.reason == null) {
			this.reason = new TransactionalField<String>(source);
		}
		this.reason.set(reason);
	}

	public boolean isSetGoodAfterTime() {
		return goodAfterTime != null;
	}

	public AbsoluteDate getGoodAfterTime() {
		if (goodAfterTime != null) {
			return goodAfterTime.get();
		}
		return null;
	}

	public void setGoodAfterTime(final AbsoluteDate absoluteDate) {
		// Same lazy creation as the other setters; the parameter name differs but the value is
		// stored unchanged.
		if (goodAfterTime == null) {
			goodAfterTime = new TransactionalField<AbsoluteDate>(source);
		}
		goodAfterTime.set(absoluteDate);
	}

}
