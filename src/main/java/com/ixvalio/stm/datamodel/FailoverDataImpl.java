/*
 * Holds an order's failover state, where each value sits in its own transactional wrapper that is
 * created lazily on the first write and constructed with the source object given to the
 * constructor. Until a wrapper exists, getters answer null, 0, false or an empty collection, and
 * the matching isSet method answers false. So a field written with null or 0 can be told apart
 * from one never written. The list fields accept replace, append, add and remove calls, and custom
 * fields go into a transactional hash map. The transaction reference is kept from the first
 * setTransaction until commit or rollback clears it.
 */
package com.ixvalio.stm.datamodel;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.structures.FailoverData;
import com.ixvalio.messages.structures.FailoverDataBean;
import com.ixvalio.messages.structures.OrchestrationInformation;
import com.ixvalio.messages.structures.PendingData;
import com.ixvalio.messages.structures.SecurityMessage;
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

/**
 * Implementing TransactionalObject here only means tracking one AbstractTransaction reference; the
 * field values live in the wrappers, which this class never commits or rolls back itself.
 */
public class FailoverDataImpl implements FailoverData, TransactionalObject
{

    /**
     * Every wrapper field starts null and stays null until its setter or a list or map mutator
     * runs; null is what the isSet methods test.
     */
    private TransactionalField<OrchestrationInformation> previousOrchestrationInformation;

    /**
     * For the int and long wrappers, the getters turn "absent" into 0, so a stored 0 and an unset
     * field read the same unless isSet is checked.
     */
    private TransactionalInt internalType;
    private TransactionalLong lastAckedCommandOrderIDCounter;
    private TransactionalLong pendingCommandOrderIDCounter;

    private TransactionalField<PendingData> pendingData;
    private TransactionalField<ClientOrderID> externalOrderID;
    private TransactionalField<Quantity> reservedQty;
    private TransactionalField<Quantity> cumulatedQty;
    private TransactionalField<String> statusData;
    private TransactionalField<OrderID> previousVersionID;
    private TransactionalField<OrderID> versionID;
    private TransactionalField<String> dbStatus;

    private TransactionalField<OrdStatus> lastAckedOrdStatus;

    private TransactionalBool deleted;
    private TransactionalField<OrdStatus> resumeOrdStatus;


    /**
     * Both string lists and the message list below follow one pattern: created empty on the first
     * mutating call, and read as an empty list while absent.
     */
    private TransactionalArrayList<String> portions;
    private TransactionalArrayList<String> preTrades;

    private TransactionalArrayList<SecurityMessage> pendingMessages;

    /**
     * Created by the first write through setCustomField, forceCustomField or copyCustomFieldsFrom
     * (when the copied set is non-empty); read-only calls never create it.
     */
    private TransactionalHashMap<String, Object> customFields;
    /**
     * Passed to the constructor of every wrapper this class creates, so all of them are tied to
     * the same object.
     */
    private final TransactionalObject source;
    /**
     * Not final because setTransaction fills it and commit or rollback resets it to null.
     */
    private AbstractTransaction transaction;

    /**
     * No wrapper is built here, so a fresh instance reports false from every isSet method and
     * hasCustomFields.
     */
    public FailoverDataImpl(final TransactionalObject source) 
    {
        this.source = source;
    }

    /**
     * A fixed value returned whatever the object holds.
     */
    public short getCodecType() 
    {
        return 14;
    }

    /**
     * Unlike forceCustomField, a null field is passed to put as it is rather than causing the key
     * to be removed.
     */
    public void setCustomField(final String name, final Object field) throws IllegalArgumentException 
    {
        if(customFields == null){
            this.customFields = new TransactionalHashMap<>(this.source);
        }
        this.customFields.put(name, field);
    }

