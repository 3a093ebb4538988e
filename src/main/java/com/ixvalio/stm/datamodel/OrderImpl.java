/*
 * Holds the state of one order in a software-transactional data model. Most attributes live in
 * lazily created TransactionalField, TransactionalBool, TransactionalInt, TransactionalLong,
 * TransactionalArrayList or TransactionalHashMap wrappers bound to this order. Identity, owner and
 * a group of per-execution values are kept in plain fields instead. A caller binds the order to an
 * AbstractTransaction with setTransaction, which also registers the order as a transaction
 * listener; the commit and rollback callbacks then notify the TransactionalFieldListener, drop the
 * transaction and clear the per-execution fields. Besides accessors, the class builds a
 * MarketDataEntry whose displayed and hidden quantities come from the dark flag, the iceberg peak,
 * the leaves quantity and the failover reserved quantity.
 */
package com.ixvalio.stm.datamodel;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.BasketID;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.ClientStrategyID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.DiscretionOffsetValue;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.ExecutionID;
import com.ixvalio.messages.fields.LastLiquidityInd;
import com.ixvalio.messages.fields.MDEntryID;
import com.ixvalio.messages.fields.NegoID;
import com.ixvalio.messages.fields.NegotiationID;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.PeggingKey;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.QuoteID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.STCurrency;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.StrategyID;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.TradingCondition;
import com.ixvalio.messages.fields.TradingSessionID;
import com.ixvalio.messages.fields.TriggerPriceType;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.AbsoluteDate;
import com.ixvalio.messages.structures.Distrib;
import com.ixvalio.messages.structures.FailoverData;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.OrchestrationContext;
import com.ixvalio.messages.structures.OrchestrationInformation;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.User;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.transaction.TransactionalArrayList;
import com.ixvalio.stm.transaction.TransactionalBool;
import com.ixvalio.stm.transaction.TransactionalField;
import com.ixvalio.stm.transaction.TransactionalHashMap;
import com.ixvalio.stm.transaction.TransactionalInt;
import com.ixvalio.stm.transaction.TransactionalLong;
import com.ixvalio.stm.transaction.listener.TransactionalFieldListener;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Throughout the class, an isSet method checks whether the wrapper or plain field reference is
 * non-null, not whether a non-null value is stored. After setPrice(null), for example, the price
 * wrapper exists, so isSetPrice returns true while getPrice returns null. A few isSet methods
 * ignore state and return true unconditionally.
 */
@SuppressWarnings("deprecation")
public class OrderImpl implements com.ixvalio.stm.datamodel.TransactionalOrder
{
   
    /**
     * Plain field, so a change is not undone by a rollback. equals and hashCode depend on this
     * field alone, so changing it while the order is held in a hash-based collection leaves the
     * order under its old hash.
     */
    protected OrderID orderID;
    /**
     * Plain field, not reset at commit or rollback; getMarketDataEntry reads the owner's user ID
     * directly, so it must be set before a market data entry is built.
     */
    protected User owner;
    /**
     * Created once with this order and never replaced, because setFailoverData discards its
     * argument; getFailoverData therefore always returns this same instance.
     */
    protected final FailoverDataImpl failoverData = new FailoverDataImpl(this); // TODO: voir si on peut l'enlever des TransactionalObjects
    
    /**
     * message, externalClientOrderIDPrefix, quoteID, strategyID, clientStrategyID and
     * multilegSecurityReference are plain fields: writes take effect at once, a rollback does not
     * restore them and a commit does not clear them.
     */
    protected Message message;
    protected String externalClientOrderIDPrefix;
    protected QuoteID quoteID;
    protected StrategyID strategyID;
    protected ClientStrategyID clientStrategyID;
    /**
     * lastPx, lastShares, lastLiquidityInd, orchestrationContext, counterpart and execID are plain
     * fields that onCommitTransaction and onRollbackTransaction set back to null, so they only
     * carry values while the current transaction is being processed.
     */
    protected Price lastPx;
    protected Quantity lastShares;
    protected LastLiquidityInd lastLiquidityInd;
    protected SecurityID multilegSecurityReference;
    protected OrchestrationContext orchestrationContext;
    protected UserID counterpart;
    protected ExecutionID execID;
    
    protected boolean proxy = false; // NOT TRANSACTIONAL -- shared info between the portions
    
    /**
     * Plain field like orderID; unlike lastPx it is not cleared when a transaction ends.
     */
    protected Price pegPrice;
    
    /**
     * Each wrapper stays null until its setter first runs, and every getter treats a null wrapper
     * as absent, returning null for objects.
     */
    protected TransactionalField<Distrib> distrib;
    protected TransactionalField<Price> avgPx;
    protected TransactionalField<OrdType> orderType;
    protected TransactionalField<TimeInForce> timeInForce;
    protected TransactionalField<OrdStatus> orderStatus;
    protected TransactionalField<DateField> creationDate;
    protected TransactionalField<DateField> date;
    protected TransactionalField<DateField> initialDate;
    protected TransactionalField<DateField> timeStamp;
    protected TransactionalField<UserID> client;
    protected TransactionalField<Quantity> leavesQuantity;
    protected TransactionalField<Quantity> quantity;
    protected TransactionalField<Quantity> cumulatedQuantity;
    protected TransactionalField<Quantity> pendingFilledQuantity;
    protected TransactionalField<Price> stopPrice;
    protected TransactionalField<DiscretionOffsetValue> discretionOffsetValue;
    protected TransactionalField<Quantity> minimumQuantity;
    protected TransactionalField<Quantity> icebergPeak;
    protected TransactionalField<ClientOrderID> clientOrderID;
    protected TransactionalField<ClientOrderID> origClientOrderID;
    protected TransactionalField<STCurrency> currency;
    protected TransactionalField<DateField> transactTimeStamp;
    
    protected TransactionalField<ClientOrderID> externalClientOrderID;
    protected TransactionalField<String> text;

    protected TransactionalField<UserID> lastOperatorID;
    protected TransactionalField<PeggingKey> peggingKey;
    
    /**
     * Boolean wrappers; their getters return false when the wrapper was never created.
     */
    protected TransactionalBool dark;
    protected TransactionalField<UserID> execAuthority;
    protected TransactionalField<NegoID> orchestrationParentID;
    protected TransactionalField<OrchestrationInformation> orchestrationInformation;
    protected TransactionalField<RFQID> rfqID;
    protected TransactionalField<MDEntryID> mDEntryID;
    protected TransactionalField<ClientRFQID> clientRFQID;
    protected TransactionalField<String> counterpartMsg;
    protected TransactionalField<String> matchingComment;
    protected TransactionalField<AbsoluteDate> expireTimeStamp;
    protected TransactionalBool indicative;
    protected TransactionalBool locallyTradable;
    /**
     * Numeric wrappers; their getters return 0 when the wrapper was never created.
     */
    protected TransactionalLong acknowledgeOnTradeTimeout;
    protected TransactionalInt icebergRefillPeriod;
    protected TransactionalField<Price> price;
    protected TransactionalField<String> reason;
    protected TransactionalField<String> collaborativeStatus;
    protected TransactionalField<NegotiationID> negotiationID;
    protected TransactionalField<TriggerPriceType> triggerPriceType;
    protected TransactionalField<AbsoluteDate> goodAfterTime;
    protected TransactionalField<BasketID> basketID;
    protected TransactionalBool circuitBroken;
    protected TransactionalField<Side> side;
    protected TransactionalField<SecurityDefinition> securityDefinition;
    protected TransactionalField<Price> triggeredPrice;

