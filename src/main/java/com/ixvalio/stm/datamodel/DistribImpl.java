/*
 * Holds a distribution list's endpoints and custom fields for a transactional object such as a
 * conversation. Every collection is created on its first write and bound to the source passed to
 * the constructor, not to this object, so the source is its transactional owner. The object's own
 * transaction field is only stored by setTransaction and cleared by commit or rollback. Reads on a
 * collection that was never written return empty results or false rather than null. The custom
 * field methods behave like those of ConversationImpl.
 */
package com.ixvalio.stm.datamodel;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.structures.Distrib;
import com.ixvalio.messages.structures.DistribBean;
import com.ixvalio.messages.structures.DistribEndPoint;
import com.ixvalio.st.common.data.utils.DistribUtil;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.transaction.TransactionalArrayList;
import com.ixvalio.stm.transaction.TransactionalHashMap;
import com.ixvalio.stm.transaction.TransactionalObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DistribImpl implements Distrib, TransactionalObject
{
    private TransactionalHashMap<String, Object> customFields;
    private TransactionalArrayList<DistribEndPoint> endPoints;
    /**
     * The owner handed to every transactional collection here; ConversationImpl passes itself.
     */
    private final TransactionalObject source; // conversation for instance
    private AbstractTransaction transaction;

    public DistribImpl(TransactionalObject source)
    {
        this.source = source;
    }

    public Distrib clone()
    {
        return DistribUtil.toDistribBean(this);
    }

    public void setCustomField(String name, Object field) throws IllegalArgumentException
    {
        if (this.customFields == null)
        {
            // Bound to the source rather than to this object, like every collection created here.
            this.customFields = new TransactionalHashMap<String, Object>(this.source);
        }
        this.customFields.put(name, field);
    }

    public void forceCustomField(String name, Object field) throws IllegalArgumentException
    {
        if (this.customFields == null)
        {
            this.customFields = new TransactionalHashMap<String, Object>(this.source);
        }
        if (field == null)
        {
            // Null removes the name, while setCustomField would store null under it.
            this.customFields.remove(name);
        }
        else
        {
            this.customFields.put(name, field);
        }
    }

    public Object getCustomField(String name)
    {
        if (this.customFields == null)
        {
            return null;
        }
        return this.customFields.get(name);
    }

    public boolean hasCustomFields()
    {
        if (this.customFields == null)
        {
            return false;
        }
        return !this.customFields.isEmpty();
    }

    public boolean hasCustomField(String name)
    {
        if (this.customFields == null)
        {
            return false;
        }
        return this.customFields.containsKey(name);
    }

    public Set<Map.Entry<String, Object>> getCustomFields()
    {
        if (this.customFields == null)
        {
            return Collections.emptySet();
        }
        return this.customFields.entrySet();
    }

    public boolean isCustomField(String name)
    {
        if (this.customFields == null)
        {
            return false;
        }
        return customFields.containsKey(name);
    }

    public void copyCustomFieldsFrom(StructureInterface msg)
    {
        Set<Map.Entry<String, Object>> fields = msg.getCustomFields();
        if (fields.isEmpty())
        {
            // An empty source returns before the map exists, so hasCustomFields stays false.
            return;
        }
        if (this.customFields == null)
        {
            this.customFields = new TransactionalHashMap<String, Object>(this.source);
        }

        for (Map.Entry<String, Object> entry : fields)
        {
            this.customFields.put(entry.getKey(), entry.getValue());
        }
    }

    public void clearCustomFields()
    {
        if (this.customFields == null)
        {
            return;
        }
        this.customFields.clear();
    }

    public short getCodecType()
    {
        return 9;
    }

    public void setTransaction(AbstractTransaction transaction)
    {
        // Unlike ConversationImpl.setTransaction, this overwrites any transaction already stored
        // and registers no listener.
        this.transaction = transaction;

    }

    public AbstractTransaction getTransaction()
    {
        return this.transaction;
    }

    public void commit()
    {
        this.transaction = null;
    }

    public void rollback()
    {
        this.transaction = null;
    }

    public void setEndPoints(List<DistribEndPoint> value)
    {
        if (endPoints == null)
        {
            endPoints = new TransactionalArrayList<DistribEndPoint>(this.source);
        }

        // Replaces the whole endpoint list through the wrapper rather than appending.
        endPoints.set(value);
    }

    public int getEndPointCount()
    {
        if (endPoints == null)
            return 0;
        return endPoints.size();
    }

    public boolean hasEndPoint(DistribEndPoint elt)
    {
        if (endPoints == null)
        {
            return false;
        }
        return endPoints.contains(elt);
    }

    public List<DistribEndPoint> getEndPoints()
    {
        if (endPoints == null)
        {
            // An immutable empty list stands for a list that was never written, so callers cannot
            // add to the returned value.
            return Collections.emptyList();
        }
        return endPoints.get();
    }

    public void setEndPoint(DistribEndPoint elt)
    {
        if (endPoints == null)
        {
            endPoints = new TransactionalArrayList<DistribEndPoint>(this.source);
        }
        // Clearing first makes elt the only endpoint: with [a, b] the list becomes [elt].
        endPoints.clear();
        endPoints.add(elt);
    }

    public void appendEndPoints(List<DistribEndPoint> values)
    {
        if (endPoints == null)
        {
            endPoints = new TransactionalArrayList<DistribEndPoint>(this.source);
        }
        // Appends after the existing endpoints: [a] plus [b, c] gives [a, b, c].
        endPoints.addAll(values);
    }

    public void addEndPoint(DistribEndPoint elt)
    {
        if (endPoints == null)
        {
            endPoints = new TransactionalArrayList<DistribEndPoint>(this.source);
        }
        endPoints.add(elt);
    }

    public boolean isSetEndPoints()
    {
        // True once any write has created the list, even if it is now empty.
        if (null != endPoints)
        {
            return true;
        }
        return false;
    }

    public void removeEndPoint(DistribEndPoint elt)
    {
        if (endPoints == null)
        {
            return;
        }
        // A null element is ignored, as is any call made before the list exists.
        if (elt != null)
        {
            endPoints.remove(elt);
        }
    }

    public String toString()
    {
        return DistribBean.toString(this);
    }
}
