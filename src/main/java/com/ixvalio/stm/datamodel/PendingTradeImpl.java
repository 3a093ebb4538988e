/*
 * Holds one pending trade as a mutable record. Its quantity, trade confirmation state and custom
 * fields sit in transactional containers, and its other attributes are plain references.
 * setTransaction attaches the first transaction it is given and registers this trade as that
 * transaction's listener, and commit() or rollback() detach it so a later setTransaction can
 * attach another. The transaction callbacks are passed unchanged to the handler given to the
 * constructor. Optional values are created lazily, so each isSet method reports whether a value or
 * container exists, and getters return null or an empty list when nothing has been set.
 */
package com.ixvalio.stm.datamodel;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.PendingTradeType;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TradeConfirmationState;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.TransactionID;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.PendingTrade;
import com.ixvalio.messages.structures.PendingTradeBean;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.transaction.TransactionalField;
import com.ixvalio.stm.transaction.TransactionalHashMap;
import com.ixvalio.stm.transaction.listener.TransactionalFieldListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PendingTradeImpl implements TransactionalPendingTrade {

	/**
	 * These are plain fields: assigning one replaces the reference directly and goes through no
	 * TransactionalField.
	 */
	private TradeID tradeID;
	private DateField date;
	
	private Side aggressorSide;
	private SecurityDefinition securityDefinition;
	private Price price;
	private Order buyerOrder;
	private Order sellerOrder;
	private TransactionID transactionID;

	/**
	 * Each list stays null until first written, null means unset, and the getters then return an
	 * empty list.
	 */
	private List<MarketDataSnapshot> internalMarketSnapshots;
	private List<MarketDataSnapshot> externalMarketSnapshots;
	private PendingTradeType pendingTradeType;

    // transactional
    private TransactionalField<TradeConfirmationState> tradeConfirmationState;
    /**
     * Created on the first setQuantity call with this trade passed in, so a null container means
     * quantity was never set.
     */
    private TransactionalField<Quantity> quantity;

	/**
	 * Created on first write by setCustomField, forceCustomField or a non-empty
	 * copyCustomFieldsFrom; until then every read method reports no fields.
	 */
	private TransactionalHashMap<String, Object> customFields;
	/**
	 * The transaction now attached, or null when none is; a null value lets the next
	 * setTransaction attach.
	 */
	private AbstractTransaction transaction;
    /**
     * Receives the commit, rollback and after-rollback callbacks with this trade as the argument.
     */
    private final TransactionalFieldListener<TransactionalPendingTrade> transactionHandler;

    public PendingTradeImpl(TransactionalFieldListener<TransactionalPendingTrade> transactionHandler) {
        this.transactionHandler = transactionHandler;
    }

    @Override
    public void setTransaction(AbstractTransaction transaction) {
        // Only the first transaction is kept; while one is attached, later calls are ignored and
        // do not register the listener again. Passing null while none is attached throws
        // NullPointerException on the next line.
        if(this.transaction == null) {
            this.transaction = transaction;
            this.transaction.addTransactionListener(this);
        }
    }
    
    
	@Override
	public short getCodecType() {
		return 292;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality rests on the trade ID alone, so any PendingTrade implementation with an equal
		// ID matches, and two trades with no ID are equal to each other.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PendingTrade))
			return false;
		PendingTrade other = (PendingTrade) obj;

		if (this.tradeID == null) {
			if (other.getTradeID() != null)
				return false;
		} else if (!this.tradeID.equals(other.getTradeID()))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		// Returns 0 when there is no ID, which keeps it consistent with equals treating all trades
		// without an ID as equal.
		return this.tradeID == null ? 0 : this.tradeID.hashCode();
	}
		
	
	/*
	 * CUSTOM FIELDS
	 */
	
	public void setCustomField(String name, Object field) throws IllegalArgumentException {
		// The map is created on first write, and a null name or value is passed straight to put.
		if (this.customFields == null) 
			this.customFields = new TransactionalHashMap<String, Object>(this);

		customFields.put(name, field);
	}
	
	public void forceCustomField(String name, Object field) throws IllegalArgumentException {
		if(this.customFields == null)
			this.customFields = new TransactionalHashMap<String, Object>(this);
		
		// Unlike setCustomField, a null value deletes the entry instead of storing null, so
		// hasCustomField(name) becomes false.
		if(field == null)
			customFields.remove(name);
		else
			customFields.put(name, field);
	}

	public Object getCustomField(String name) {
		if(this.customFields == null)
			return null;
		return this.customFields.get(name);
	}
	
	public boolean hasCustomFields() {
		if(customFields == null)
			return false;
		
		return !this.customFields.isEmpty();
	}
	
	public boolean hasCustomField(String name) {
		if(customFields == null)
			return false;
		
		return this.customFields.containsKey(name);
	}
	
	@Override
	public Set<Map.Entry<String, Object>> getCustomFields() {
		if(this.customFields == null)
			return Collections.emptySet();
		
		return customFields.entrySet();	
	}

	/**
	 * Performs the same test as hasCustomField.
	 */
	public boolean isCustomField(String name) {
        if(customFields == null)
            return false;

        return this.customFields.containsKey(name);
	}
	
	
	@Override
	public void copyCustomFieldsFrom(StructureInterface msg) {
		// A null msg throws NullPointerException here.
		Set<Map.Entry<String,Object>> fields = msg.getCustomFields();
		
		// Returning before the map is created means an empty source leaves this trade with no map
		// at all.
		if (fields.isEmpty()) 
			return;
		
		if (customFields == null) 
			this.customFields = new TransactionalHashMap<String, Object>(this);

		// Entries with the same name overwrite existing ones and fields absent from msg are kept,
		// so this merges rather than replaces.
		for( Map.Entry<String, Object> entry : fields ) { 
			customFields.put(entry.getKey(), entry.getValue());
		}
		
	}
	
	@Override
	public void clearCustomFields() {
		// Removes the entries but keeps the map, so afterwards hasCustomFields is false while the
		// map stays allocated.
		if(customFields == null)
			return;

		customFields.clear();
	
	}
	
	/*
	 * TRADE ID
	 */
	
	public boolean isSetTradeID() {
		if(tradeID!=null)
			return true;
				
		return false;
	}

	@Override
	public TradeID getTradeID() {
		return tradeID;
	}

	@Override
	public void setTradeID(TradeID value) {
		this.tradeID = value;
	}


	/*
	 * DATE
	 */
	
	
	public boolean isSetDate() {
		if(date!=null)
			return true;	
		return false;
	}

	@Override
	public DateField getDate() {
		return date;
	}

	@Override
	public void setDate(DateField value) {
		this.date = value;
	}


	
	/*
	 * QUANTITY
	 */
	
	public boolean isSetQuantity() {
		// Tests the container rather than its value: after setQuantity(null), isSetQuantity() is
		// true while getQuantity() returns null.
		if(quantity!=null)
			return true;	
		return false;
	}
	
	@Override
	public Quantity getQuantity() {
		if (this.quantity != null)
			return quantity.get();
		
		return null;
	}

	@Override
	public void setQuantity(Quantity value) {
		// Creates the container only once; later calls reuse it and change only its value through
		// set.
		if(this.quantity == null)
			this.quantity = new TransactionalField<Quantity>(this);
		quantity.set(value);
	}

	
	

	/*
	 * PRICE
	 */
	
	public boolean isSetPrice() {
		if(this.price != null)
			return true;	
		return false;
	}

	@Override
	public Price getPrice() {
		return price;
	}

	@Override
	public void setPrice(Price value) {
		price=value;
	}



	/*
	 * BUYER ORDER
	 */
	public boolean isSetBuyerOrder() {
		if(buyerOrder!=null)
			return true;			
		return false;
	}

	@Override
	public Order getBuyerOrder() {
		return buyerOrder;
	}

	@Override
	public void setBuyerOrder(Order value) {
		this.buyerOrder=value;
	}


	
	/*
	 * 
	 * SELLER ORDER
	 * 
	 */

	
	public boolean isSetSellerOrder() {
		if(sellerOrder!=null)
			return true;		
		return false;
	}

	@Override
	public Order getSellerOrder() {
		return sellerOrder;
	}

	@Override
	public void setSellerOrder(Order value) {
		sellerOrder=value;
	}


	/*
	 * INTERNAL MARKET SNAPSHOTS
	 */

	public boolean isSetInternalMarketSnapshots() {
		if(this.internalMarketSnapshots == null)
			return false;
		return true;
	}

	@Override
	public List<MarketDataSnapshot> getInternalMarketSnapshots() {
		// Returns the stored list itself, so changes made through it alter this trade. The unset
		// case returns an immutable empty list that rejects additions.
		if(this.internalMarketSnapshots != null)
			return this.internalMarketSnapshots;
		
		return Collections.emptyList();
	}

	public void setInternalMarketSnapshots(List<MarketDataSnapshot> values) {
		// An identity check: only the shared Collections.EMPTY_LIST instance resets the field to
		// unset. Any other empty list is stored by reference and makes
		// isSetInternalMarketSnapshots true.
		if (values == Collections.EMPTY_LIST) 
			this.internalMarketSnapshots = null;
		else
			this.internalMarketSnapshots=values;
	}

	public int getInternalMarketSnapshotCount() {
		if(this.internalMarketSnapshots != null)
			return this.internalMarketSnapshots.size();
		
		return 0;
	}

	public boolean hasInternalMarketSnapshot(MarketDataSnapshot elt) {
		if(elt==null || this.internalMarketSnapshots ==null)
			return false;	
		return this.internalMarketSnapshots.contains(elt);
	}

	public void setInternalMarketSnapshot(MarketDataSnapshot elt) {
		if(elt != null)
        {
            // Replaces the contents with the single element by clearing the list already held in
            // place, which may be a list passed to setInternalMarketSnapshots. A null element
            // leaves everything unchanged.
            if(this.internalMarketSnapshots == null)
                this.internalMarketSnapshots = new ArrayList<MarketDataSnapshot>();
            else this.internalMarketSnapshots.clear();
    
            this.internalMarketSnapshots.add(elt);
        }		
	}

	public void appendInternalMarketSnapshots(List<MarketDataSnapshot> values) {
        if(this.internalMarketSnapshots == null)
            this.internalMarketSnapshots = new ArrayList<MarketDataSnapshot>();
        // Unlike addInternalMarketSnapshot, this filters out no elements, and a null values list
        // throws NullPointerException. The list is created even when values is empty.
        this.internalMarketSnapshots.addAll(values);
	}

	public void addInternalMarketSnapshot(MarketDataSnapshot elt) {
		if(elt != null)
        {
            if(this.internalMarketSnapshots == null)
                this.internalMarketSnapshots = new ArrayList<MarketDataSnapshot>();
    
            this.internalMarketSnapshots.add(elt);
        }
	}

	public void removeInternalMarketSnapshot(MarketDataSnapshot elt) {
		// Removes only the first equal element, and the list stays allocated when it becomes
		// empty.
		if(elt != null && this.internalMarketSnapshots != null)
            this.internalMarketSnapshots.remove(elt);
	}

	/*
	 * EXTERNAL MARKET SNAPSHOTS
	 */

	public boolean isSetExternalMarketSnapshots() {
		return false;
	}

	@Override
	public List<MarketDataSnapshot> getExternalMarketSnapshots() {
		// The same live-list and immutable-empty-list behaviour as getInternalMarketSnapshots.
		if(this.externalMarketSnapshots != null)
			return this.externalMarketSnapshots;
		
		return Collections.emptyList();
	}

	public void setExternalMarketSnapshots(List<MarketDataSnapshot> values) {
		// The same identity rule as setInternalMarketSnapshots: only the EMPTY_LIST instance
		// clears the field.
		if (values == Collections.EMPTY_LIST)
			this.externalMarketSnapshots = null;
		else
			this.externalMarketSnapshots = values;		
	}
	
	public int getExternalMarketSnapshotCount() {
		if(this.externalMarketSnapshots != null)
			return this.externalMarketSnapshots.size();
		
		return 0;
	}

	public boolean hasExternalMarketSnapshot(MarketDataSnapshot elt) {
		if(elt == null || this.externalMarketSnapshots == null)
			return false;
		return this.externalMarketSnapshots.contains(elt);
	}
	

	public void setExternalMarketSnapshot(MarketDataSnapshot elt) {
        if(elt != null)
        {
            // Clears in place whatever list is held, then keeps only elt; a null elt is ignored.
            if(this.externalMarketSnapshots == null)
                this.externalMarketSnapshots = new ArrayList<MarketDataSnapshot>();
            else this.externalMarketSnapshots.clear();
    
            this.externalMarketSnapshots.add(elt);
        }
	}	

	public void appendExternalMarketSnapshots(List<MarketDataSnapshot> values) {
        if(this.externalMarketSnapshots == null)
            this.externalMarketSnapshots = new ArrayList<MarketDataSnapshot>();
        // Accepts any elements, nulls included, and throws NullPointerException when values is
        // null.
        this.externalMarketSnapshots.addAll(values);
	}

	public void addExternalMarketSnapshot(MarketDataSnapshot elt) {
        if(elt != null)
        {
            if(this.externalMarketSnapshots == null)
                this.externalMarketSnapshots = new ArrayList<MarketDataSnapshot>();
            this.externalMarketSnapshots.add(elt);
        }
	}

	public void removeExternalMarketSnapshot(MarketDataSnapshot elt) {
        if(elt != null && this.externalMarketSnapshots != null)
            this.externalMarketSnapshots.remove(elt);
	}
	

	/*
	 * PENDING TRADE TYPE
	 */
	
	public boolean isSetPendingTradeType() {
		if(pendingTradeType!=null)
			return true;
		return false;
	}

	@Override
	public PendingTradeType getPendingTradeType() {
		return pendingTradeType;
	}

	@Override
	public void setPendingTradeType(PendingTradeType value) {
		pendingTradeType=value;
	}
	

	/*
	 * TRADE CONFIRMATION
	 */
	
	public boolean isSetTradeConfirmation() {
		if(this.tradeConfirmationState!=null)
			return true;
		return false;
	}

	@Override
	public TradeConfirmationState getTradeConfirmation() {
		// Returns null both when never set and when set to null; isSetTradeConfirmation tells
		// those cases apart.
		if(this.tradeConfirmationState!=null)
            return this.tradeConfirmationState.get();
		return null;
		
	}

	@Override
	public void setTradeConfirmation(TradeConfirmationState value) {
        // Creates the container lazily like setQuantity, so isSetTradeConfirmation turns true even
        // for a null value.
        if(tradeConfirmationState == null)
            this.tradeConfirmationState = new TransactionalField<TradeConfirmationState>(this);
		this.tradeConfirmationState.set(value);	
	}
	


	/*
	 * AGGRESSOR SIDE
	 */
	
	public boolean isSetAggressorSide() {
		if(this.aggressorSide!=null)
			return true;
		return false;
	}

	@Override
	public Side getAggressorSide() {
		return this.aggressorSide;
	}

	@Override
	public void setAggressorSide(Side value) {
		this.aggressorSide=value;
	}



	/*
	 * INSTRUMENT
	 */
	
	public boolean isSetSecurityDefinition() {
		if(this.securityDefinition!=null)
			return true;		
		return false;
	}

	@Override
	public SecurityDefinition getSecurityDefinition() {
		return this.securityDefinition;
	}

	@Override
	public void setSecurityDefinition(SecurityDefinition value) {
		this.securityDefinition=value;		
	}


    @Override
    public AbstractTransaction getTransaction() {
        return transaction;
    }

    @Override
    public void commit() {
        // Detaching here lets the next setTransaction call attach a new transaction; the handler
        // is notified separately through onCommitTransaction.
        transaction = null;
    }

    @Override
    public void rollback() {
        transaction = null;
    }

    @Override
    public void onCommitTransaction() {
        // Forwards to the handler without clearing the transaction, which is left to commit() and
        // rollback().
        transactionHandler.onCommit(this);
    }

    @Override
    public void onRollbackTransaction() {
        transactionHandler.onRollback(this);
    }

    @Override
    public void onAfterRollbackTransaction() {
        transactionHandler.onAfterRollback(this);
    }

    @Override
	public PendingTrade clone() {
		return this; 
	}
	
	
	@Override
	public String toString(){
		// Delegates formatting to PendingTradeBean, passing this trade.
		return PendingTradeBean.toString(this);
	}


	public boolean isSetTransactionID() {
 		if(this.transactionID!=null)
			return true;
		return false;
	}


	@Override
	public TransactionID getTransactionID() {
		return transactionID;
	}


	@Override
	public void setTransactionID(TransactionID value) {
		this.transactionID=value;
	}
	
	
	@Override
	public Quantity getInitialQuantity(){
		if (quantity == null)
			return null;
		// Reads the container's initial value rather than the current one from get(), and returns
		// null when quantity was never set.
		return quantity.getInitialValue();
	}

}
