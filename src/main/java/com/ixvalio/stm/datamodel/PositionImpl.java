/*
 * Holds one position whose buy and sell quantities, average rates, realized and unrealized PnL and
 * last execution ID live in TransactionalFields created lazily on first set, next to a
 * transactional custom field map. setTransaction attaches only the first transaction and registers
 * this position as its listener. The commit and rollback callbacks call the listener given at
 * construction and then detach the transaction, so a later setTransaction can attach again. The
 * execution group lock is fixed at construction and exposed only through its getter, and equality
 * and hashing use the position ID alone.
 */
package com.ixvalio.stm.datamodel;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.ExecutionID;
import com.ixvalio.messages.fields.PositionID;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.structures.Position;
import com.ixvalio.st.common.data.ScaledDecimal;
import com.ixvalio.st.common.data.utils.PositionUtil;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.transaction.TransactionalField;
import com.ixvalio.stm.transaction.TransactionalHashMap;
import com.ixvalio.stm.transaction.listener.TransactionalFieldListener;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class PositionImpl implements TransactionalPosition {

	/**
	 * A plain field: unlike the fields below, it is not held in a TransactionalField.
	 */
	private PositionID positionID;

    // transactional
    private TransactionalField<Quantity> buyQuantity;
    private TransactionalField<Price> buyAvgRate;
    private TransactionalField<Quantity> sellQuantity;
    private TransactionalField<Price> sellAvgRate;
    private TransactionalField<ScaledDecimal> realizedPNL;
    private TransactionalField<ScaledDecimal> unrealizedPNL;
    private TransactionalField<ExecutionID> lastExecID;

	/**
	 * Created on first write; null means there are no custom fields.
	 */
	private TransactionalHashMap<String, Object> customFields;

    /**
     * Non-null while a transaction is attached. It is cleared by onCommitTransaction and
     * onRollbackTransaction, not by commit() or rollback().
     */
    private AbstractTransaction transaction;
    private final ExecutionGroupLock executionGroupLock;
	/**
	 * Receives the commit, rollback and after-rollback callbacks with this position as the
	 * argument.
	 */
	private final TransactionalFieldListener<TransactionalPosition> listener;

	public PositionImpl(ExecutionGroupLock executionGroupLock, TransactionalFieldListener<TransactionalPosition> transactionHandler) {
		this.executionGroupLock = executionGroupLock;
		listener = transactionHandler;
	}


    @Override
    public void setTransaction(AbstractTransaction transaction) {
        // Ignores further transactions until a commit or rollback callback clears the current one.
        // Passing null while none is attached throws NullPointerException on the next line.
        if(this.transaction == null) {
            this.transaction = transaction;
            this.transaction.addTransactionListener(this);
            
        }
    }


    @Override
    public void onCommitTransaction() {
		// The listener is called before the transaction is cleared, so getTransaction() still
		// returns it during the callback.
		listener.onCommit(this);
		this.transaction = null;
    }

	@Override
	public void onRollbackTransaction() {
		listener.onRollback(this);
		this.transaction = null;
	}

	@Override
	public void onAfterRollbackTransaction() {
		// Leaves the transaction reference untouched.
		listener.onAfterRollback(this);
	}

	public short getCodecType() {
		return 293;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Any Position implementation with an equal ID is equal, and two positions without an ID
		// are equal to each other; hashCode returns 0 in that case to match.
		if (!(obj instanceof Position))
			return false;
		Position other = (Position) obj;

		if (this.positionID == null) {
			if (other.getPositionID() != null)
				return false;
		} else if (!this.positionID.equals(other.getPositionID()))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		return this.positionID == null ? 0 : this.positionID.hashCode();
	}
		
	
	/*
	 * CUSTOM FIELDS
	 */
	
	public void setCustomField(String name, Object field) throws IllegalArgumentException {
		if (this.customFields == null) 
			this.customFields = new TransactionalHashMap<String, Object>(this);

		customFields.put(name, field);
	}
	
	public void forceCustomField(String name, Object field) throws IllegalArgumentException {
		if(this.customFields == null)
			this.customFields = new TransactionalHashMap<String, Object>(this);
		
		// A null value removes the entry, whereas setCustomField passes null to put.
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
	
	public Set<Map.Entry<String, Object>> getCustomFields() {
		if(this.customFields == null)
			return Collections.emptySet();
		
		return customFields.entrySet();	
	}

	public boolean isCustomField(String name) {
        if(customFields == null)
            return false;

        return this.customFields.containsKey(name);
	}
	
	
	public void copyCustomFieldsFrom(StructureInterface msg) {
		Set<Map.Entry<String,Object>> fields = msg.getCustomFields();
		
		// Returning before creating the map means an empty source leaves this position without
		// one.
		if (fields.isEmpty()) 
			return;
		
		if (customFields == null) 
			this.customFields = new TransactionalHashMap<String, Object>(this);

		// Same-named entries are overwritten and all others are kept, merging the fields of msg
		// into this position.
		for( Map.Entry<String, Object> entry : fields ) { 
			customFields.put(entry.getKey(), entry.getValue());
		}
		
	}

	public void clearCustomFields() {
		if(customFields == null)
			return;

		customFields.clear();
	 }

	
	/*
	 * POSITION ID
	 */
	public boolean isSetPositionID() {
		if(this.positionID!=null)
			return true;	
		return false;
	}

	@Override
	public PositionID getPositionID() {
		return positionID;
	}

	public void setPositionID(PositionID value) {
		this.positionID=value;
	}

    @Override
    public AbstractTransaction getTransaction() {
        return transaction;
    }

    @Override
    public void commit() {
    }

    @Override
    public void rollback() {
    }

    @Override
	public ExecutionGroupLock getExecutionGroupLock() {
    	return executionGroupLock;
    }

	@Override
	public Position clone() {
		// Returns the bean that PositionUtil.toPositionBean builds from this position rather than
		// this object.
		return PositionUtil.toPositionBean(this);
	}

	@Override
	public String toString() {
		return PositionUtil.toPositionBeanString(this);
	}

	/*
	 * BUYQUANTITY
	 */
	public boolean isSetBuyQuantity() {
		// Returns true once setBuyQuantity has run, even with null, because it tests the container
		// rather than its value. The same holds for each isSet method below that has a container.
		if (buyQuantity != null)
			return true;
		return false;
	}	

	public Quantity getBuyQuantity() {
		if (buyQuantity != null)
			return buyQuantity.get();
		return null;
	}

	public void setBuyQuantity(Quantity BuyQuantity) {
		// Creates the container on first use with this position passed in; later calls only change
		// its value.
		if (buyQuantity == null)
            buyQuantity = new TransactionalField<Quantity>(this);
		buyQuantity.set(BuyQuantity);
	}


	/*
	 * BUYAVGRATE
	 */
	public boolean isSetBuyAvgRate() {
		if (buyAvgRate != null)
			return true;
		return false;
	}

	public Price getBuyAvgRate() {
		if (buyAvgRate != null)
			return buyAvgRate.get();
		return null;
	}

	public void setBuyAvgRate(Price BuyAvgRate) {
		if (buyAvgRate == null)
            buyAvgRate = new TransactionalField<Price>(this);
		buyAvgRate.set(BuyAvgRate);
	}

	
	/*
	 * SELLQUANTITY
	 */
	public boolean isSetSellQuantity() {
		if (sellQuantity != null)
			return true;
		return false;
	}

	public Quantity getSellQuantity() {
		if (sellQuantity != null)
			return sellQuantity.get();
		return null;
	}

	public void setSellQuantity(Quantity sellQuantity) {
		// The parameter shadows the field, so the field is reached through this.
		if (this.sellQuantity == null)
            this.sellQuantity = new TransactionalField<Quantity>(this);

		this.sellQuantity.set(sellQuantity);
	}

		
	/*
	 * SELLAVGRATE
	 */
	public boolean isSetSellAvgRate() {
		if (sellAvgRate != null)
			return true;
		return false;
	}	

	public Price getSellAvgRate() {
		if (sellAvgRate != null)
			return sellAvgRate.get();
		return null;
	}

	public void setSellAvgRate(Price SellAvgRate) {
		if (sellAvgRate == null)
            sellAvgRate = new TransactionalField<Price>(this);

		sellAvgRate.set(SellAvgRate);
	}
		
	
	/*
	 * REALIZEDPNL
	 */
	public boolean isSetRealizedPNL() {
		if (realizedPNL != null)
			return true;
		return false;
	}	

	public ScaledDecimal getRealizedPNL() {
		if (realizedPNL != null)
			return realizedPNL.get();
		return null;
	}

	public void setRealizedPNL(ScaledDecimal RealizedPNL) {
		if (realizedPNL == null)
            realizedPNL = new TransactionalField<ScaledDecimal>(this);

		realizedPNL.set(RealizedPNL);
	}
	
	/*
	 * UNREALIZEDPNL
	 */
	public boolean isSetUnrealizedPNL() {
		if (unrealizedPNL != null)
			return true;
		return false;
	}	

	public ScaledDecimal getUnrealizedPNL() {
		if (unrealizedPNL != null)
			return unrealizedPNL.get();
		return null;
	}

	public void setUnrealizedPNL(ScaledDecimal UnrealizedPNL) {
		if (unrealizedPNL == null)
            unrealizedPNL = new TransactionalField<ScaledDecimal>(this);

		unrealizedPNL.set(UnrealizedPNL);
	}
	
	
	/*
	 * NETQUANTITY
	 */
	public boolean isSetNetQuantity() {
		return false;
	}

	public Quantity getNetQuantity() {
		return null;
	}

	public void setNetQuantity(Quantity netQuantity) {
	}

	
	/*
	 * NETEQUIVALENTQUANTITY
	 */
	public boolean isSetNetEquivalentQuantity() {
		return false;
	}

	public Quantity getNetEquivalentQuantity() {
		return null;
	}

	public void setNetEquivalentQuantity(Quantity netEquivalentQuantity) {
	}
	
	
	/*
	 * NETPNL
	 */
	public boolean isSetNetPNL() {
		return false;
	}	

	public ScaledDecimal getNetPNL() {
		return null;
	}

	public void setNetPNL(ScaledDecimal NetPNL) {
	}
	
	
	/*
	 * NETEQUIVALENTPNL
	 */
	public boolean isSetNetEquivalentPNL() {
		return false;
	}	

	public ScaledDecimal getNetEquivalentPNL() {
		return null;
	}

	public void setNetEquivalentPNL(ScaledDecimal NetEquivalentPNL) {
	}
		
	
	/*
	 * LASTEXECID
	 */
	public boolean isSetLastExecID() {
		if (lastExecID != null)
			return true;
		return false;
	}

	/**
	 * Returns null both when never set and when set to null; isSetLastExecID tells the two apart.
	 */
	public ExecutionID getLastExecID() {
		if (lastExecID != null)
			return lastExecID.get();
		return null;
	}

	public void setLastExecID(ExecutionID value) {
		// Creates the container once, like the other transactional setters, before storing the
		// value.
		if (lastExecID == null)
            this.lastExecID = new TransactionalField<ExecutionID>(this);
		lastExecID.set(value);
	}
}
