/*
 * Holds an orchestration state ID and a map of custom fields that is created on the first write
 * and bound to this object itself. setCustomField and forceCustomField report each change to the
 * bound transaction through writeOrchestrationState. Readers return null, false or an empty set
 * while the map is absent. Like MarketDataEntryImpl, it binds a transaction once and drops it on
 * commit or rollback. clone hands back the same instance.
 */
package com.ixvalio.stm.datamodel;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.OrchestrationStateID;
import com.ixvalio.messages.structures.OrchestrationState;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.transaction.TransactionalHashMap;
import com.ixvalio.stm.transaction.TransactionalObject;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class OrchestrationStateImpl implements OrchestrationState, TransactionalObject
{
    /**
     * Null until the first write, so every reader checks for null and every writer creates the map
     * first.
     */
    private TransactionalHashMap<String, Object> customFields;

    public OrchestrationStateImpl(OrchestrationStateID orchestrationStateID)
    {
        this.orchestrationStateID = orchestrationStateID;
    }

    public short getCodecType()
    {
        return 297;
    }

    private AbstractTransaction transaction;

    @Override
    public void setTransaction(AbstractTransaction transaction)
    {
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
        this.transaction = null;
    }

    @Override
    public void rollback()
    {
        this.transaction = null;
    }

    public void setCustomField(final String name, final Object field) throws IllegalArgumentException
    {
        if (this.customFields == null)
        {
            // The map is bound to this object, not to an outside source as in MarketDataEntryImpl.
            this.customFields = new TransactionalHashMap<String, Object>(this);
        }

        this.customFields.put(name, field);
        // Only setCustomField and forceCustomField notify the transaction; copyCustomFieldsFrom
        // and clearCustomFields change the map without calling writeOrchestrationState.
        if (this.transaction != null)
        {
            this.transaction.writeOrchestrationState(this);
        }
    }

    public void forceCustomField(final String name, final Object field) throws IllegalArgumentException
    {
        if (this.customFields == null)
        {
            this.customFields = new TransactionalHashMap<String, Object>(this);
        }

        if (field == null)
        {
            this.customFields.remove(name);
        }
        else
        {
            this.customFields.put(name, field);
        }
        if (this.transaction != null)
        {
            this.transaction.writeOrchestrationState(this);
        }

    }

    public Object getCustomField(final String name)
    {
        if (this.customFields == null) { return null; }
        return this.customFields.get(name);
    }

    public boolean hasCustomFields()
    {
        if (this.customFields == null) { return false; }
        return !this.customFields.isEmpty();
    }

    public boolean hasCustomField(final String name)
    {
        if (this.customFields == null) { return false; }
        return this.customFields.containsKey(name);
    }

    public Set<Map.Entry<String, Object>> getCustomFields()
    {
        if (this.customFields == null) { return Collections.emptySet(); }
        return this.customFields.entrySet();
    }

    public boolean isCustomField(final String name)
    {
        if (this.customFields == null) { return false; }
        return this.customFields.containsKey(name);
    }

    public void copyCustomFieldsFrom(final StructureInterface msg)
    {
        final Set<Map.Entry<String, Object>> fields = msg.getCustomFields();
        if (fields.isEmpty())
        {
            return;
        }
        // The map is created only after the source proved non-empty, so copying from an empty
        // message leaves hasCustomFields false and allocates nothing.
        if (this.customFields == null)
        {
            this.customFields = new TransactionalHashMap<String, Object>(this);
        }

        for (final Map.Entry<String, Object> entry : fields)
        {
            this.customFields.put(entry.getKey(), entry.getValue());
        }
    }

    public void clearCustomFields()
    {
        if (this.customFields == null) { return; }
        this.customFields.clear();
    }

    @Override
    public OrchestrationStateImpl clone()
    {
        // Returns this same instance, so any change made through the "clone" also changes the
        // original.
        return this;
    }

    /**
     * A plain field, not a transactional wrapper: setOrchestrationStateID writes it directly and
     * no transaction is told of the change.
     */
    private OrchestrationStateID orchestrationStateID;

    public boolean isSetOrchestrationStateID()
    {
        // False only when the constructor or setter was given null.
        if (this.orchestrationStateID != null) { return true; }
        return false;
    }

    public OrchestrationStateID getOrchestrationStateID()
    {
        return this.orchestrationStateID;
    }

    public void setOrchestrationStateID(final OrchestrationStateID value)
    {
        this.orchestrationStateID = value;
    }
}
