/*
 * Holds only custom fields, kept in a TransactionalHashMap that is created on first write and
 * owned by the source object given to the constructor, not by this instance. Its own transaction
 * reference is bound once by setTransaction and cleared by commit or rollback; it never registers
 * itself as a transaction listener. clone returns this same instance, so a clone shares all state
 * with it.
 */
package com.ixvalio.stm.datamodel;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.structures.StrategyPendingData;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.transaction.TransactionalHashMap;
import com.ixvalio.stm.transaction.TransactionalObject;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class StrategyPendingDataImpl implements StrategyPendingData, TransactionalObject {

    private TransactionalHashMap<String, Object> customFields;
    private AbstractTransaction transaction;
    /**
     * Owner handed to the custom-field map, so changes to the map are attached to the source
     * object rather than to this one.
     */
    private final TransactionalObject source;

    public StrategyPendingDataImpl(TransactionalObject source) {
        this.source = source;
    }

    
    public void setCustomField(String key, Object value) throws IllegalArgumentException {
        if (customFields == null) {
            customFields = new TransactionalHashMap<String, Object>(source);
        }
        customFields.put(key,  value);
    }

    /**
     * A null value removes the key instead of storing it.
     */
    public void forceCustomField(String key, Object value) throws IllegalArgumentException {
        if (customFields == null) {
            customFields = new TransactionalHashMap<String, Object>(source);
        }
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

    public boolean hasCustomFields() {
        if (customFields == null) {
            return false;
        }
        return !customFields.isEmpty();
    }

    public boolean hasCustomField(String key) {
        if (customFields == null) {
            return false;
        }
        return customFields.containsKey(key);
    }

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

    /**
     * An empty source returns before any map is created; copied entries overwrite keys with the
     * same name.
     */
    public void copyCustomFieldsFrom(StructureInterface src) {
        Set<Map.Entry<String, Object>> entryList = src.getCustomFields();
        if (entryList.isEmpty()) {
            return; //nothing to do
        }
        if (customFields == null) {
            customFields = new TransactionalHashMap<String, Object>(source);
        }
        for (Map.Entry<String, Object> customField : entryList) {
            customFields.put(customField.getKey(), customField.getValue());
        }
    }

    public void clearCustomFields() {
        if (customFields == null) {
            return; //nothing to do
        }
        customFields.clear();
    }

    public short getCodecType() {
        // Fixed codec type for this structure, distinct from the strategy's.
        return 351;
    }

   
    @Override
    public AbstractTransaction getTransaction() {
        return transaction;
    }


    @Override
    public void setTransaction(AbstractTransaction transaction) {
        // Keeps the first binding until commit or rollback clears it.
        if (this.transaction == null) {
            this.transaction = transaction;
        }
    }


    @Override
    public void commit() {
        transaction = null;
    }


    @Override
    public void rollback() {
        transaction = null;
    }

    @Override
    public StrategyPendingDataImpl clone() {
        // Returns this instance, not a copy, so changes through the clone show up in the original.
        return this;
    }

}
