/*
 * Holds a conversation's data in a form that a transaction can track. Most values sit in wrappers
 * that the first setter creates and binds to this object. The ID, owner and distribution list are
 * plain fields, and the distribution list is a DistribImpl whose collections are also bound here.
 * The object joins one transaction at a time through setTransaction. When that transaction commits
 * or rolls back, the object forwards the event to the listener given at construction and then
 * clears the transaction. The listener reads getInitialConversationStatus to decide what to undo.
 */
package com.ixvalio.stm.datamodel;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.ClientConversationID;
import com.ixvalio.messages.fields.ConversationID;
import com.ixvalio.messages.fields.ConversationStatus;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Conversation;
import com.ixvalio.messages.structures.Distrib;
import com.ixvalio.messages.structures.User;
import com.ixvalio.st.common.data.utils.ConversationUtil;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.transaction.TransactionalField;
import com.ixvalio.stm.transaction.TransactionalHashMap;
import com.ixvalio.stm.transaction.TransactionalInt;
import com.ixvalio.stm.transaction.VoidTransactionalField;
import com.ixvalio.stm.transaction.listener.TransactionalFieldListener;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ConversationImpl implements TransactionalConversation
{
    private User owner;
    private VoidTransactionalField<String> message;
    private VoidTransactionalField<UserID> sender;
    private ConversationID conversationID;
    /**
     * Built with this conversation as its source, so the distribution list's custom fields and
     * endpoints share this object as their transactional owner.
     */
    private Distrib distrib = new DistribImpl(this);
    private TransactionalField<ClientConversationID> clientConversationID;
    private TransactionalField<String> subject;
    private TransactionalField<DateField> timeStamp;
    private TransactionalField<ConversationStatus> conversationStatus;
    private TransactionalInt seqNum;
    private TransactionalHashMap<String, Object> customFields;
    /**
     * The transaction this object is registered with, or null between transactions.
     */
    private AbstractTransaction transaction;
    private final ExecutionGroupLock executionGroupLock;
    /**
     * Receives commit, rollback and after-rollback events, for example a
     * ConversationTransactionHandler.
     */
    private final TransactionalFieldListener<TransactionalConversation> listener;

    public ConversationImpl(ExecutionGroupLock executionGroupLock,
            TransactionalFieldListener<TransactionalConversation> transactionHandler)
    {
        this.executionGroupLock = executionGroupLock;
        this.listener = transactionHandler;
    }

    public void setTransaction(AbstractTransaction transaction)
    {
        // Only the first transaction attaches and registers this object as its listener; later
        // calls are ignored until a commit or rollback resets the field to null.
        if (this.transaction == null)
        {
            this.transaction = transaction;
            transaction.addTransactionListener(this);
        }
    }

    public AbstractTransaction getTransaction()
    {
        return this.transaction;
    }

    public void onCommitTransaction()
    {
        // The listener runs before the field is cleared, so it can still reach the transaction
        // through getTransaction.
        listener.onCommit(this);
        this.transaction = null;
    }

    public void onRollbackTransaction()
    {
        // Same order as on commit: listener first, then the field is cleared so a later
        // transaction can attach.
        listener.onRollback(this);
        this.transaction = null;
    }

    public void onAfterRollbackTransaction()
    {
        listener.onAfterRollback(this);
    }

    public void commit()
    {
        // nothing to do
        // listeners already called by onCommitTransaction
    }

    public void rollback()
    {
        // nothing to do
        // listeners already called by onRollbackTransaction
    }

    /**
     * @return the executionGroupLock
     */
    public ExecutionGroupLock getExecutionGroupLock()
    {
        return executionGroupLock;
    }

    /**
     * @see com.ixvalio.messages.StructureInterface#getCodecType()
     */
    public short getCodecType()
    {
        return 353;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Equality is by conversation ID against any Conversation, not only ConversationImpl, so a
        // bean returned by clone equals this object; two conversations with no ID also compare
        // equal.
        if (!(obj instanceof Conversation))
            return false;
        Conversation other = (Conversation) obj;
        if (conversationID == null)
        {
            if (other.getConversationID() != null)
                return false;
        }
        else if (!conversationID.equals(other.getConversationID()))
            return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        // Unlike equals, this dereferences conversationID, so the ID must be set before the object
        // goes into a hash-based collection.
        return conversationID.hashCode();
    }

    public void setCustomField(String name, Object field) throws IllegalArgumentException
    {
        if (this.customFields == null)
        {
            // Created on first write with this conversation as its transactional owner.
            this.customFields = new TransactionalHashMap<String, Object>(this);
        }
        // A null value is stored under the name; forceCustomField removes the name instead.
        this.customFields.put(name, field);
    }

    public void forceCustomField(String name, Object field) throws IllegalArgumentException
    {
        if (this.customFields == null)
        {
            this.customFields = new TransactionalHashMap<String, Object>(this);
        }
        // Null removes the entry, so hasCustomField and getCustomFields stop reporting the name.
        if (field == null)
        {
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
        // False both when the map was never created and when every entry has been removed or
        // cleared.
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

    @Override
    public Set<Map.Entry<String, Object>> getCustomFields()
    {
        if (this.customFields == null)
        {
            // Returns an immutable empty set when no field was ever written; otherwise the map's
            // own entry set.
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

    @Override
    public void copyCustomFieldsFrom(StructureInterface msg)
    {
        Set<Map.Entry<String, Object>> fields = msg.getCustomFields();
        // An empty source returns before the map is created, so a conversation with no fields
        // still reports none.
        if (fields.isEmpty())
        {
            return;
        }
        if (this.customFields == null)
        {
            this.customFields = new TransactionalHashMap<String, Object>(this);
        }

        // Entries are merged: names present in msg overwrite existing ones, and names absent from
        // msg are kept.
        for (Map.Entry<String, Object> entry : fields)
        {
            this.customFields.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void clearCustomFields()
    {
        if (this.customFields == null)
        {
            return;
        }
        // Clearing keeps the map, so later writes reuse it instead of creating a new one.
        this.customFields.clear();
    }

    public Conversation clone()
    {
        return ConversationUtil.toConversationBean(this);
    }

    public final boolean isSetConversationID()
    {
        // The ID is a plain field, so this reports true even while conversationID is null.
        return true;
    }

    public ConversationID getConversationID()
    {
        return this.conversationID;
    }

    public void setConversationID(ConversationID value)
    {
        this.conversationID = value;
    }

    public boolean isSetClientConversationID()
    {
        // True as soon as a setter has created the wrapper, even if the value stored was null;
        // every isSet method here backed by a wrapper behaves this way.
        if (null != clientConversationID)
        {
            return true;
        }
        return false;
    }

    public ClientConversationID getClientConversationID()
    {
        if (clientConversationID != null)
        {
            return clientConversationID.get();
        }
        return null;
    }

    public void setClientConversationID(ClientConversationID value)
    {
        if (clientConversationID == null)
        {
            clientConversationID = new TransactionalField<ClientConversationID>(this);
        }

        clientConversationID.set(value);
    }

    public boolean isSetConversationStatus()
    {
        if (null != conversationStatus)
        {
            return true;
        }
        return false;
    }

    public ConversationStatus getConversationStatus()
    {
        if (conversationStatus != null)
        {
            return conversationStatus.get();
        }
        return null;
    }

    public void setConversationStatus(ConversationStatus value)
    {
        if (conversationStatus == null)
        {
            conversationStatus = new TransactionalField<ConversationStatus>(this);
        }

        conversationStatus.set(value);
    }

    public final boolean isSetDistrib()
    {
        return true;
    }

    public Distrib getDistrib()
    {
        return this.distrib;
    }

    public void setDistrib(Distrib value)
    {
        // Assigned directly rather than through a transactional wrapper, as are the owner and the
        // ID.
        this.distrib = value;
    }

    public boolean isSetSubject()
    {
        if (null != subject)
        {
            return true;
        }
        return false;
    }

    public String getSubject()
    {
        if (subject != null)
        {
            return subject.get();
        }
        return null;
    }

    public void setSubject(String value)
    {
        if (subject == null)
        {
            subject = new TransactionalField<String>(this);
        }

        subject.set(value);
    }

    public boolean isSetOwner()
    {
        if (null != owner)
        {
            return true;
        }
        return false;
    }

    public User getOwner()
    {
        return this.owner;
    }

    public void setOwner(User value)
    {
        this.owner = value;
    }

    public boolean isSetTimeStamp()
    {
        if (null != timeStamp)
        {
            return true;
        }
        return false;
    }

    public DateField getTimeStamp()
    {
        if (timeStamp != null)
        {
            return timeStamp.get();
        }
        return null;
    }

    public void setTimeStamp(DateField value)
    {
        if (timeStamp == null)
        {
            timeStamp = new TransactionalField<DateField>(this);
        }

        timeStamp.set(value);
    }

    public boolean isSetSeqNum()
    {
        if (null != seqNum)
        {
            return true;
        }
        return false;
    }

    public int getSeqNum()
    {
        if (seqNum != null)
        {
            return seqNum.get();
        }
        // With no wrapper yet, the sequence number reads as 0, which only isSetSeqNum tells apart
        // from a stored 0.
        return 0;
    }

    public void setSeqNum(int value)
    {
        if (seqNum == null)
        {
            seqNum = new TransactionalInt(this);
        }

        seqNum.set(value);
    }

    public boolean isSetMessage()
    {
        if (null != message)
        {
            return true;
        }
        return false;
    }

    public String getMessage()
    {
        if (message != null)
        {
            return message.get();
        }
        return null;
    }

    public void setMessage(String value)
    {
        if (message == null)
        {
            message = new VoidTransactionalField<String>(this);
        }

        message.set(value);
    }

    @Override
    public ConversationStatus getInitialConversationStatus()
    {
        // Returns the wrapper's initial value, or null if the status was never set;
        // ConversationTransactionHandler reacts to null on rollback by removing the conversation
        // from the book and its execution group.
        if (conversationStatus != null)
        {
            return conversationStatus.getInitialValue();
        }
        return null;
    }

    public String toString()
    {
        return ConversationUtil.toConversationBeanString(this);
    }

    public boolean isSetSender()
    {
        if (null != sender)
        {
            return true;
        }
        return false;
    }

    public UserID getSender()
    {
        if (sender != null)
        {
            return sender.get();
        }
        return null;
    }

    @Override
    public void setSender(UserID value)
    {
        if (sender == null)
        {
            sender = new VoidTransactionalField<UserID>(this);
        }

        sender.set(value);
    }

}
