/*
 * Implements a strategy whose changeable fields sit in TransactionalField wrappers and a
 * TransactionalHashMap, each created lazily with this object as owner, so every wrapper keeps an
 * initial value next to the current one. strategyID, owner and reason are plain fields and get no
 * such wrapper. setTransaction binds one transaction at a time and registers this object as its
 * listener. The commit and rollback callbacks forward to the injected listener and then unbind, so
 * the next transaction can bind. Equality and hash code depend only on strategyID.
 */
package com.ixvalio.stm.datamodel;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.ClientStrategyID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.NegoID;
import com.ixvalio.messages.fields.StrategyID;
import com.ixvalio.messages.fields.StrategyStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Operation;
import com.ixvalio.messages.structures.Strategy;
import com.ixvalio.messages.structures.StrategyBean;
import com.ixvalio.messages.structures.StrategyFailoverData;
import com.ixvalio.messages.structures.StrategyPendingData;
import com.ixvalio.messages.structures.User;
import com.ixvalio.st.common.data.utils.StrategyUtil;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.transaction.TransactionalField;
import com.ixvalio.stm.transaction.TransactionalHashMap;
import com.ixvalio.stm.transaction.listener.TransactionalFieldListener;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * This is a transactional implementation of {@link Strategy}
 */
public class StrategyImpl implements TransactionalStrategy {

    /**
     * Supplied at construction and never replaced; getExecutionGroupLock hands it out unchanged.
     */
    private final ExecutionGroupLock executionGroupLock;
    /**
     * Receives this strategy on every commit, rollback and after-rollback callback.
     */
    private final TransactionalFieldListener<TransactionalStrategy> listener;

    /**
     * strategyID, owner and reason are assigned directly, so no initial value is kept for them and
     * no wrapper is created when they are set.
     */
    private StrategyID strategyID;
    private User owner;
    private String reason;
    /**
     * Built once with this strategy as owner; getFailoverData always returns this same object and
     * setFailoverData never replaces it.
     */
    private final StrategyFailoverDataImpl strategyFailoverDataImpl = new StrategyFailoverDataImpl(this);

    //field members
    private TransactionalField<ClientStrategyID> clientStrategyID;
    /**
     * Each wrapper stays null until its setter first runs, and the matching isSet method only
     * checks that the wrapper exists: after setClient(null), isSetClient() is true while
     * getClient() returns null.
     */
    private TransactionalField<StrategyStatus> strategyStatus;
    private TransactionalField<Operation> operation;
    private TransactionalField<DateField> timeStamp;
    private TransactionalField<UserID> lastOperatorID;
    private TransactionalField<StrategyPendingData> strategyPendingData;
    private TransactionalField<NegoID> orchestrationParentID;
    private TransactionalField<UserID> client;

    /**
     * Created on the first write; every reader treats a null map as empty.
     */
    private TransactionalHashMap<String, Object> customFields;
    /**
     * Bound by setTransaction and set back to null by onCommitTransaction or
     * onRollbackTransaction.
     */
    private AbstractTransaction transaction;

    public StrategyImpl(ExecutionGroupLock executionGroupLock, TransactionalFieldListener<TransactionalStrategy> transactionHandler) {
        this.executionGroupLock= executionGroupLock;
        this.listener = transactionHandler;
    }

    @Override
    public void setTransaction(AbstractTransaction transaction) {
        // Only the first binding counts until a commit or rollback callback clears it, so the
        // listener is added to the transaction at most once per binding and later calls with
        // another transaction are ignored.
        if (this.transaction == null) {
            this.transaction = transaction;
            transaction.addTransactionListener(this);
        }
    }