    /**
     * List wrappers; their getters return an immutable empty list and their counts return 0 while
     * the wrapper is null.
     */
    protected TransactionalArrayList<TradingCondition> tradingConditions;
    protected TransactionalArrayList<ExecutionCondition> executionConditions;
    protected TransactionalArrayList<Price> spreads;
    /**
     * Created on first write by setCustomField, forceCustomField or copyCustomFieldsFrom; read
     * methods treat null as an empty map.
     */
    protected TransactionalHashMap<String, Object> customFields;
    protected TransactionalField<TradingSessionID> tradingSessionID;
    
    /**
     * Holds at most one bound transaction; it becomes null again when that transaction commits or
     * rolls back, which lets setTransaction accept the next one.
     */
    private AbstractTransaction transaction;
    /**
     * Fixed at construction and returned unchanged by getExecutionGroupLock.
     */
    private final ExecutionGroupLock executionGroupLock;
    /**
     * Receives onCommit, onRollback and onAfterRollback calls with this order as argument.
     */
    private final TransactionalFieldListener<TransactionalOrder> listener;
    
    /** 
     * Serve to define the portion ID 
     */
    public static final String PORTION_ID_SEPARATOR = "#";

    /**
     * Only the lock and listener are set here; every other attribute, including orderID, starts
     * null, so hashCode must not be called before setOrderID.
     */
    public OrderImpl(ExecutionGroupLock executionGroupLock, TransactionalFieldListener<TransactionalOrder> transactionHandler)
    {
        this.executionGroupLock = executionGroupLock;
        this.listener = transactionHandler;
    }

    @Override
    public void setTransaction(AbstractTransaction transaction)
    {
        // While a transaction is already bound the call is ignored, so a second transaction cannot
        // take over the order and the order registers as a listener only once per transaction.
        if (this.transaction == null)
        {
            this.transaction = transaction;
            transaction.addTransactionListener(this);
        }
    }
    
    @Override
    public void onCommitTransaction()
    {
        // The listener runs before the transaction and the per-execution fields are cleared, so
        // during onCommit it can still read getTransaction, getLastPx, getExecID and the other
        // values reset below.
        listener.onCommit(this);
        transaction = null;
        // Reset transient data
        lastPx = null;
        lastShares = null;
        lastLiquidityInd = null;
        orchestrationContext = null;
        counterpart = null;
        execID = null;
    }

    @Override
    public void onRollbackTransaction()
    {
        // Same order as on commit: the listener sees the transaction and per-execution fields
        // before they are reset to null.
        listener.onRollback(this);
        transaction = null;
        // Reset transient data
        lastPx = null;
        lastShares = null;
        lastLiquidityInd = null;
        orchestrationContext = null;
        counterpart = null;
        execID = null;
    }

    @Override
    public void onAfterRollbackTransaction()
    {
        // Only forwards to the listener; it neither touches the transaction reference nor resets
        // any field.
        listener.onAfterRollback(this);
    }