    /**
     * A null field removes the key, so hasCustomField(name) is false afterwards; the map is still
     * created first even when the call only removes.
     */
    public void forceCustomField(final String name, final Object field) throws IllegalArgumentException 
    {
        if(this.customFields == null){
            this.customFields = new TransactionalHashMap<>(this.source);
        }
        if (field == null) {
            this.customFields.remove(name);
        } else {
            this.customFields.put(name, field);
        }

    }

    public Object getCustomField(final String name) 
    {
        if(this.customFields == null){
            return null;
        }
        return this.customFields.get(name);
    }

    /**
     * False both when the map was never created and when it exists but is empty, for example after
     * clearCustomFields.
     */
    public boolean hasCustomFields() 
    {
        if(this.customFields == null){
            return false;
        }
        return !this.customFields.isEmpty();
    }

    /**
     * Performs the same check as isCustomField; both answer false while the map is absent.
     */
    public boolean hasCustomField(final String key) 
    {
        if (this.customFields == null) {
            return false;
        }
        return this.customFields.containsKey(key);
    }

    /**
     * Returns the map's own entry set when the map exists, and Collections.emptySet(), which
     * cannot be modified, when it does not.
     */
    public Set<Map.Entry<String,Object>> getCustomFields() 
    {
        if(this.customFields == null){
            return Collections.emptySet();
        }
        return this.customFields.entrySet();
    }

    public boolean isCustomField(final String key) 
    {
        if (this.customFields == null){
            return false;
        }
        return this.customFields.containsKey(key);
    }

    /**
     * msg.getCustomFields() must not return null, because isEmpty is called on it. Keys from msg
     * overwrite keys already here, and the others are kept: {a=1,b=2} merged with {b=3,c=4} gives
     * {a=1,b=3,c=4}.
     */
    public void copyCustomFieldsFrom(final StructureInterface msg) 
    {
        final Set<Map.Entry<String,Object>> fields = msg.getCustomFields();
        // Returning before the null check means copying an empty set never creates the map.
        if(fields.isEmpty()){
            return;
        }
        if(this.customFields == null){
            this.customFields = new TransactionalHashMap<>(this.source);
        }
        for (final Map.Entry<String, Object> entry : fields) {
            this.customFields.put(entry.getKey(), entry.getValue());
        }

    }

    /**
     * Empties the map but keeps the map object, so later writes reuse it; nothing happens while it
     * is absent.
     */
    public void clearCustomFields() 
    {
        if(this.customFields == null){
            return;
        }
        this.customFields.clear();
    }

    /**
     * Returns null both when the status was never set and when it was set to null; isSetDBStatus
     * tells these apart.
     */
    public String getDBStatus() 
    {
        if (this.dbStatus != null) {
            return this.dbStatus.get();
        }
        return null;
    }


    /**
     * Setters like this one create the wrapper even when value is null, so isSetDBStatus becomes
     * true after setDBStatus(null).
     */
    @Override
    public void setDBStatus(final String value) 
    {
        if(this.dbStatus == null){
            this.dbStatus = new TransactionalField<String>(this.source);
        }
        this.dbStatus.set(value);
    }

    @Override
    public OrderID getVersionID() 
    {
        if (this.versionID != null) {
            return this.versionID.get();
        }
        return null;
    }


    @Override
    public void setVersionID(final OrderID value) 
    {
        if(this.versionID == null){
            this.versionID = new TransactionalField<OrderID>(this.source);
        }
        this.versionID.set(value);
    }

    @Override
    public OrderID getPreviousVersionID() 
    {
        if (this.previousVersionID != null) {
            return this.previousVersionID.get();
        }
        return null;
    }


    @Override
    public void setPreviousVersionID(final OrderID value) 
    {
        if(this.previousVersionID == null){
            this.previousVersionID = new TransactionalField<OrderID>(this.source);
        }
        this.previousVersionID.set(value);
    }

    public String getStatusData() 
    {
        if (this.statusData != null) {
            return this.statusData.get();
        }
        return null;
    }


    public void setStatusData(final String value) 
    {
        if(this.statusData == null){
            this.statusData = new TransactionalField<String>(this.source);
        }
        this.statusData.set(value);
    }

