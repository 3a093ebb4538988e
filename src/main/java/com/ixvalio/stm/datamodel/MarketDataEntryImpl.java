/*
 * Holds one market data entry whose attributes each sit in their own transactional wrapper
 * (TransactionalField, TransactionalInt, TransactionalBool or TransactionalArrayList). A wrapper
 * is created on the first setter call and bound to the TransactionalObject given to the
 * constructor. Custom fields live in a TransactionalHashMap built eagerly on that same source.
 * Getters fall back to null, false, 0 or an empty list while a wrapper is absent, and most isSet
 * methods only report whether a wrapper exists. The transaction reference is held once until
 * commit or rollback clears it, and copying and printing are handed to MarketDataEntryUtil and
 * MarketDataEntryBean.
 */
package com.ixvalio.stm.datamodel;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.MDEntryID;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.STCurrency;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.fields.TradingCondition;
import com.ixvalio.messages.fields.UpdateAction;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataEntryBean;
import com.ixvalio.messages.structures.RemoteInformation;
import com.ixvalio.st.common.data.utils.MarketDataEntryUtil;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.transaction.TransactionalArrayList;
import com.ixvalio.stm.transaction.TransactionalBool;
import com.ixvalio.stm.transaction.TransactionalField;
import com.ixvalio.stm.transaction.TransactionalHashMap;
import com.ixvalio.stm.transaction.TransactionalInt;
import com.ixvalio.stm.transaction.TransactionalObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MarketDataEntryImpl implements MarketDataEntry, TransactionalObject
{

    /**
     * Built in the constructor and final, so unlike the typed attributes it is never null; none of
     * the custom-field methods below check for null.
     */
    private final TransactionalHashMap<String, Object> customFields;

    /**
     * Passes the value to the map unchanged, including null, whereas forceCustomField turns a null
     * value into removal of the key.
     */
    public void setCustomField(final String name, final Object field) throws IllegalArgumentException
    {
        this.customFields.put(name, field);
    }

    /**
     * With a null field the key is removed, so hasCustomField(name) becomes false afterwards
     * instead of reporting a key mapped to null.
     */
    public void forceCustomField(final String name, final Object field) throws IllegalArgumentException
    {
        if (field == null)
        {
            this.customFields.remove(name);
        }
        else
        {
            this.customFields.put(name, field);
        }

    }

    public Object getCustomField(final String name)
    {
        return this.customFields.get(name);
    }

    public boolean hasCustomFields()
    {
        return !this.customFields.isEmpty();
    }

    public boolean hasCustomField(final String name)
    {
        return this.customFields.containsKey(name);
    }

    @Override
    public Set<Map.Entry<String, Object>> getCustomFields()
    {
        return this.customFields.entrySet();
    }

    /**
     * Gives the same answer as hasCustomField; both test only whether the key is present.
     */
    public boolean isCustomField(final String name)
    {
        return this.customFields.containsKey(name);
    }

    @Override
    public void copyCustomFieldsFrom(final StructureInterface msg)
    {
        // The source message must return a non-null set, or isEmpty below throws a
        // NullPointerException.
        final Set<Map.Entry<String, Object>> fields = msg.getCustomFields();
        // An empty source leaves this entry's custom fields untouched.
        if (fields.isEmpty())
        {
            return;
        }

        // Merges rather than replaces: keys found only here are kept, and keys present in both
        // take the source's value. Example: here {a=1, b=2}, source {b=5, c=7}, result {a=1, b=5,
        // c=7}.
        for (final Map.Entry<String, Object> entry : fields)
        {
            this.customFields.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void clearCustomFields()
    {
        this.customFields.clear();
    }

    /**
     * Every attribute wrapper created later is given this same source, so all of the entry's state
     * is tied to one TransactionalObject, which may be a different object from this entry.
     */
    public MarketDataEntryImpl(TransactionalObject source)
    {
        this.source = source;
        this.customFields = new TransactionalHashMap<String, Object>(source);
    }

    @Override
    public short getCodecType()
    {
        return 7;
    }

    /**
     * Stays null until setMDEntryID first runs; isSetMDEntryID tests exactly this.
     */
    private TransactionalField<MDEntryID> mdEntryID;

    @Override
    public MDEntryID getMDEntryID()
    {
        // Returns null both when the ID was never set and when it was set to null; isSetMDEntryID
        // tells the two apart.
        if (this.mdEntryID != null) { return this.mdEntryID.get(); }
        return null;
    }

    @Override
    public void setMDEntryID(final MDEntryID value)
    {
        // Lazy creation keeps unset attributes from allocating a wrapper; the same pattern appears
        // in every setter below.
        if (this.mdEntryID == null)
        {
            this.mdEntryID = new TransactionalField<MDEntryID>(this.source);
        }
        this.mdEntryID.set(value);
    }

    private TransactionalField<Quantity> hiddenQty;

    private TransactionalField<Quantity> inHouseQuantity;

    private TransactionalField<Quantity> reservedQuantity;

    private TransactionalField<UserID> lastOperatorID;

    private TransactionalField<UpdateAction> updateAction;

    private TransactionalField<Quantity> minQty;

    /**
     * Read back as 0 while unset, so callers that must tell "unset" from position 0 should call
     * isSetDepthPosition.
     */
    private TransactionalInt depthPosition;

    private TransactionalField<RemoteInformation> remoteInformation;

    private TransactionalField<UserID> execAuthority;

    private TransactionalField<UserID> client;

    private TransactionalField<String> activationReason;

    /**
     * The four booleans here read as false while unset, which a getter cannot tell apart from an
     * explicit false.
     */
    private TransactionalBool locallyTradable;

    private TransactionalBool active;

    private TransactionalBool indicative;

    private TransactionalBool tiered;

    private TransactionalField<OrderID> orderID;

    /**
     * Timestamp of MarketDataEntry
     */
    private TransactionalField<DateField> timeStamp;

    private TransactionalField<DateField> date;

    private TransactionalField<UserID> owner;

    private TransactionalField<TimeOut> timeout;

    private TransactionalField<Price> price;

    private TransactionalField<Quantity> quantity;

    private TransactionalField<STCurrency> currency;

    /**
     * EntryCount to indicate number of orders in the entry.
     */
    private TransactionalInt orderCount;

    /**
     * Null until a trading-condition mutator other than removeTradingCondition runs; readers treat
     * null as an empty list.
     */
    private TransactionalArrayList<TradingCondition> tradingConditions;

    private TransactionalField<String> mdEntryRefID;

    private final TransactionalObject source;

    @Override
    public boolean isSetIsIndicative()
    {
        // True after any setIsIndicative call, even setIsIndicative(false), because the check is
        // on the wrapper and not on its value.
        if (this.indicative != null) { return true; }
        return false;
    }

    @Override
    public boolean getIsIndicative()
    {
        if (this.indicative != null) { return this.indicative.get(); }
        return false;
    }

    @Override
    public void setIsIndicative(final boolean value)
    {
        if (this.indicative == null)
        {
            // Starts the wrapper at false, then overwrites it with the requested value on the next
            // line.
            this.indicative = new TransactionalBool(false, this.source);
        }
        this.indicative.set(value);
    }

    @Override
    public boolean isSetIsActive()
    {
        if (this.active != null) { return true; }
        return false;
    }

    @Override
    public boolean getIsActive()
    {
        if (this.active != null) { return this.active.get(); }
        return false;
    }

    @Override
    public void setIsActive(final boolean value)
    {
        if (this.active == null)
        {
            this.active = new TransactionalBool(false, this.source);
        }
        this.active.set(value);
    }

    @Override
    public boolean isSetLocallyTradable()
    {
        if (this.locallyTradable != null) { return true; }
        return false;
    }

    @Override
    public boolean getLocallyTradable()
    {
        if (this.locallyTradable != null) { return this.locallyTradable.get(); }
        return false;
    }

    @Override
    public void setLocallyTradable(final boolean value)
    {
        if (this.locallyTradable == null)
        {
            this.locallyTradable = new TransactionalBool(false, this.source);
        }
        this.locallyTradable.set(value);
    }

    public String getActivationReason()
    {
        if (this.activationReason != null) { return this.activationReason.get(); }
        return null;
    }

    @Override
    public void setActivationReason(final String value)
    {
        if (this.activationReason == null)
        {
            this.activationReason = new TransactionalField<String>(this.source);
        }
        this.activationReason.set(value);
    }

    public void setTradingConditions(final List<TradingCondition> value)
    {
        if (this.tradingConditions == null)
        {
            this.tradingConditions = new TransactionalArrayList<TradingCondition>(this.source);
        }
        // Clearing first makes this call replace the list's contents; appendTradingConditions
        // keeps the existing elements instead.
        this.tradingConditions.clear();
        this.tradingConditions.addAll(value);
    }

    @Override
    public int getTradingConditionCount()
    {
        // Reports 0 without creating the list, so reading the count never makes
        // isSetTradingConditions true.
        if (this.tradingConditions == null) { return 0; }
        return this.tradingConditions.size();
    }

    public boolean hasTradingCondition(final TradingCondition elt)
    {
        if (this.tradingConditions == null) { return false; }
        return this.tradingConditions.contains(elt);
    }

    @Override
    public List<TradingCondition> getTradingConditions()
    {
        // Collections.emptyList is immutable, so callers must use the add and set methods here
        // rather than adding to the returned list.
        if (this.tradingConditions == null) { return Collections.emptyList(); }
        return this.tradingConditions.get();
    }

    /**
     * Replaces the whole list with this one element. Example: [A, B] becomes [C] after
     * setTradingCondition(C), whereas addTradingCondition(C) gives [A, B, C].
     */
    public void setTradingCondition(final TradingCondition elt)
    {
        if (this.tradingConditions == null)
        {
            this.tradingConditions = new TransactionalArrayList<TradingCondition>(this.source);
        }
        this.tradingConditions.clear();
        this.tradingConditions.add(elt);
    }

    public void appendTradingConditions(final List<TradingCondition> values)
    {
        if (this.tradingConditions == null)
        {
            this.tradingConditions = new TransactionalArrayList<TradingCondition>(this.source);
        }
        this.tradingConditions.addAll(values);
    }

    public void addTradingCondition(final TradingCondition elt)
    {
        if (this.tradingConditions == null)
        {
            this.tradingConditions = new TransactionalArrayList<TradingCondition>(this.source);
        }
        this.tradingConditions.add(elt);
    }

    public void removeTradingCondition(final TradingCondition elt)
    {
        // Does nothing if the list was never created or the element is null; removing the last
        // element leaves the wrapper in place, so isSetTradingConditions stays true.
        if (this.tradingConditions == null) { return; }
        if (elt != null)
        {
            this.tradingConditions.remove(elt);
        }
    }

    @Override
    public UserID getClient()
    {
        if (this.client != null) { return this.client.get(); }
        return null;
    }

    @Override
    public void setClient(final UserID value)
    {
        if (this.client == null)
        {
            this.client = new TransactionalField<UserID>(this.source);
        }
        this.client.set(value);
    }

    @Override
    public UserID getExecAuthority()
    {
        if (this.execAuthority != null) { return this.execAuthority.get(); }
        return null;
    }

    public void setExecAuthority(final UserID value)
    {
        if (this.execAuthority == null)
        {
            this.execAuthority = new TransactionalField<UserID>(this.source);
        }
        this.execAuthority.set(value);
    }

    public RemoteInformation getRemoteInformation()
    {
        if (this.remoteInformation != null) { return this.remoteInformation.get(); }
        return null;
    }

    public void setRemoteInformation(final RemoteInformation value)
    {
        if (this.remoteInformation == null)
        {
            this.remoteInformation = new TransactionalField<RemoteInformation>(this.source);
        }
        this.remoteInformation.set(value);
    }

    public boolean isSetDepthPosition()
    {
        if (this.depthPosition != null) { return true; }
        return false;
    }

    @Override
    public int getDepthPosition()
    {
        // Falls back to 0 while no depth position has been set.
        if (this.depthPosition != null) { return this.depthPosition.get(); }
        return 0;
    }

    @Override
    public void setDepthPosition(final int value)
    {
        if (this.depthPosition == null)
        {
            // Built with an explicit initial 0 before the value is written; setOrderCount uses the
            // one-argument TransactionalInt constructor instead.
            this.depthPosition = new TransactionalInt(0, this.source);
        }
        this.depthPosition.set(value);
    }

    @Override
    public Quantity getMinQty()
    {
        if (this.minQty != null) { return this.minQty.get(); }
        return null;
    }

    @Override
    public void setMinQty(final Quantity value)
    {
        if (this.minQty == null)
        {
            this.minQty = new TransactionalField<Quantity>(this.source);
        }
        this.minQty.set(value);
    }

    @Override
    public UpdateAction getUpdateAction()
    {
        if (this.updateAction != null) { return this.updateAction.get(); }
        return null;
    }

    @Override
    public void setUpdateAction(final UpdateAction value)
    {
        if (this.updateAction == null)
        {
            this.updateAction = new TransactionalField<UpdateAction>(this.source);
        }
        this.updateAction.set(value);
    }

    public UserID getLastOperatorID()
    {
        if (this.lastOperatorID != null) { return this.lastOperatorID.get(); }
        return null;
    }

    public void setLastOperatorID(final UserID value)
    {
        if (this.lastOperatorID == null)
        {
            this.lastOperatorID = new TransactionalField<UserID>(this.source);
        }
        this.lastOperatorID.set(value);
    }

    @Override
    public Quantity getHiddenQty()
    {
        if (this.hiddenQty != null) { return this.hiddenQty.get(); }
        return null;
    }

    @Override
    public void setHiddenQty(final Quantity value)
    {
        if (this.hiddenQty == null)
        {
            this.hiddenQty = new TransactionalField<Quantity>(this.source);
        }
        this.hiddenQty.set(value);
    }

    @Override
    public STCurrency getCurrency()
    {
        if (this.currency != null) { return this.currency.get(); }
        return null;
    }

    public void setCurrency(final STCurrency value)
    {
        if (this.currency == null)
        {
            this.currency = new TransactionalField<STCurrency>(this.source);
        }
        this.currency.set(value);
    }

    /**
     * The transaction currently bound to this entry; null between transactions.
     */
    private AbstractTransaction transaction;

    @Override
    public void setTransaction(AbstractTransaction transaction)
    {
        // Only the first caller binds: after setTransaction(A), a call to setTransaction(B) is
        // ignored and getTransaction still returns A. Once commit or rollback has run,
        // setTransaction(B) takes effect.
        if (this.transaction == null)
        {
            this.transaction = transaction;
        }
    }

    @Override
    public AbstractTransaction getTransaction()
    {
        return this.transaction;
    }

    @Override
    public void commit()
    {
        // Only drops the transaction reference; the attribute values stay in their wrappers.
        this.transaction = null;
    }

    @Override
    public void rollback()
    {
        // Like commit, only clears the reference held here and changes no attribute wrapper in
        // this class.
        this.transaction = null;
    }

    @Override
    public MarketDataEntry clone()
    {
        // Returns a separate MarketDataEntryBean built from this entry's values rather than
        // another MarketDataEntryImpl, so the result is not tied to the transactional source.
        return MarketDataEntryUtil.toMarketDataEntryBean(this);
    }

    @Override
    public boolean isSetOrderCount()
    {
        if (this.orderCount != null) { return true; }
        return false;
    }

    @Override
    public int getOrderCount()
    {
        // Falls back to 0 while no order count has been set.
        if (this.orderCount != null) { return this.orderCount.get(); }
        return 0;
    }

    @Override
    public void setOrderCount(final int value)
    {
        if (this.orderCount == null)
        {
            // Unlike depthPosition, no initial value is passed here; the value from the next line
            // is written straight away.
            this.orderCount = new TransactionalInt(this.source);
        }
        this.orderCount.set(value);
    }

    /**
     * Like the isSet methods after it, true once a setter has created the wrapper, even if the
     * value stored was null.
     */
    public boolean isSetMDEntryID()
    {
        if (this.mdEntryID != null) { return true; }
        return false;
    }

    public boolean isSetOrderID()
    {
        if (this.orderID != null) { return true; }
        return false;
    }

    public boolean isSetTimeStamp()
    {
        if (this.timeStamp != null) { return true; }
        return false;
    }

    public boolean isSetDate()
    {
        if (this.date != null) { return true; }
        return false;
    }

    public boolean isSetOwner()
    {
        if (this.owner != null) { return true; }
        return false;
    }

    public boolean isSetTimeOut()
    {
        if (this.timeout != null) { return true; }
        return false;
    }

    public boolean isSetPrice()
    {
        if (this.price != null) { return true; }
        return false;
    }

    public boolean isSetQuantity()
    {
        if (this.quantity != null) { return true; }
        return false;
    }

    public boolean isSetActivationReason()
    {
        if (this.activationReason != null) { return true; }
        return false;
    }

    public boolean isSetTradingConditions()
    {
        if (this.tradingConditions != null) { return true; }
        return false;
    }

    public boolean isSetClient()
    {
        if (this.client != null) { return true; }
        return false;
    }

    public boolean isSetExecAuthority()
    {
        if (this.execAuthority != null) { return true; }
        return false;
    }

    public boolean isSetRemoteInformation()
    {
        if (this.remoteInformation != null) { return true; }
        return false;
    }

    public boolean isSetMinQty()
    {
        if (this.minQty != null) { return true; }
        return false;
    }

    public boolean isSetUpdateAction()
    {
        if (this.updateAction != null) { return true; }
        return false;
    }

    public boolean isSetLastOperatorID()
    {
        if (this.lastOperatorID != null) { return true; }
        return false;
    }

    public boolean isSetHiddenQty()
    {
        if (this.hiddenQty != null) { return true; }
        return false;
    }

    public boolean isSetCurrency()
    {
        if (this.currency != null) { return true; }
        return false;
    }

    @Override
    public void setTimeStamp(final DateField timeStamp)
    {
        if (this.timeStamp == null)
        {
            this.timeStamp = new TransactionalField<DateField>(this.source);
        }
        this.timeStamp.set(timeStamp);
    }

    @Override
    public void setDate(final DateField date)
    {
        if (this.date == null)
        {
            this.date = new TransactionalField<DateField>(this.source);
        }
        this.date.set(date);
    }

    @Override
    public void setOwner(final UserID userID)
    {
        if (this.owner == null)
        {
            this.owner = new TransactionalField<UserID>(this.source);
        }
        this.owner.set(userID);

    }

    @Override
    public void setQuantity(final Quantity quantity)
    {
        if (this.quantity == null)
        {
            this.quantity = new TransactionalField<Quantity>(this.source);
        }
        this.quantity.set(quantity);
    }

    @Override
    public void setPrice(final Price price)
    {
        if (this.price == null)
        {
            this.price = new TransactionalField<Price>(this.source);
        }
        this.price.set(price);
    }

    @Override
    public void setTimeOut(final TimeOut timeOut)
    {
        if (this.timeout == null)
        {
            this.timeout = new TransactionalField<TimeOut>(this.source);
        }
        this.timeout.set(timeOut);

    }

    @Override
    public DateField getTimeStamp()
    {
        if (this.timeStamp != null) { return this.timeStamp.get(); }
        return null;
    }

    @Override
    public DateField getDate()
    {
        if (this.date != null) { return this.date.get(); }
        return null;
    }

    @Override
    public UserID getOwner()
    {
        if (this.owner != null) { return this.owner.get(); }
        return null;
    }

    public TimeOut getTimeOut()
    {
        if (this.timeout != null) { return this.timeout.get(); }
        return null;
    }

    @Override
    public Price getPrice()
    {
        if (this.price != null) { return this.price.get(); }
        return null;
    }

    @Override
    public Quantity getQuantity()
    {

        if (this.quantity != null) { return this.quantity.get(); }
        return null;
    }

    @Override
    public OrderID getOrderID()
    {
        if (this.orderID != null) { return this.orderID.get(); }
        return null;
    }

    @Override
    public void setOrderID(final OrderID orderID)
    {
        if (this.orderID == null)
        {
            this.orderID = new TransactionalField<OrderID>(this.source);
        }
        this.orderID.set(orderID);
    }

    @Override
    public String toString()
    {
        // Delegates to the static formatter on MarketDataEntryBean, so this entry prints in the
        // same format as the bean.
        return MarketDataEntryBean.toString(this);
    }

    public boolean isSetInHouseQuantity()
    {
        if (this.inHouseQuantity != null) { return true; }
        return false;
    }

    @Override
    public Quantity getInHouseQuantity()
    {
        if (this.inHouseQuantity != null) { return this.inHouseQuantity.get(); }
        return null;
    }

    @Override
    public void setInHouseQuantity(final Quantity value)
    {
        if (this.inHouseQuantity == null)
        {
            this.inHouseQuantity = new TransactionalField<Quantity>(this.source);
        }
        this.inHouseQuantity.set(value);

    }

    public boolean isSetReservedQuantity()
    {
        if (this.reservedQuantity != null) { return true; }
        return false;
    }

    public Quantity getReservedQuantity()
    {
        if (this.reservedQuantity != null) { return this.reservedQuantity.get(); }
        return null;
    }

    public void setReservedQuantity(final Quantity value)
    {
        if (this.reservedQuantity == null)
        {
            this.reservedQuantity = new TransactionalField<Quantity>(this.source);
        }
        this.reservedQuantity.set(value);

    }

    public boolean isSetTiered()
    {
        if (this.tiered != null) { return true; }
        return false;
    }

    public boolean getTiered()
    {
        if (this.tiered != null) { return this.tiered.get(); }
        return false;
    }

    public void setTiered(final boolean value)
    {
        if (this.tiered == null)
        {
            // Starts the wrapper at false, then overwrites it with the requested value.
            this.tiered = new TransactionalBool(false, this.source);
        }
        this.tiered.set(value);
    }

    public boolean isSetMDEntryRefID()
    {
        // Unlike the other isSet methods, this one also requires a non-null stored value, so
        // setMDEntryRefID(null) leaves it false.
        if (this.mdEntryRefID != null && this.mdEntryRefID.get() != null) { return true; }
        return false;
    }

    public String getMDEntryRefID()
    {
        if (this.mdEntryRefID != null) { return this.mdEntryRefID.get(); }
        return null;
    }

    public void setMDEntryRefID(String mdEntryRefID)
    {
        if (this.mdEntryRefID == null)
        {
            this.mdEntryRefID = new TransactionalField<String>(this.source);
        }
        this.mdEntryRefID.set(mdEntryRefID);
    }

}