    @Override
    public short getCodecType()
    {
        // Fixed value, the same for every instance whatever its state.
        return 12;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Only order IDs are compared and any Order implementation is accepted, so this order
        // equals a different Order type carrying an equal OrderID, and two orders whose IDs are
        // both null are equal.
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof Order))
        {
            return false;
        }
        final Order other = (Order) obj;
        if (orderID == null)
        {
            if (other.getOrderID() != null)
            {
                return false;
            }
        }
        else if (!orderID.equals(other.getOrderID()))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Requires orderID to be non-null, otherwise it throws NullPointerException; equal orders
        // share an equal OrderID, so their hash codes agree with equals.
        return orderID.hashCode();
    }

    /**
     * Creates the map on first use; unlike forceCustomField, a null value is handed to put rather
     * than removing the key.
     */
    public void setCustomField(String name, Object field) throws IllegalArgumentException {
        if (customFields == null) {
            customFields = new TransactionalHashMap<String, Object>(this);
        }
        customFields.put(name, field);
    }

    @Override
    public void forceCustomField(String name, Object field) throws IllegalArgumentException {
        if (customFields == null) {
            customFields = new TransactionalHashMap<String, Object>(this);
        }
        // A null value removes the entry, so forceCustomField("x", null) after
        // forceCustomField("x", 5) leaves hasCustomField("x") false.
        if (field == null) {
            customFields.remove(name);
        } else {
            customFields.put(name, field);
        }
    }

    public Object getCustomField(String name) {
        if (customFields == null) {
            return null;
        }
        return customFields.get(name);
    }

    @Override
    public boolean hasCustomFields() {
        if (customFields == null) {
            return false;
        }
        // False both when the map was never created and when it exists but every entry has been
        // cleared or removed.
        return !customFields.isEmpty();
    }

    public boolean hasCustomField(String name) {
        if (customFields == null) {
            return false;
        }
        // Same test as isCustomField below; both report key presence, so a key put with a null
        // value through setCustomField still counts.
        return customFields.containsKey(name);
    }

    @Override
    public Set<Map.Entry<String, Object>> getCustomFields() {
        if (customFields == null) {
            return Collections.emptySet();
        }
        // Returns the map's entry set when the map exists and an immutable empty set otherwise.
        return customFields.entrySet();
    }

    public boolean isCustomField(String name) {
        if (customFields == null) {
            return false;
        }
        return customFields.containsKey(name);
    }

    @Override
    public void copyCustomFieldsFrom(StructureInterface msg) {
        // The source must return a non-null set. An empty set returns before the map is created,
        // so copying from a message without custom fields keeps hasCustomFields false.
        Set<Map.Entry<String, Object>> fields = msg.getCustomFields();
        if (fields.isEmpty()) {
            return;
        }
        if (customFields == null) {
            customFields = new TransactionalHashMap<String, Object>(this);
        }
        // Entries are put over the existing map: equal keys take the source value and keys missing
        // from the source are kept.
        for (Map.Entry<String, Object> entry : fields) {
            customFields.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void clearCustomFields() {
        // Nothing to clear before the map exists; after clearing, the map stays allocated.
        if (customFields == null) {
            return;
        }
        customFields.clear();
    }

    @Override
    public OrdType getOrdType() {
        // Returns null both when no order type was ever set and when null was set; isSetOrdType
        // tells the two apart.
        if (orderType != null) {
            return orderType.get();
        }
        return null;
    }

    @Override
    public void setOrdType(OrdType value) {
        // The wrapper is created on first write and reused afterwards, so every later write goes
        // through the same TransactionalField bound to this order.
        if (orderType == null) {
            orderType = new TransactionalField<OrdType>(this);
        }
        orderType.set(value);
    }

    @Override
    public TimeInForce getTimeInForce() {
        if (timeInForce != null) {
            return timeInForce.get();
        }
        return null;
    }

    @Override
    public void setTimeInForce(TimeInForce value) {
        if (timeInForce == null) {
            timeInForce = new TransactionalField<TimeInForce>(this);
        }
        timeInForce.set(value);
    }

    @Override
    public void setExecutionConditions(List<ExecutionCondition> value) {
        if (executionConditions == null) {
            executionConditions = new TransactionalArrayList<ExecutionCondition>(this);
        }
        // Hands the whole list to the wrapper's set, whereas setTradingConditions and setSpreads
        // clear and then add the elements.
        executionConditions.set(value);
    }

    @Override
    public int getExecutionConditionCount() {
        // Zero when the list was never created.
        if (executionConditions == null) {
            return 0;
        }
        return executionConditions.size();
    }

    @Override
    public boolean hasExecutionCondition(ExecutionCondition elt) {
        if (executionConditions == null) {
            return false;
        }
        return executionConditions.contains(elt);
    }

    @Override
    public List<ExecutionCondition> getExecutionConditions() {
        if (executionConditions == null) {
            // Returns an immutable empty list when never set; otherwise it returns the
            // TransactionalArrayList object itself, while getSpreads and getTradingConditions
            // return the result of get().
            return Collections.emptyList();
        }
        return executionConditions;
    }

    public void setExecutionCondition(ExecutionCondition elt) {
        if (executionConditions == null) {
            executionConditions = new TransactionalArrayList<ExecutionCondition>(this);
        }
        // Clearing first leaves exactly one condition, so this replaces rather than appends.
        executionConditions.clear();
        executionConditions.add(elt);
    }

    @Override
    public void appendExecutionConditions(List<ExecutionCondition> values) {
        if (executionConditions == null) {
            executionConditions = new TransactionalArrayList<ExecutionCondition>(this);
        }
        // Adds after the existing conditions without removing any.
        executionConditions.addAll(values);
    }

    @Override
    public void addExecutionCondition(ExecutionCondition elt) {
        if (executionConditions == null) {
            executionConditions = new TransactionalArrayList<ExecutionCondition>(this);
        }
        executionConditions.add(elt);
    }

    public MarketDataEntry getMarketDataEntry() {
        // A new entry is built from current values on each call, so later changes to the order are
        // not reflected in entries already returned.
        final MarketDataEntry mde = STMessageFactory.newMarketDataEntry();
        mde.setPrice(getPrice());
        mde.setOwner(getOwner().getUserID());
        // Displayed quantity comes from getQuantityForPublication, so a dark order publishes zero
        // and any reserved failover quantity is subtracted.
        mde.setQuantity(getQuantityForPublication(this));
        mde.setOrderID(getOrderID());
        mde.setMDEntryID(getMDEntryID());
        
        // The hidden part is set only when a peak is below leaves: with leaves 1000 and peak 200
        // the hidden quantity is 800; with no peak, or a peak of 1000 or more, no hidden quantity
        // is set.
        if (getIcebergPeak() != null && getIcebergPeak().lesserThan(getLeavesQuantity())) {
            mde.setHiddenQty(getLeavesQuantity().substractQuantity(getIcebergPeak()));
        }
        
        // Custom fields are copied onto the entry along with the tradability, client and
        // indicative flags set next.
        mde.copyCustomFieldsFrom(this);
        mde.setLocallyTradable(getLocallyTradable());
        mde.setClient(getClient());
        mde.setIsIndicative(getIndicative());
        return mde;
    }

    /**
     * Gets the displayable quantity of the order. This includes the following checks:
     * <ul><li>order is "dark" will return a quantity of ZERO.</li>
     * <li>order quantity includes reserved quantity, and returned value will 
     * have the reserved quantity removed.</li></ul> 
     * @param order The order of which we want a displayable quantity 
     * @return the displayable quantity
     */
    public static Quantity getQuantityForPublication(Order order) {
        // A dark order publishes zero whatever its peak, leaves or reservation.
        if (order.getDark()) {
            return Quantity.ZERO;
        }
        
        // Reserved quantity defaults to zero when the order has no failover data or nothing
        // reserved; the null check matters for Order implementations other than this class, whose
        // failoverData is never null.
        Quantity reservedQty = Quantity.ZERO;
        FailoverData failoverData = order.getFailoverData();
        if (failoverData != null && failoverData.getReservedQty() != null) {
            reservedQty = failoverData.getReservedQty();
        }
        
        // A set iceberg peak replaces leaves as the base: with peak 200, leaves 1000 and reserved
        // 50 the result is 150; without a peak, leaves 1000 and reserved 50 give 950. The leaves
        // quantity must be non-null on the second path.
        if (order.getIcebergPeak() != null) {
            return order.getIcebergPeak().substractQuantity(reservedQty);
        }
        return order.getLeavesQuantity().substractQuantity(reservedQty);
    }

    public boolean isPortion() {
        // Always false for this class.
        return false;
    }

    public void removeExecutionCondition(ExecutionCondition elt) {
        if (executionConditions == null) {
            return;
        }
        // A null element is ignored here, whereas removeSpread passes its argument to remove
        // unchecked.
        if (elt != null) {
            executionConditions.remove(elt);
        }
    }

    @Override
    public OrdStatus getOrdStatus() {
        if (orderStatus != null) {
            return orderStatus.get();
        }
        return null;
    }

    @Override
    public void setOrdStatus(OrdStatus value) {
        if (orderStatus == null) {
            orderStatus = new TransactionalField<OrdStatus>(this);
        }
        // Writes through the wrapper, while getInitialOrdStatus reads the wrapper's initial value
        // rather than this current one.
        orderStatus.set(value);
    }

    @Override
    public DateField getCreationDate() {
        if (creationDate != null) {
            return creationDate.get();
        }
        return null;
    }

    @Override
    public void setCreationDate(DateField value) {
        if (creationDate == null) {
            creationDate = new TransactionalField<DateField>(this);
        }
        creationDate.set(value);
    }

    @Override
    public DateField getDate() {
        if (date != null) {
            return date.get();
        }
        return null;
    }

    @Override
    public void setDate(DateField value) {
        if (date == null) {
            date = new TransactionalField<DateField>(this);
        }
        date.set(value);
    }

    @Override
    public DateField getInitialDate() {
        if (initialDate != null) {
            return initialDate.get();
        }
        return null;
    }

    @Override
    public void setInitialDate(DateField value) {
        if (initialDate == null) {
            initialDate = new TransactionalField<DateField>(this);
        }
        initialDate.set(value);
    }

    @Override
    public DateField getTimeStamp() {
        if (timeStamp != null) {
            return timeStamp.get();
        }
        return null;
    }

    @Override
    public void setTimeStamp(DateField value) {
        if (timeStamp == null) {
            timeStamp = new TransactionalField<DateField>(this);
        }
        timeStamp.set(value);
    }

    @Override
    public UserID getClient() {
        if (client != null) {
            return client.get();
        }
        return null;
    }

    @Override
    public void setClient(UserID value) {
        if (client == null) {
            client = new TransactionalField<UserID>(this);
        }
        client.set(value);
    }

    @Override
    public Quantity getQuantity() {
        if (quantity != null) {
            return quantity.get();
        }
        return null;
    }

    @Override
    public void setQuantity(Quantity value) {
        if (quantity == null) {
            quantity = new TransactionalField<Quantity>(this);
        }
        quantity.set(value);
    }

    @Override
    public Quantity getLeavesQuantity() {
        if (leavesQuantity != null) {
            return leavesQuantity.get();
        }
        return null;
    }

    @Override
    public void setLeavesQuantity(Quantity value) {
        if (leavesQuantity == null) {
            leavesQuantity = new TransactionalField<Quantity>(this);
        }
        // getQuantityForPublication and getMarketDataEntry read this value; it must be non-null
        // for a non-dark order without an iceberg peak.
        leavesQuantity.set(value);
    }

    @Override
    public Quantity getCumulatedQuantity() {
        if (cumulatedQuantity != null) {
            return cumulatedQuantity.get();
        }
        return null;
    }

    @Override
    public void setCumulatedQuantity(Quantity value) {
        if (cumulatedQuantity == null) {
            cumulatedQuantity = new TransactionalField<Quantity>(this);
        }
        cumulatedQuantity.set(value);
    }

    /**
     * Same lazy-wrapper pattern as the quantities above, with no interface override.
     */
    public Quantity getPendingFilledQuantity() {
        if (pendingFilledQuantity != null) {
            return pendingFilledQuantity.get();
        }
        return null;
    }

    public void setPendingFilledQuantity(Quantity value) {
        if (pendingFilledQuantity == null) {
            pendingFilledQuantity = new TransactionalField<Quantity>(this);
        }
        pendingFilledQuantity.set(value);
    }

    /**
     * Clears and then copies the given prices. A null argument leaves an empty but allocated list,
     * so isSetSpreads becomes true while getSpreadCount returns 0.
     */
    public void setSpreads(List<Price> spreads) {
        if (this.spreads == null) {
            this.spreads = new TransactionalArrayList<Price>(this);
        }
        this.spreads.clear();
        if (spreads != null) {
            this.spreads.addAll(spreads);
        }
    }

    public int getSpreadCount() {
        if (spreads == null) {
            return 0;
        }
        return spreads.size();
    }

    public boolean hasSpread(Price elt) {
        if (spreads == null) {
            return false;
        }
        return spreads.contains(elt);
    }

    public List<Price> getSpreads() {
        if (spreads == null) {
            return Collections.emptyList();
        }
        // Returns the wrapper's get() result rather than the TransactionalArrayList itself.
        return spreads.get();
    }

    public void setSpread(Price elt) {
        if (spreads == null) {
            spreads = new TransactionalArrayList<Price>(this);
        }
        // Clearing first leaves exactly one spread.
        spreads.clear();
        spreads.add(elt);
    }

    public void appendSpreads(List<Price> values) {
        if (spreads == null) {
            spreads = new TransactionalArrayList<Price>(this);
        }
        // Appends without clearing, keeping existing spreads ahead of the new ones.
        spreads.addAll(values);
    }

    public void addSpread(Price elt) {
        if (spreads == null) {
            spreads = new TransactionalArrayList<Price>(this);
        }
        spreads.add(elt);
    }

    public void removeSpread(Price elt) {
        if (spreads == null) {
            return;
        }
        // No null check on the element, unlike removeExecutionCondition.
        spreads.remove(elt);
    }

    @Override
    public Price getStopPrice() {
        if (stopPrice != null) {
            return stopPrice.get();
        }
        return null;
    }

    @Override
    public void setStopPrice(Price value) {
        if (stopPrice == null) {
            stopPrice = new TransactionalField<Price>(this);
        }
        stopPrice.set(value);
    }

    @Override
    public DiscretionOffsetValue getDiscretionOffsetValue() {
        if (discretionOffsetValue != null) {
            return discretionOffsetValue.get();
        }
        return null;
    }

    @Override
    public void setDiscretionOffsetValue(DiscretionOffsetValue value) {
        if (discretionOffsetValue == null) {
            discretionOffsetValue = new TransactionalField<DiscretionOffsetValue>(this);
        }
        discretionOffsetValue.set(value);
    }

    @Override
    public Quantity getMinimumQuantity() {
        if (minimumQuantity != null) {
            return minimumQuantity.get();
        }
        return null;
    }

    @Override
    public void setMinimumQuantity(Quantity value) {
        if (minimumQuantity == null) {
            minimumQuantity = new TransactionalField<Quantity>(this);
        }
        minimumQuantity.set(value);
    }

    @Override
    public Quantity getIcebergPeak() {
        if (icebergPeak != null) {
            return icebergPeak.get();
        }
        return null;
    }

    @Override
    public void setIcebergPeak(Quantity value) {
        if (icebergPeak == null) {
            icebergPeak = new TransactionalField<Quantity>(this);
        }
        // Besides its own getter, this value feeds the displayed and hidden quantities in
        // getQuantityForPublication and getMarketDataEntry.
        icebergPeak.set(value);
    }

    @Override
    public boolean isSetIcebergRefillPeriod() {
        if (icebergRefillPeriod != null) {
            return true;
        }
        return false;
    }

    @Override
    public int getIcebergRefillPeriod() {
        if (icebergRefillPeriod != null) {
            Integer value = icebergRefillPeriod.get();
            // Zero stands for unset and for a null stored value alike, so callers that must tell
            // zero from absent have to use isSetIcebergRefillPeriod.
            return value == null ? 0 : value.intValue();
        }
        return 0;
    }

    @Override
    public void setIcebergRefillPeriod(int value) {
        if (icebergRefillPeriod == null) {
            // The wrapper starts at 0 and is then immediately overwritten with the given value.
            icebergRefillPeriod = new TransactionalInt(0, this);
        }
        icebergRefillPeriod.set(value);
    }

    public boolean isSetAcknowledgeOnTradeTimeout() {
        if (acknowledgeOnTradeTimeout != null) {
            return true;
        }
        return false;
    }

    @Override
    public long getAcknowledgeOnTradeTimeout() {
        if (acknowledgeOnTradeTimeout != null) {
            return acknowledgeOnTradeTimeout.get();
        }
        // Zero when never set; isSetAcknowledgeOnTradeTimeout tells this apart from an explicit 0.
        return 0;
    }

    @Override
    public void setAcknowledgeOnTradeTimeout(long value) {
        if (acknowledgeOnTradeTimeout == null) {
            acknowledgeOnTradeTimeout = new TransactionalLong(0L, this);
        }
        acknowledgeOnTradeTimeout.set(value);
    }

    @Override
    public OrderID getOrderID() {
        // Plain field read directly, with no wrapper and no initial value.
        return orderID;
    }

    @Override
    public void setOrderID(OrderID value) {
        orderID = value;
    }

    @Override
    public ClientOrderID getClientOrderID() {
        if (clientOrderID != null) {
            return clientOrderID.get();
        }
        return null;
    }

    @Override
    public void setClientOrderID(ClientOrderID value) {
        if (clientOrderID == null) {
            clientOrderID = new TransactionalField<ClientOrderID>(this);
        }
        clientOrderID.set(value);
    }

    @Override
    public ClientOrderID getOrigClientOrderID() {
        if (origClientOrderID != null) {
            return origClientOrderID.get();
        }
        return null;
    }

    @Override
    public void setOrigClientOrderID(ClientOrderID value) {
        if (origClientOrderID == null) {
            origClientOrderID = new TransactionalField<ClientOrderID>(this);
        }
        origClientOrderID.set(value);
    }

    @Override
    public User getOwner() {
        return owner;
    }

    @Override
    public void setOwner(User value) {
        // Plain assignment; getMarketDataEntry depends on this being non-null.
        owner = value;
    }

    @Override
    public SecurityDefinition getSecurityDefinition() {
        if (securityDefinition != null) {
            return securityDefinition.get();
        }
        return null;
    }

    @Override
    public void setSecurityDefinition(SecurityDefinition value) {
        if (securityDefinition == null) {
            securityDefinition = new TransactionalField<SecurityDefinition>(this);
        }
        securityDefinition.set(value);
    }

    @Override
    public Side getSide() {
        if (side != null) {
            return side.get();
        }
        return null;
    }

    @Override
    public void setSide(Side value) {
        if (side == null) {
            side = new TransactionalField<Side>(this);
        }
        // Goes through a wrapper even though isSetSide always reports true.
        side.set(value);
    }

    @Override
    public Distrib getDistrib() {
        if (distrib != null) {
            return distrib.get();
        }
        return null;
    }

    @Override
    public void setDistrib(Distrib value) {
        if (distrib == null) {
            distrib = new TransactionalField<Distrib>(this);
        }
        distrib.set(value);
    }

    @Override
    public void setTradingConditions(List<TradingCondition> values) {
        if (tradingConditions == null) {
            tradingConditions = new TransactionalArrayList<TradingCondition>(this);
        }
        // Replaces content by clearing and then appending all values, unlike
        // setExecutionConditions, which passes the list to set.
        tradingConditions.clear();
        tradingConditions.addAll(values);
    }

    public int getTradingConditionCount() {
        if (tradingConditions == null) {
            return 0;
        }
        return tradingConditions.size();
    }

    public boolean hasTradingCondition(TradingCondition elt) {
        if (tradingConditions == null) {
            return false;
        }
        return tradingConditions.contains(elt);
    }

    @Override
    public List<TradingCondition> getTradingConditions() {
        if (tradingConditions == null) {
            return Collections.emptyList();
        }
        // Returns the wrapper's get() result, as getSpreads does.
        return tradingConditions.get();
    }

    public void setTradingCondition(TradingCondition elt) {
        if (tradingConditions == null) {
            tradingConditions = new TransactionalArrayList<TradingCondition>(this);
        }
        tradingConditions.clear();
        // Clearing first leaves exactly one trading condition.
        tradingConditions.add(elt);
    }

    public void appendTradingConditions(List<TradingCondition> values) {
        if (tradingConditions == null) {
            tradingConditions = new TransactionalArrayList<TradingCondition>(this);
        }
        tradingConditions.addAll(values);
    }

    public void addTradingCondition(TradingCondition elt) {
        if (tradingConditions == null) {
            tradingConditions = new TransactionalArrayList<TradingCondition>(this);
        }
        tradingConditions.add(elt);
    }

    public void removeTradingCondition(TradingCondition elt) {
        if (tradingConditions == null) {
            return;
        }
        // Passes the element to remove unchecked.
        tradingConditions.remove(elt);
    }

    @Override
    public boolean isSetIndicative() {
        if (indicative != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean getIndicative() {
        if (indicative != null) {
            return indicative.get();
        }
        // False when never set; isSetIndicative distinguishes this from an explicit false.
        return false;
    }

    @Override
    public void setIndicative(boolean value) {
        if (indicative == null) {
            // The wrapper starts at false and then takes the given value.
            indicative = new TransactionalBool(false, this);
        }
        indicative.set(value);
    }

    public boolean isSetLocallyTradable() {
        if (locallyTradable != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean getLocallyTradable() {
        if (locallyTradable != null) {
            return locallyTradable.get();
        }
        // Copied onto each market data entry by getMarketDataEntry.
        return false;
    }

    @Override
    public void setLocallyTradable(boolean value) {
        if (locallyTradable == null) {
            locallyTradable = new TransactionalBool(false, this);
        }
        locallyTradable.set(value);
    }

    @Override
    public AbsoluteDate getExpireTimeStamp() {
        if (expireTimeStamp != null) {
            return expireTimeStamp.get();
        }
        return null;
    }

    @Override
    public void setExpireTimeStamp(AbsoluteDate value) {
        if (expireTimeStamp == null) {
            expireTimeStamp = new TransactionalField<AbsoluteDate>(this);
        }
        expireTimeStamp.set(value);
    }

    @Override
    public String getCounterpartMsg() {
        if (counterpartMsg != null) {
            return counterpartMsg.get();
        }
        return null;
    }

    @Override
    public void setCounterpartMsg(String value) {
        if (counterpartMsg == null) {
            counterpartMsg = new TransactionalField<String>(this);
        }
        counterpartMsg.set(value);
    }

    @Override
    public String getMatchingComment() {
        if (matchingComment != null) {
            return matchingComment.get();
        }
        return null;
    }

    public void setMatchingComment(String value) {
        if (matchingComment == null) {
            matchingComment = new TransactionalField<String>(this);
        }
        matchingComment.set(value);
    }

    @Override
    public ClientRFQID getClientRFQID() {
        if (clientRFQID != null) {
            return clientRFQID.get();
        }
        return null;
    }

    @Override
    public void setClientRFQID(ClientRFQID value) {
        if (clientRFQID == null) {
            clientRFQID = new TransactionalField<ClientRFQID>(this);
        }
        clientRFQID.set(value);
    }

    @Override
    public RFQID getRFQID() {
        if (rfqID != null) {
            return rfqID.get();
        }
        return null;
    }

    public void setRFQID(RFQID value) {
        if (rfqID == null) {
            rfqID = new TransactionalField<RFQID>(this);
        }
        rfqID.set(value);
    }

    @Override
    public MDEntryID getMDEntryID() {
        if (mDEntryID != null) {
            return mDEntryID.get();
        }
        return null;
    }

    @Override
    public void setMDEntryID(MDEntryID value) {
        if (mDEntryID == null) {
            mDEntryID = new TransactionalField<MDEntryID>(this);
        }
        mDEntryID.set(value);
    }

    public OrchestrationContext getOrchestrationContext() {
        // Plain field that is null again after every commit or rollback.
        return orchestrationContext;
    }

    public void setOrchestrationContext(OrchestrationContext value) {
        orchestrationContext = value;
    }

    @Override
    public OrchestrationInformation getOrchestrationInformation() {
        if (orchestrationInformation != null) {
            return orchestrationInformation.get();
        }
        return null;
    }

    public void setOrchestrationInformation(OrchestrationInformation value) {
        if (orchestrationInformation == null) {
            orchestrationInformation = new TransactionalField<OrchestrationInformation>(this);
        }
        orchestrationInformation.set(value);
    }

    @Override
    public NegoID getOrchestrationParentID() {
        if (orchestrationParentID != null) {
            return orchestrationParentID.get();
        }
        return null;
    }

    @Override
    public void setOrchestrationParentID(NegoID value) {
        if (orchestrationParentID == null) {
            orchestrationParentID = new TransactionalField<NegoID>(this);
        }
        orchestrationParentID.set(value);
    }

    @Override
    public UserID getExecAuthority() {
        if (execAuthority != null) {
            return execAuthority.get();
        }
        return null;
    }

    @Override
    public void setExecAuthority(UserID value) {
        if (execAuthority == null) {
            execAuthority = new TransactionalField<UserID>(this);
        }
        execAuthority.set(value);
    }

    @Override
    public FailoverData getFailoverData() {
        // Always the instance created at construction, never null.
        return failoverData;
    }

    /**
     * Discards its argument, so the failover data created with the order stays in place.
     */
    public void setFailoverData(FailoverData failoverData) {
        // Do not allow setting a FailoverData to override the Order's failover data.
    };

    @Override
    public boolean isSetDark() {
        if (dark != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean getDark() {
        // When true, getQuantityForPublication returns zero for this order.
        if (dark != null) {
            return dark.get();
        }
        return false;
    }

    @Override
    public void setDark(boolean value) {
        if (dark == null) {
            dark = new TransactionalBool(false, this);
        }
        dark.set(value);
    }

    @Override
    public PeggingKey getPeggingKey() {
        if (peggingKey != null) {
            return peggingKey.get();
        }
        return null;
    }

    @Override
    public void setPeggingKey(PeggingKey value) {
        if (peggingKey == null) {
            peggingKey = new TransactionalField<PeggingKey>(this);
        }
        peggingKey.set(value);
    }

    @Override
    public UserID getLastOperatorID() {
        if (lastOperatorID != null) {
            return lastOperatorID.get();
        }
        return null;
    }

    @Override
    public void setLastOperatorID(UserID value) {
        if (lastOperatorID == null) {
            lastOperatorID = new TransactionalField<UserID>(this);
        }
        // Writes through the wrapper; getInitialOperatorID and getPreviousLastOperatorID read its
        // initial value rather than this one.
        lastOperatorID.set(value);
    }

    @Override
    public String getText() {
        if (text != null) {
            return text.get();
        }
        return null;
    }

    public void setText(String value) {
        if (text == null) {
            text = new TransactionalField<String>(this);
        }
        text.set(value);
    }

    /**
     * Separate from the plain externalClientOrderIDPrefix field, which has no wrapper and survives
     * rollbacks.
     */
    public ClientOrderID getExternalClientOrderID() {
        if (externalClientOrderID != null) {
            return externalClientOrderID.get();
        }
        return null;
    }

    public void setExternalClientOrderID(ClientOrderID value) {
        if (externalClientOrderID == null) {
            externalClientOrderID = new TransactionalField<ClientOrderID>(this);
        }
        externalClientOrderID.set(value);
    }

    @Override
    public DateField getTransactTimeStamp() {
        if (transactTimeStamp != null) {
            return transactTimeStamp.get();
        }
        return null;
    }

    public void setTransactTimeStamp(DateField value) {
        if (transactTimeStamp == null) {
            transactTimeStamp = new TransactionalField<DateField>(this);
        }
        transactTimeStamp.set(value);
    }

    @Override
    public STCurrency getCurrency() {
        if (currency != null) {
            return currency.get();
        }
        return null;
    }

    @Override
    public void setCurrency(STCurrency value) {
        if (currency == null) {
            currency = new TransactionalField<STCurrency>(this);
        }
        currency.set(value);
    }

    @Override
    public Price getPrice() {
        if (price != null) {
            return price.get();
        }
        return null;
    }

    @Override
    public void setPrice(Price value) {
        if (price == null) {
            price = new TransactionalField<Price>(this);
        }
        // getMarketDataEntry copies this price onto each entry it builds.
        price.set(value);
    }

    @Override
    public Price getAvgPx() {
        if (avgPx != null) {
            return avgPx.get();
        }
        return null;
    }

    public void setAvgPx(Price value) {
        if (avgPx == null) {
            avgPx = new TransactionalField<Price>(this);
        }
        avgPx.set(value);
    }

    /**
     * Only meaningful until the current transaction commits or rolls back, when it is reset to
     * null.
     */
    public Price getLastPx() {
        return lastPx;
    }

    public void setLastPx(Price value) {
        lastPx = value;
    }

    public Quantity getLastShares() {
        return lastShares;
    }

    public void setLastShares(Quantity value) {
        lastShares = value;
    }

    @Override
    public LastLiquidityInd getLastLiquidityInd() {
        // Plain field reset to null at commit and rollback, like lastPx.
        return lastLiquidityInd;
    }

    public void setLastLiquidityInd(LastLiquidityInd value) {
        lastLiquidityInd = value;
    }

    public String getReason() {
        if (reason != null) {
            return reason.get();
        }
        return null;
    }

    @Override
    public void setReason(String value) {
        if (reason == null) {
            reason = new TransactionalField<String>(this);
        }
        reason.set(value);
    }

    public Message getMessage() {
        // Plain field, neither restored by rollback nor cleared at commit.
        return message;
    }

    public void setMessage(Message msg) {
        message = msg;
    }

    @Override
    public Order clone() {
        // Delegates to OrderUtil.toOrderBean instead of Object.clone.
        return OrderUtil.toOrderBean(this);
    }

    @Override
    public ExecutionGroupLock getExecutionGroupLock()
    {
        // The lock supplied at construction, never replaced.
        return executionGroupLock;
    }

    /**
     * Does nothing itself; commit effects reach this order through onCommitTransaction once
     * setTransaction has registered it as a listener.
     */
    @Override
    public void commit()
    {
        // Noop
    }

    /**
     * Likewise does nothing; rollback effects arrive through onRollbackTransaction and
     * onAfterRollbackTransaction.
     */
    @Override
    public void rollback()
    {
        // Noop
    }

    @Override
    public AbstractTransaction getTransaction()
    {
        // Null when no transaction is bound, including right after a commit or rollback.
        return transaction;
    }
    
    @Override
    public String toString()
    {
        // Uses the static OrderBean.toString, so this order prints in the same format as an order
        // bean.
        return com.ixvalio.messages.structures.OrderBean.toString(this);
    }

    public boolean isSetOrdType() {
        if (orderType != null) {
            return true;
        }
        return false;
    }

    public boolean isSetTimeInForce() {
        if (timeInForce != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isSetExecutionConditions() {
        if (executionConditions != null) {
            return true;
        }
        return false;
    }

    public boolean isSetOrdStatus() {
        if (orderStatus != null) {
            return true;
        }
        return false;
    }

    public boolean isSetCreationDate() {
        if (creationDate != null) {
            return true;
        }
        return false;
    }

    public boolean isSetDate() {
        if (date != null) {
            return true;
        }
        return false;
    }

    public boolean isSetInitialDate() {
        if (initialDate != null) {
            return true;
        }
        return false;
    }

    public boolean isSetTimeStamp() {
        if (timeStamp != null) {
            return true;
        }
        return false;
    }

    public boolean isSetClient() {
        if (client != null) {
            return true;
        }
        return false;
    }

    public boolean isSetQuantity() {
        if (quantity != null) {
            return true;
        }
        return false;
    }

    public boolean isSetLeavesQuantity() {
        if (leavesQuantity != null) {
            return true;
        }
        return false;
    }

    public boolean isSetCumulatedQuantity() {
        if (cumulatedQuantity != null) {
            return true;
        }
        return false;
    }

    public boolean isSetPendingFilledQuantity() {
        if (pendingFilledQuantity != null) {
            return true;
        }
        return false;
    }

    public boolean isSetSpreads() {
        if (spreads != null) {
            return true;
        }
        return false;
    }

    public boolean isSetPrice() {
        if (price != null) {
            return true;
        }
        return false;
    }

    public boolean isSetStopPrice() {
        if (stopPrice != null) {
            return true;
        }
        return false;
    }

    public boolean isSetDiscretionOffsetValue() {
        if (discretionOffsetValue != null) {
            return true;
        }
        return false;
    }

    public boolean isSetMinimumQuantity() {
        if (minimumQuantity != null) {
            return true;
        }
        return false;
    }

    public boolean isSetIcebergPeak() {
        if (icebergPeak != null) {
            return true;
        }
        return false;
    }

    /**
     * Always true, even before setOrderID has run and while getOrderID returns null.
     */
    public boolean isSetOrderID() {
        return true;
    }

    public boolean isSetClientOrderID() {
        if (clientOrderID != null) {
            return true;
        }
        return false;
    }

    public boolean isSetOrigClientOrderID() {
        if (origClientOrderID != null) {
            return true;
        }
        return false;
    }

    /**
     * Always true even while owner is null.
     */
    public boolean isSetOwner() {
        return true;
    }

    /**
     * Always true, although getSecurityDefinition returns null until the wrapper is created.
     */
    public boolean isSetSecurityDefinition() {
        return true;
    }

    /**
     * Always true, although getSide returns null until the wrapper is created.
     */
    public boolean isSetSide() {
        return true;
    }

    public boolean isSetDistrib() {
        if (distrib != null) {
            return true;
        }
        return false;
    }

    public boolean isSetTradingConditions() {
        if (tradingConditions != null) {
            return true;
        }
        return false;
    }

    public boolean isSetExpireTimeStamp() {
        if (expireTimeStamp != null) {
            return true;
        }
        return false;
    }

    public boolean isSetCounterpartMsg() {
        if (counterpartMsg != null) {
            return true;
        }
        return false;
    }

    public boolean isSetMatchingComment() {
        if (matchingComment != null) {
            return true;
        }
        return false;
    }

    public boolean isSetClientRFQID() {
        if (clientRFQID != null) {
            return true;
        }
        return false;
    }

    public boolean isSetRFQID() {
        if (rfqID != null) {
            return true;
        }
        return false;
    }

    public boolean isSetMDEntryID() {
        if (mDEntryID != null) {
            return true;
        }
        return false;
    }

    public boolean isSetOrchestrationContext() {
        // Reports false after any commit or rollback, since the field is then reset.
        if (orchestrationContext != null) {
            return true;
        }
        return false;
    }

    public boolean isSetOrchestrationInformation() {
        if (orchestrationInformation != null) {
            return true;
        }
        return false;
    }

    public boolean isSetOrchestrationParentID() {
        if (orchestrationParentID != null) {
            return true;
        }
        return false;
    }

    public boolean isSetExecAuthority() {
        if (execAuthority != null) {
            return true;
        }
        return false;
    }

    public boolean isSetFailoverData() {
        // Always true because failoverData is final and assigned at construction.
        return true;
    }

    @Override
    public boolean isSetPeggingKey() {
        if (peggingKey != null) {
            return true;
        }
        return false;
    }

    public boolean isSetLastOperatorID() {
        if (lastOperatorID != null) {
            return true;
        }
        return false;
    }

    public boolean isSetText() {
        if (text != null) {
            return true;
        }
        return false;
    }

    public boolean isSetExternalClientOrderID() {
        if (externalClientOrderID != null) {
            return true;
        }
        return false;
    }

    public boolean isSetTransactTimeStamp() {
        if (transactTimeStamp != null) {
            return true;
        }
        return false;
    }

    public boolean isSetCurrency() {
        if (currency != null) {
            return true;
        }
        return false;
    }

    public boolean isSetAvgPx() {
        if (avgPx != null) {
            return true;
        }
        return false;
    }

    public boolean isSetLastShares() {
        // Like the other per-execution checks, this turns false once the transaction ends.
        if (lastShares != null) {
            return true;
        }
        return false;
    }

    public boolean isSetLastPx() {
        if (lastPx != null) {
            return true;
        }
        return false;
    }

    public boolean isSetLastLiquidityInd() {
        if (lastLiquidityInd != null) {
            return true;
        }
        return false;
    }

    public boolean isSetReason() {
        if (reason != null) {
            return true;
        }
        return false;
    }

    public boolean isSetExternalClientOrderIDPrefix() {
        if (externalClientOrderIDPrefix != null) {
            return true;
        }
        return false;
    }

    @Override
    public String getExternalClientOrderIDPrefix() {
        return externalClientOrderIDPrefix;
    }

    public void setExternalClientOrderIDPrefix(String value) {
        externalClientOrderIDPrefix = value;
    }

    @Override
    public OrdStatus getInitialOrdStatus() {
        // Returns the wrapper's initial value rather than its current value, and null when the
        // status was never set.
        return orderStatus == null ? null : orderStatus.getInitialValue();
    }

    public boolean isSetMultiLegSecurityReference() {
        if (multilegSecurityReference != null) {
            return true;
        }
        return false;
    }

    @Override
    public SecurityID getMultiLegSecurityReference() {
        return multilegSecurityReference;
    }

    public void setMultiLegSecurityReference(SecurityID value) {
        multilegSecurityReference = value;
    }

    public boolean isSetCounterpart() {
        // Reports false after every commit or rollback, since counterpart is then reset.
        if (counterpart != null) {
            return true;
        }
        return false;
    }

    public UserID getCounterpart() {
        return counterpart;
    }

    public void setCounterpart(UserID value) {
        counterpart = value;
    }

    public boolean isSetCollaborativeStatus() {
        if (collaborativeStatus != null) {
            return true;
        }
        return false;
    }

    public String getCollaborativeStatus() {
        if (collaborativeStatus != null) {
            return collaborativeStatus.get();
        }
        return null;
    }

    public void setCollaborativeStatus(String value) {
        if (collaborativeStatus == null) {
            collaborativeStatus = new TransactionalField<String>(this);
        }
        collaborativeStatus.set(value);
    }

    public QuoteID getQuoteID() {
        return quoteID;
    }

    public void setQuoteID(QuoteID quoteID) {
        // Plain field, not restored by rollback.
        this.quoteID = quoteID;
    }

    public boolean isSetNegotiationID() {
        if (negotiationID != null) {
            return true;
        }
        return false;
    }

    @Override
    public NegotiationID getNegotiationID() {
        if (negotiationID != null) {
            return negotiationID.get();
        }
        return null;
    }

    public void setNegotiationID(NegotiationID value) {
        if (negotiationID == null) {
            negotiationID = new TransactionalField<NegotiationID>(this);
        }
        negotiationID.set(value);
    }

    public boolean isSetExecID() {
        // Reports false after every commit or rollback, since execID is then reset.
        if (execID != null) {
            return true;
        }
        return false;
    }

    @Override
    public ExecutionID getExecID() {
        return execID;
    }

    @Override
    public void setExecID(ExecutionID value) {
        this.execID = value;
    }

    public boolean isSetBasketID() {
        if (basketID != null) {
            return true;
        }
        return false;
    }

    public boolean isSetPegPrice() {
        if (pegPrice != null) {
            return true;
        }
        return false;
    }

    @Override
    public Price getPegPrice() {
        return pegPrice;
    }

    @Override
    public void setPegPrice(Price value) {
        // Plain field, so a rollback does not restore the previous peg price.
        this.pegPrice = value;
    }

    public UserID getPreviousLastOperatorID() {
        // Reads the wrapper without a null check, so lastOperatorID must have been set;
        // getInitialOperatorID returns null in that case instead.
        return lastOperatorID.getInitialValue();
    }

    public boolean isSetProxy() {
        // Returns the flag itself, so it is false when proxy was explicitly set to false.
        return proxy;
    }

    public boolean getProxy() {
        return proxy;
    }

    public void setProxy(boolean value) {
        // Plain assignment, so the value survives a rollback.
        this.proxy = value;
    }
    
    public boolean isSetCircuitBroken() {
        if (circuitBroken != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean getCircuitBroken() {
        if (circuitBroken != null) {
            return circuitBroken.get();
        }
        return false;
    }
    
    @Override
    public void setCircuitBroken(boolean value) {
        if (circuitBroken == null) {
            // Unlike the other boolean wrappers, this one is built without an explicit initial
            // value before the given value is set.
            circuitBroken = new TransactionalBool(this);
        }
        circuitBroken.set(value);
    }

    @Override
    public ClientOrderID getInitialClientOrderID() {
        // Reads the wrapper without a null check, so clientOrderID must have been set before
        // calling.
        return clientOrderID.getInitialValue();
    }
    
    public BasketID getBasketID() {
        if (basketID != null) {
            return basketID.get();
        }
        return null;
    }
    
    public void setBasketID(BasketID value) {
        if (basketID == null) {
            basketID = new TransactionalField<BasketID>(this);
        }
        basketID.set(value);
    }

    public boolean isSetTriggerPriceType() {
        if (triggerPriceType != null) {
            return true;
        }
        return false;
    }
    
    @Override
    public TriggerPriceType getTriggerPriceType() {
        if (triggerPriceType != null) {
            return triggerPriceType.get();
        }
        return null;
    }
    
    @Override
    public void setTriggerPriceType(TriggerPriceType value) {
        if (triggerPriceType == null) {
            triggerPriceType = new TransactionalField<TriggerPriceType>(this);
        }
        triggerPriceType.set(value);
    }

    @Override
    public UserID getInitialOperatorID() 
    {
        // Guarded version of getPreviousLastOperatorID: null when no operator was ever set.
        if (lastOperatorID != null)
        {
            return lastOperatorID.getInitialValue();
        }
        return null;
    }

    @Override
    public StrategyID getStrategyID() {
        // Plain field, not restored by rollback.
        return strategyID;
    }

    @Override
    public boolean isSetStrategyID() {
        if (strategyID != null) {
            return true;
        }
        return false;
    }

    public void setStrategyID(StrategyID value) {
        this.strategyID = value;
    }

    @Override
    public ClientStrategyID getClientStrategyID() {
        return clientStrategyID;
    }

    @Override
    public boolean isSetClientStrategyID() {
        if (clientStrategyID != null) {
            return true;
        }
        return false;
    }

    public void setClientStrategyID(ClientStrategyID value) {
        // Plain assignment, like setStrategyID.
        this.clientStrategyID = value;
    }

    
    public boolean isSetGoodAfterTime() {
        if (goodAfterTime != null) {
            return true;
        }
        return false;
    }

    @Override
    public AbsoluteDate getGoodAfterTime() {
        if (goodAfterTime != null) {
            return goodAfterTime.get();
        }
        return null;
    }

    public void setGoodAfterTime(AbsoluteDate value) {
        if (goodAfterTime == null) {
            goodAfterTime = new TransactionalField<AbsoluteDate>(this);
        }
        // Lazily created wrapper like the other dates.
        goodAfterTime.set(value);
    }

    public TradingSessionID getTradingSessionID() {
        if (tradingSessionID != null) {
            return tradingSessionID.get();
        }
        return null;
    }

    public void setTradingSessionID(TradingSessionID value) {
        if (tradingSessionID == null) {
            tradingSessionID = new TransactionalField<TradingSessionID>(this);
        }
        // Lazily created wrapper; isSetTradingSessionID turns true on first call even with a null
        // value.
        tradingSessionID.set(value);
    }
    
    public boolean isSetTradingSessionID() {
        if (tradingSessionID != null) {
            return true;
        }
        return false;
    }

    public void setTriggeredPrice(Price value)
    {
        if (triggeredPrice == null) {
            triggeredPrice = new TransactionalField<Price>(this);
        }
        // Lazily created wrapper; getTriggeredPrice returns null until it exists.
        triggeredPrice.set(value);
    }

    public Price getTriggeredPrice() {
        if (triggeredPrice != null) {
            return triggeredPrice.get();
        }
        return null;
    }

    public boolean isSetTriggeredPrice() {
        // True from the first setTriggeredPrice call, even when that call stored null.
        if (triggeredPrice != null) {
            return true;
        }
        return false;
    }
}