    public Quantity getCumulatedQty() 
    {
        if (this.cumulatedQty != null) {
            return this.cumulatedQty.get();
        }
        return null;
    }


    public void setCumulatedQty(final Quantity value) 
    {
        if(this.cumulatedQty == null){
            this.cumulatedQty = new TransactionalField<Quantity>(this.source);
        }
        this.cumulatedQty.set(value);
    }

    @Override
    public Quantity getReservedQty() 
    {
        if (this.reservedQty != null) {
            return this.reservedQty.get();
        }
        return null;
    }


    @Override
    public void setReservedQty(final Quantity value) 
    {
        if(this.reservedQty == null){
            this.reservedQty = new TransactionalField<Quantity>(this.source);
        }
        this.reservedQty.set(value);
    }

    @Override
    public ClientOrderID getExternalOrderID() 
    {
        if (this.externalOrderID != null) {
            return this.externalOrderID.get();
        }
        return null;
    }


    public void setExternalOrderID(final ClientOrderID value) 
    {
        if(this.externalOrderID == null){
            this.externalOrderID = new TransactionalField<ClientOrderID>(this.source);
        }
        this.externalOrderID.set(value);
    }


    @Override
    public PendingData getPendingData() 
    {
        if (this.pendingData != null) {
            return this.pendingData.get();
        }
        return null;
    }


    public void setPendingData(final PendingData value) 
    {
        if(this.pendingData == null){
            this.pendingData = new TransactionalField<PendingData>(this.source);
        }
        this.pendingData.set(value);
    }