    @Override
    public AbstractTransaction getTransaction() {
        return transaction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCommitTransaction() {
        // The listener runs before the transaction is cleared, so it can still read
        // getTransaction().
        listener.onCommit(this);
        transaction = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRollbackTransaction() {
        listener.onRollback(this);
        transaction = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAfterRollbackTransaction() {
        // Leaves the transaction untouched; onRollbackTransaction has already cleared it.
        listener.onAfterRollback(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void commit() {
        //nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rollback() {
        //nothing to do
    }

    @Override
    public ExecutionGroupLock getExecutionGroupLock() {
        return executionGroupLock;
    }

    @Override
    public short getCodecType() {
        // Fixed codec type for this structure; StrategyPendingDataImpl returns a different
        // constant.
        return 341;
    }
    
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Any Strategy implementation qualifies, not just StrategyImpl, so a different object
        // carrying the same strategyID compares equal.
        if ( !(obj instanceof Strategy))
            return false;
        Strategy other = (Strategy) obj;
        // Two strategies with no strategyID are equal to each other.
        if (strategyID == null) {
            if (other.getStrategyID() != null)
                return false;
        }
        else if (!strategyID.equals(other.getStrategyID()))
            return false;
        return true;
    }
    

    /**
     * Returns a hash code value for this object.
     * This method is supported for the benefit of hash tables such as those provided by java.util.Hashtable.
     * @return a hash code value for this object
     */
    @Override
    public int hashCode() {
        // Matches equals: null strategyID hashes to 0, otherwise the ID's own hash code.
        return strategyID == null ? 0 : strategyID.hashCode();
    }
    

    /**
     * Passes value straight to put, whereas forceCustomField turns a null value into a removal.
     */
    public void setCustomField(String key, Object value) throws IllegalArgumentException {
        if (customFields == null) {
            customFields = new TransactionalHashMap<>(this);
        }
        customFields.put(key,  value);
    }

    public void forceCustomField(String key, Object value) throws IllegalArgumentException {
        if (customFields == null) {
            customFields = new TransactionalHashMap<>(this);
        }
        // Removing on null means hasCustomField(key) returns false afterwards.
        if (value == null) {
            customFields.remove(key);
        } else {
            customFields.put(key, value);
        }
    }

    public Object getCustomField(String key) {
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
        return !customFields.isEmpty();
    }

    /**
     * Same check as isCustomField.
     */
    public boolean hasCustomField(String key) {
        if (customFields == null) {
            return false;
        }
        return customFields.containsKey(key);
    }

    @Override
    public Set<Map.Entry<String, Object>> getCustomFields() {
        if (customFields == null) {
            return Collections.emptySet();
        }
        return customFields.entrySet();
    }

    public boolean isCustomField(String key) {
        if (customFields == null) {
            return false;
        }
        return customFields.containsKey(key);
    }

    @Override
    public void copyCustomFieldsFrom(StructureInterface src) {
        // src must return a non-null set; an empty one returns early, so no map is created just
        // for a copy.
        Set<Map.Entry<String, Object>> entryList = src.getCustomFields();
        if (entryList.isEmpty()) {
            return; //nothing to do
        }
        if (customFields == null) {
            customFields = new TransactionalHashMap<>(this);
        }
        // Entries from src overwrite keys already present here; keys not in src are kept.
        for (Map.Entry<String, Object> customField : entryList) {
            customFields.put(customField.getKey(), customField.getValue());
        }
    }

    @Override
    public void clearCustomFields() {
        if (customFields == null) {
            return; //nothing to do
        }
        // The map object is kept, so hasCustomFields() is false afterwards but later writes reuse
        // the same map.
        customFields.clear();
    }
    public boolean isSetClientStrategyID() {
        if (clientStrategyID != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public ClientStrategyID getClientStrategyID() {
        if (clientStrategyID != null) {
            return clientStrategyID.get();
        } else {
            return null;
        }
    }

    /**
     * The parameter is the client strategy ID and is stored in the clientStrategyID wrapper; the
     * strategyID field is left unchanged.
     */
    public void setClientStrategyID(ClientStrategyID strategyID) {
        if (clientStrategyID == null) {
            clientStrategyID = new TransactionalField<>(this);
        }
        clientStrategyID.set(strategyID);
    }

    public boolean isSetStrategyID() {
        if (strategyID != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public StrategyID getStrategyID() {
        return this.strategyID;
    }

    /**
     * Changing the ID also changes equals and hashCode, so it should not change while this object
     * is stored in a hash-based collection.
     */
    public void setStrategyID(StrategyID strategyID) {
        this.strategyID = strategyID;
    }

    public boolean isSetStrategyStatus() {
        if (strategyStatus != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public StrategyStatus getStrategyStatus() {
        if (strategyStatus != null) {
            return strategyStatus.get();
        } else {
            return null;
        }
    }

    public void setStrategyStatus(StrategyStatus strategyStatus) {
        if (this.strategyStatus == null) {
            this.strategyStatus = new TransactionalField<>(this);
        }
        this.strategyStatus.set(strategyStatus);
    }

    public boolean isSetOperation() {
        if (operation != null) {
            return true;
        } else {
            return false;
        }
    }

    public Operation getOperation() {
        if (operation != null) {
            return operation.get();
        } else {
            return null;
        }
    }

    public void setOperation(Operation operation) {
        if (this.operation == null) {
            this.operation = new TransactionalField<Operation>(this);
        }
        this.operation.set(operation);
    }

    public boolean isSetOwner() {
        if (owner != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public boolean isSetReason() {
        if (reason != null) {
            return true;
        } else {
            return false;
        }
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /* (non-Javadoc)
     * @see com.ixvalio.messages.structures.Strategy#clone()
     */
    @Override
    public Strategy clone() {
        // Builds the copy through StrategyUtil.toStrategyBean, passing this object.
        return StrategyUtil.toStrategyBean(this);
    }
        
        @Override
        public StrategyStatus getInitialStrategyStatus() {
            // Reads the wrapper's initial value rather than its current one; null when no status
            // was ever set.
            if (strategyStatus != null) {
                return strategyStatus.getInitialValue();
            } else {
                return null;
            }
        }

        public boolean isSetTimeStamp() {
            if (timeStamp != null) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public DateField getTimeStamp() {
            if (timeStamp != null) {
                return timeStamp.get();
            } else {
                return null;
            }
        }

        @Override
        public void setTimeStamp(DateField timeStamp) {
            if (this.timeStamp == null) {
                this.timeStamp = new TransactionalField<DateField>(this);
            }
            this.timeStamp.set(timeStamp);
        }

        @Override
        public String toString(){
            // Text comes from StrategyBean.toString applied to this object.
            return StrategyBean.toString(this);
        }


    public boolean isSetLastOperatorID() {
        if (lastOperatorID != null) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public UserID getLastOperatorID() {
        if (lastOperatorID != null) {
            return lastOperatorID.get();
        }
        return null;
    }


    public void setLastOperatorID(final UserID lastOperatorID) {
        if (this.lastOperatorID == null) {
            this.lastOperatorID = new TransactionalField<UserID>(this);
        }
        this.lastOperatorID.set(lastOperatorID);
    }


    /**
     * Initial value of the lastOperatorID wrapper; null if no operator was ever set.
     */
    @Override
    public UserID getInitialOperatorID() {
        if (lastOperatorID != null) {
            return lastOperatorID.getInitialValue();
        }
        return null;
    }

    /**
     * Always true, because strategyFailoverDataImpl is created together with this object.
     */
    public boolean isSetFailoverData() {
        // This field always exists.
        return true;
    }

    @Override
    public StrategyFailoverData getFailoverData() {
        return strategyFailoverDataImpl;
    }

    /**
     * The argument is discarded; changes must go through the object returned by getFailoverData.
     */
    public void setFailoverData(final StrategyFailoverData value) {
        // Ignored: the failover data is always held by strategyFailoverDataImpl.
    }

    /**
     * Always true, even when no pending data was ever set and getPendingData returns null.
     */
    public boolean isSetPendingData() {
        return true;
    }

    /**
     * @return the initial value of the PendingData in the current transaction
     */
    public StrategyPendingData getPendingData() {
        // Unlike the other wrapped getters, which use get(), this one reads getInitialValue().
        if (strategyPendingData != null) {
            return strategyPendingData.getInitialValue();
        } else {
            return null;
        }
    }

    /**
     * @param strategyPendingData The object containing the current value of PendingData
     */
    public void setPendingData(final StrategyPendingData strategyPendingData) {
        // Lazily created like the other wrappers, with this strategy as owner.
        if (this.strategyPendingData == null) {
            this.strategyPendingData = new TransactionalField<StrategyPendingData>(this);
        }
        this.strategyPendingData.set(strategyPendingData);
    }

    public boolean isSetOrchestrationParentID() {
        if (orchestrationParentID != null) {
            return true;
        } else {
            return false;
        }
    }


    public NegoID getOrchestrationParentID() {
        if (orchestrationParentID != null) {
            return orchestrationParentID.get();
        }
        return null;
    }


    public void setOrchestrationParentID(final NegoID orchestrationParentID) {
        if (this.orchestrationParentID == null) {
            this.orchestrationParentID = new TransactionalField<NegoID>(this);
        }
        this.orchestrationParentID.set(orchestrationParentID);
    }


    public boolean isSetClient() {
        if (client != null) {
            return true;
        } else {
            return false;
        }
    }


    public UserID getClient() {
        if (client != null) {
            return client.get();
        }
        return null;
    }


    public void setClient(UserID client) {
        if (this.client == null) {
            this.client = new TransactionalField<UserID>(this);
        }
        this.client.set(client);
    }

}