    /**
     * True from the first setPendingCommandOrderIDCounter call onward, whatever value was written.
     */
    public boolean isSetPendingCommandOrderIDCounter() 
    {
        if (this.pendingCommandOrderIDCounter != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 while unset, which matches the initial value a new wrapper would get.
     */
    @Override
    public long getPendingCommandOrderIDCounter() 
    {
        if (this.pendingCommandOrderIDCounter != null) {
            return this.pendingCommandOrderIDCounter.get();
        }
        return 0;
    }


    /**
     * The wrapper starts at 0 and then takes value through set, so the first write goes the same
     * way as later ones.
     */
    public void setPendingCommandOrderIDCounter(final long value) 
    {
        if(this.pendingCommandOrderIDCounter == null){
            this.pendingCommandOrderIDCounter = new TransactionalLong(0,this.source);
        }
        this.pendingCommandOrderIDCounter.set(value);
    }

    /**
     * Method names use the "Comand" spelling while the field uses "Command"; both refer to
     * lastAckedCommandOrderIDCounter.
     */
    public boolean isSetLastAckedComandOrderIDCounter() 
    {
        if (this.lastAckedCommandOrderIDCounter != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 while unset; a stored 0 looks the same unless isSetLastAckedComandOrderIDCounter
     * is checked.
     */
    @Override
    public long getLastAckedComandOrderIDCounter() 
    {
        if (this.lastAckedCommandOrderIDCounter != null) {
            return this.lastAckedCommandOrderIDCounter.get();
        }
        return 0;
    }


    public void setLastAckedComandOrderIDCounter(final long value) 
    {
        if(this.lastAckedCommandOrderIDCounter == null){
            this.lastAckedCommandOrderIDCounter = new TransactionalLong(0,this.source);
        }
        this.lastAckedCommandOrderIDCounter.set(value);
    }

    /**
     * Replaces the content rather than merging: holding [a,b], setPreTrades([c]) leaves [c]. An
     * empty list still creates the wrapper and leaves it empty.
     */
    public void setPreTrades(final List<String> value) 
    {
        if(this.preTrades == null){
            this.preTrades = new TransactionalArrayList<String>(this.source);
        }
        this.preTrades.clear();
        this.preTrades.addAll(value);
    }

    /**
     * Returns 0 both for an absent list and for one that was emptied.
     */
    public int getPreTradeCount() 
    {
        if(this.preTrades == null){
            return 0;
        }
        return this.preTrades.size();
    }

    public boolean hasPreTrade(final String elt) 
    {
        if (this.preTrades == null) {
            return false;
        }
        return this.preTrades.contains(elt);
    }

    /**
     * Returns what the wrapper's get() gives while it exists, and Collections.emptyList(), which
     * cannot be modified, while it is absent.
     */
    public List<String> getPreTrades() 
    {
        if(this.preTrades == null){
            return Collections.emptyList();
        }
        return this.preTrades.get();
    }

    /**
     * Sets the list to exactly one element: holding [a,b], setPreTrade(c) leaves [c].
     */
    public void setPreTrade(final String elt) 
    {
        if(this.preTrades == null){
            this.preTrades = new TransactionalArrayList<String>(this.source);
        }
        this.preTrades.clear();
        this.preTrades.add(elt);
    }

    /**
     * Keeps the existing entries: holding [a], appendPreTrades([b,c]) leaves [a,b,c].
     */
    public void appendPreTrades(final List<String> values) 
    {
        if(this.preTrades == null){
            this.preTrades = new TransactionalArrayList<String>(this.source);
        }
        this.preTrades.addAll(values);
    }

    public void addPreTrade(final String elt) 
    {
        if(this.preTrades == null){
            this.preTrades = new TransactionalArrayList<String>(this.source);
        }
        this.preTrades.add(elt);
    }

    /**
     * Does not create the list while it is absent, and a null element leaves the list unchanged.
     */
    public void removePreTrade(final String elt) 
    {
        if(this.preTrades == null){
            return;
        }
        if(elt == null)
        {
        }
        else{
              this.preTrades.remove(elt);
        }
    }

    public boolean isSetInternalType() 
    {
        if (this.internalType != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 while unset, so isSetInternalType is the only way to tell 0 from absent.
     */
    public int getInternalType() 
    {
        if (this.internalType != null) {
            return this.internalType.get();
        }
        return 0;
    }


    /**
     * The wrapper is built at 0 and then set, the same as the long counters.
     */
    public void setInternalType(final int value) 
    {
        if(this.internalType == null){
            this.internalType = new TransactionalInt(0,this.source);
        }
        this.internalType.set(value);
    }

    /**
     * Portions reuse the pre-trade pattern: this call clears and then refills, while
     * appendPortions and addPortion keep what is already there.
     */
    public void setPortions(final List<String> value) 
    {
        if(this.portions == null){
            this.portions = new TransactionalArrayList<String>(this.source);
        }
        this.portions.clear();
        this.portions.addAll(value);
    }

    public int getPortionCount() 
    {
        if(this.portions == null){
            return 0;
        }
        return this.portions.size();
    }

    public boolean hasPortion(final String elt) 
    {
        if (this.portions == null) {
            return false;
        }
        return this.portions.contains(elt);
    }

    public List<String> getPortions() 
    {
        if(this.portions == null){
            return Collections.emptyList();
        }
        return this.portions.get();
    }

    /**
     * Holding [p1,p2], setPortion(p3) leaves [p3].
     */
    public void setPortion(final String elt) 
    {
        if(this.portions == null){
            this.portions = new TransactionalArrayList<String>(this.source);
        }
        this.portions.clear();
        this.portions.add(elt);
    }

    public void appendPortions(final List<String> values) 
    {
        if(this.portions == null){
            this.portions = new TransactionalArrayList<String>(this.source);
        }
        this.portions.addAll(values);
    }

    public void addPortion(final String elt) 
    {
        if(this.portions == null){
            this.portions = new TransactionalArrayList<String>(this.source);
        }
        this.portions.add(elt);
    }

    /**
     * Absent list and null element are both no-ops; otherwise the element is handed to the
     * wrapper's remove.
     */
    public void removePortion(final String elt) 
    {
        if(this.portions == null){
            return;
        }
        if(elt == null)
        {
        }
        else{
              this.portions.remove(elt);
        }
    }

    /**
     * Returns null both while unset and after setPreviousOrchestrationInformation(null).
     */
    public OrchestrationInformation getPreviousOrchestrationInformation() 
    {
        if (this.previousOrchestrationInformation != null) {
            return this.previousOrchestrationInformation.get();
        }
        return null;
    }


    public void setPreviousOrchestrationInformation(final OrchestrationInformation value) 
    {
        if(this.previousOrchestrationInformation == null){
            this.previousOrchestrationInformation = new TransactionalField<OrchestrationInformation>(this.source);
        }
        this.previousOrchestrationInformation.set(value);
    }

    /**
     * Replaces all pending messages: clear runs first, so an empty list leaves the wrapper present
     * and empty.
     */
    public void setPendingMessages(final List<SecurityMessage> value) 
    {
        if(this.pendingMessages == null){
            this.pendingMessages = new TransactionalArrayList<SecurityMessage>(this.source);
        }
        this.pendingMessages.clear();
        this.pendingMessages.addAll(value);
    }

    public int getPendingMessageCount() 
    {
        if(this.pendingMessages == null){
            return 0;
        }
        return this.pendingMessages.size();
    }

    /**
     * Finds a match through the wrapper's contains, so whether a message matches depends on how
     * SecurityMessage defines equality.
     */
    public boolean hasPendingMessage(final SecurityMessage elt) 
    {
        if (this.pendingMessages == null) {
            return false;
        }
        return this.pendingMessages.contains(elt);
    }

    public List<SecurityMessage> getPendingMessages() 
    {
        if(this.pendingMessages == null){
            return Collections.emptyList();
        }
        return this.pendingMessages.get();
    }

    /**
     * Leaves exactly one pending message, dropping any held before.
     */
    public void setPendingMessage(final SecurityMessage elt) 
    {
        if(this.pendingMessages == null){
            this.pendingMessages = new TransactionalArrayList<SecurityMessage>(this.source);
        }
        this.pendingMessages.clear();
        this.pendingMessages.add(elt);
    }

    /**
     * Adds values after the messages already queued, in their order.
     */
    public void appendPendingMessages(final List<SecurityMessage> values) 
    {
        if(this.pendingMessages == null){
            this.pendingMessages = new TransactionalArrayList<SecurityMessage>(this.source);
        }
        this.pendingMessages.addAll(values);
    }

    public void addPendingMessage(final SecurityMessage elt) 
    {
        if(this.pendingMessages == null){
            this.pendingMessages = new TransactionalArrayList<SecurityMessage>(this.source);
        }
        this.pendingMessages.add(elt);
    }

    /**
     * Does nothing when the list is absent or elt is null; the list is never created here.
     */
    public void removePendingMessage(final SecurityMessage elt) 
    {
        if(this.pendingMessages == null){
            return;
        }
        if(elt == null)
        {
        }
        else{
              this.pendingMessages.remove(elt);
        }
    }

    /**
     * Returns null both while unset and when the stored status is null.
     */
    @Override
    public OrdStatus getLastAckedOrdStatus() 
    {
        if (this.lastAckedOrdStatus != null) {
            return this.lastAckedOrdStatus.get();
        }
        return null;
    }


    @Override
    public void setLastAckedOrdStatus(final OrdStatus value) 
    {
        if(this.lastAckedOrdStatus == null){
            this.lastAckedOrdStatus = new TransactionalField<OrdStatus>(this.source);
        }
        this.lastAckedOrdStatus.set(value);
    }

    /**
     * Only the first transaction is kept: after setTransaction(t1), setTransaction(t2) leaves t1
     * in place until commit or rollback sets the field back to null.
     */
    @Override
    public void setTransaction(final AbstractTransaction tx) 
    {
        if (this.transaction == null) {
            this.transaction = tx;
        }
    }

    @Override
    public AbstractTransaction getTransaction() 
    {
        return this.transaction;
    }

    /**
     * Only drops the transaction reference; the wrapper fields are not touched here.
     */
    @Override
    public void commit() 
    {
        this.transaction = null;
    }

    /**
     * Does the same as commit, so the next setTransaction call takes effect.
     */
    @Override
    public void rollback() 
    {
        this.transaction = null;
    }

    /**
     * Returns this same instance rather than a copy, so changes made through the result are
     * changes to this object.
     */
    @Override
    public FailoverDataImpl clone() 
    {
        return this;
    }


    /**
     * The isSet methods from here on only test whether each wrapper has been created, not what it
     * holds.
     */
    public boolean isSetDBStatus() 
    {
        if (this.dbStatus != null) {
            return true;
        }
        return false;
    }

    public boolean isSetVersionID() 
    {
        if (this.versionID != null) {
            return true;
        }
        return false;
    }

    public boolean isSetPreviousVersionID() 
    {
        if (this.previousVersionID != null) {
            return true;
        }
        return false;
    }

    public boolean isSetStatusData() 
    {
        if (this.statusData != null) {
            return true;
        }
        return false;
    }

    public boolean isSetCumulatedQty() 
    {
        if (this.cumulatedQty != null) {
            return true;
        }
        return false;
    }

    public boolean isSetReservedQty() 
    {
        if (this.reservedQty != null) {
            return true;
        }
        return false;
    }

    public boolean isSetExternalOrderID() 
    {
        if (this.externalOrderID != null) {
            return true;
        }
        return false;
    }

    public boolean isSetPendingData() 
    {
        if (this.pendingData != null) {
            return true;
        }
        return false;
    }

    /**
     * True once any mutator has created the list, even if it has since been emptied.
     */
    public boolean isSetPreTrades() 
    {
        if (this.preTrades != null) {
            return true;
        }
        return false;
    }



    public boolean isSetPortions() 
    {
        if (this.portions != null) {
            return true;
        }
        return false;
    }




    public boolean isSetPreviousOrchestrationInformation() 
    {
        if (this.previousOrchestrationInformation != null) {
            return true;
        }
        return false;
    }



    public boolean isSetPendingMessages()
    {
        if (this.pendingMessages != null) {
            return true;
        }
        return false;
    }



    public boolean isSetLastAckedOrdStatus() 
    {
        if (this.lastAckedOrdStatus != null) {
            return true;
        }
        return false;
    }

    /**
     * Formatting is handed to FailoverDataBean.toString with this object as the argument.
     */
    @Override
    public String toString()
    {
        return FailoverDataBean.toString(this);
    }

    public boolean isSetDeleted()
    {
        if (this.deleted != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns false while unset, the same as a stored false; isSetDeleted tells them apart.
     */
    public boolean getDeleted()
    {
        if(this.deleted == null){
            return false;
        }
        return this.deleted.get();
    }

    public void setDeleted(final boolean value)
    {
       if(this.deleted == null){
          // Same lazy pattern as the other fields: created at false with the source object, then
          // every write, the first included, goes through set().
          this.deleted = new TransactionalBool(false,this.source);
       }
       this.deleted.set(value);
    }

    public boolean isSetResumeOrdStatus() 
    {
        if (this.resumeOrdStatus != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns null while unset and after setResumeOrdStatus(null).
     */
    public OrdStatus getResumeOrdStatus()
    {
        if (this.resumeOrdStatus != null) {
            return this.resumeOrdStatus.get();
        }
        return null;
    }

    /**
     * The wrapper is created even for a null value, so isSetResumeOrdStatus becomes true
     * afterwards.
     */
    public void setResumeOrdStatus(final OrdStatus value)
    {
        if(this.resumeOrdStatus == null){
                this.resumeOrdStatus = new TransactionalField<OrdStatus>(this.source);
        }
        this.resumeOrdStatus.set(value);
    }
}
