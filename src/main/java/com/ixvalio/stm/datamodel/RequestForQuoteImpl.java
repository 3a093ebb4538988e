/*
 * Keeps the mutable state of a request for quote. Most properties sit in TransactionalField or
 * TransactionalArrayList wrappers owned by this object and created only on first write, so each
 * getter returns null (or an empty list for quotes) and each matching isSet check returns false
 * until its setter has run. A few properties are plain fields instead, and custom fields live in
 * one TransactionalHashMap made up front. setTransaction binds a transaction and registers this
 * object as its listener. Its commit and rollback callbacks forward to the listener given at
 * construction and then unbind. Equality and hashing use rfqID alone.
 */
package com.ixvalio.stm.datamodel;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.EndPointType;
import com.ixvalio.messages.fields.NegoID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Distrib;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.OrchestrationContext;
import com.ixvalio.messages.structures.OrchestrationInformation;
import com.ixvalio.messages.structures.Quote;
import com.ixvalio.messages.structures.RFQFailoverData;
import com.ixvalio.messages.structures.RequestForQuoteBean;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.User;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.transaction.TransactionalArrayList;
import com.ixvalio.stm.transaction.TransactionalField;
import com.ixvalio.stm.transaction.TransactionalHashMap;
import com.ixvalio.stm.transaction.listener.TransactionalFieldListener;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RequestForQuoteImpl implements TransactionalRequestForQuote {
  private RFQID rfqID;
  private SecurityDefinition securityDefinition;
  /**
   * Created eagerly with this object as its owner, so getFailoverData returns a non-null value
   * unless setFailoverData later replaces it with null.
   */
  private RFQFailoverData failoverData = new RFQFailoverDataImpl(this);
  private OrchestrationContext orchestrationContext;
  private UserID execAuthority;
  private User requester;
  /**
   * Built once at construction and bound to this object, so no custom-field method below needs a
   * null check, unlike the lazily created map in StrategyFailoverDataImpl.
   */
  private final TransactionalHashMap<String, Object> customFields = new TransactionalHashMap<>(this);
  /**
   * Each wrapper from here down stays null until its setter first runs; a setter called with null
   * still creates the wrapper, so afterwards isSetX returns true while getX returns null.
   */
  private TransactionalField<Distrib> distrib;
  private TransactionalField<DateField> timeStamp;
  private TransactionalField<DateField> initialDate;
  private TransactionalField<DateField> date;
  private TransactionalField<RFQStatus> rfqStatus;
  private TransactionalField<UserID> client;
  private TransactionalField<DateField> transactTimeStamp;
  private TransactionalField<ClientRFQID> clientRFQID;
  private TransactionalField<ClientRFQID> origClientRFQID;
  private TransactionalField<OrchestrationInformation> orchestrationInformation;
  private TransactionalField<NegoID> orchestrationParentID;
  private TransactionalField<EndPointType> endPointType;
  private TransactionalField<TimeOut> proposedPriceTimeOut;
  private TransactionalField<TimeOut> timeOut;
  private TransactionalField<String> comments;
  private TransactionalField<MarketDataEntry> proposedOffer;
  private TransactionalField<MarketDataEntry> proposedBid;
  private TransactionalField<Message> message;
  private TransactionalField<String> collaborativeStatus;
  private TransactionalArrayList<Quote> quotes;
  /**
   * Transaction this object is currently bound to; null while unbound, and cleared again by the
   * commit and rollback callbacks.
   */
  private AbstractTransaction transaction;
  private final ExecutionGroupLock executionGroupLock;
  /**
   * Receives onCommit or onRollback with this object when the bound transaction ends.
   */
  private final TransactionalFieldListener<TransactionalRequestForQuote> listener;

  /**
   * Only the lock and listener are set here; every other property starts unset, apart from
   * failoverData and customFields, which their field initializers create.
   */
  public RequestForQuoteImpl(ExecutionGroupLock executionGroupLock,
                             TransactionalFieldListener<TransactionalRequestForQuote> transactionHandler) {
    this.executionGroupLock = executionGroupLock;
    this.listener = transactionHandler;
  }

  @Override
  public String toString() {
    // Formatting is delegated to the static helper on RequestForQuoteBean, which is handed this
    // object.
    return RequestForQuoteBean.toString(this);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (!(obj instanceof RequestForQuoteImpl)) return false;
    RequestForQuoteImpl other = (RequestForQuoteImpl) obj;

    // Only rfqID is compared: two instances whose rfqID values are both null are equal, and every
    // other property is ignored. The other side is read through getRFQID, which returns its rfqID
    // field directly.
    if (rfqID == null) {
      if (other.getRFQID() != null) return false;
    } else if (!rfqID.equals(other.getRFQID())) return false;
    return true;
  }


  @Override
  public int hashCode() {
    // Mirrors equals by hashing rfqID alone, with 0 for null; because rfqID has a public setter,
    // changing it while the object sits in a hash-based collection leaves it under its old bucket.
    return this.rfqID == null ? 0 : this.rfqID.hashCode();
  }

  /**
   * Stores the value as given, null included, so a null here keeps the key present;
   * forceCustomField below removes the key instead.
   */
  public void setCustomField(String name, Object field) throws IllegalArgumentException {
    customFields.put(name, field);
  }

  @Override
  public void forceCustomField(String name, Object field) throws IllegalArgumentException {
    // A null value deletes the entry, so hasCustomField(name) and isCustomField(name) return false
    // afterwards; for example forceCustomField("x", null) after setCustomField("x", 5) leaves no
    // "x" key.
    if (field == null) {
      customFields.remove(name);
    } else {
      customFields.put(name, field);
    }
  }

  /**
   * Returns null both for a missing key and for a key stored with null by setCustomField;
   * hasCustomField tells the two apart.
   */
  public Object getCustomField(String name) {
    return customFields.get(name);
  }

  @Override
  public boolean hasCustomFields() {
    return !customFields.isEmpty();
  }

  public boolean hasCustomField(String name) {
    return customFields.containsKey(name);
  }

  @Override
  public Set<Map.Entry<String, Object>> getCustomFields() {
    return customFields.entrySet();
  }

  /**
   * Same check as hasCustomField.
   */
  public boolean isCustomField(String name) {
    return customFields.containsKey(name);
  }

  /**
   * Copy custom fields from specified source to the target
   *
   * @param msg - the source of custom fields
   */
  @Override
  public void copyCustomFieldsFrom(StructureInterface msg) {
    Set<Map.Entry<String, Object>> fields = msg.getCustomFields();
    // Nothing to copy when the source has no custom fields. Otherwise each source entry is put
    // into this map, overwriting a value under the same key and keeping keys the source lacks; a
    // null msg throws NullPointerException on the line above.
    if (fields.isEmpty()) return;

    for (Map.Entry<String, Object> entry : fields) customFields.put(entry.getKey(), entry.getValue());
  }

  @Override
  public void clearCustomFields() {
    customFields.clear();
  }

  @Override
  public short getCodecType() {
    return(256);
  }

  @Override
  public MarketDataEntry getProposedBid() {
    // Getter pattern used for each wrapped property: null when the wrapper was never created,
    // otherwise the wrapper's current value.
    if (proposedBid != null) return proposedBid.get();
    return null;
  }

  /**
   * Initializes the property proposedBid.
   *
   * @param value
   *          value to set to the property.
   */
  public void setProposedBid(MarketDataEntry value) {
    // Setter pattern used for each wrapped property: the first call creates a wrapper owned by
    // this object, and each call then hands the value to that wrapper.
    if (proposedBid == null) {
      proposedBid = new TransactionalField<>(this);
    }
    proposedBid.set(value);
  }
  @Override
  public MarketDataEntry getProposedOffer() {
    if (proposedOffer != null) return proposedOffer.get();
    return null;
  }

  /**
   * Initializes the property proposedOffer.
   *
   * @param value
   *          value to set to the property.
   */
  public void setProposedOffer(MarketDataEntry value) {
    if (proposedOffer == null) {
      proposedOffer = new TransactionalField<>(this);
    }
    proposedOffer.set(value);
  }
  @Override
  public String getComments() {
    if (comments != null) return comments.get();
    return null;
  }

  /**
   * Initializes the property comments.
   *
   * @param value
   *          value to set to the property.
   */
  public void setComments(String value) {
    if (comments == null) {
      comments = new TransactionalField<>(this);
    }
    comments.set(value);
  }
  @Override
  public TimeOut getTimeOut() {
    if (timeOut != null) return timeOut.get();
    return null;
  }

  /**
   * Initializes the property timeOut.
   *
   * @param value
   *          value to set to the property.
   */
  public void setTimeOut(TimeOut value) {
    if (timeOut == null) {
      timeOut = new TransactionalField<>(this);
    }
    timeOut.set(value);
  }
  @Override
  public TimeOut getProposedPriceTimeOut() {
    if (proposedPriceTimeOut != null) return proposedPriceTimeOut.get();
    return null;
  }

  /**
   * Initializes the property proposedPriceTimeOut.
   *
   * @param value
   *          value to set to the property.
   */
  public void setProposedPriceTimeOut(TimeOut value) {
    if (proposedPriceTimeOut == null) {
      proposedPriceTimeOut = new TransactionalField<>(this);
    }
    proposedPriceTimeOut.set(value);
  }
  @Override
  public User getRequester() {
    // Requester, execAuthority, failoverData, rfqID, securityDefinition and orchestrationContext
    // are read and written directly on plain fields, not through a TransactionalField wrapper.
    return requester;
  }

  /**
   * Initializes the property requester.
   *
   * @param value
   *          value to set to the property.
   */
  public void setRequester(User value) {
    requester = value;
  }
  public EndPointType getEndPointType() {
    if (endPointType != null) return endPointType.get();
    return null;
  }

  /**
   * Initializes the property endPointType.
   *
   * @param value
   *          value to set to the property.
   */
  public void setEndPointType(EndPointType value) {
    if (endPointType == null) {
      endPointType = new TransactionalField<>(this);
    }
    endPointType.set(value);
  }
  @Override
  public UserID getExecAuthority() {
    return execAuthority;
  }

  /**
   * Initializes the property ExecAuthority.
   *
   * @param value
   *          value to set to the property.
   */
  public void setExecAuthority(UserID value) {
    execAuthority = value;
  }
  @Override
  public Distrib getDistrib() {
    if (distrib != null) return distrib.get();
    return null;
  }

  /**
   * Initializes the property distrib.
   *
   * @param value
   *          value to set to the property.
   */
  public void setDistrib(Distrib value) {
    if (distrib == null) {
      distrib = new TransactionalField<>(this);
    }
    distrib.set(value);
  }
  @Override
  public RFQFailoverData getFailoverData() {
    return failoverData;
  }

  /**
   * Initializes the property failoverData.
   *
   * @param value
   *          value to set to the property.
   */
  public void setFailoverData(RFQFailoverData value) {
    failoverData = value;
  }
  @Override
  public NegoID getOrchestrationParentID() {
    if (orchestrationParentID != null) return orchestrationParentID.get();
    return null;
  }

  /**
   * Initializes the property orchestrationParentID.
   *
   * @param value
   *          value to set to the property.
   */
  public void setOrchestrationParentID(NegoID value) {
    if (orchestrationParentID == null) {
      orchestrationParentID = new TransactionalField<>(this);
    }
    orchestrationParentID.set(value);
  }
  @Override
  public OrchestrationInformation getOrchestrationInformation() {
    if (orchestrationInformation != null) return orchestrationInformation.get();
    return null;
  }

  /**
   * Initializes the property orchestrationInformation.
   *
   * @param value
   *          value to set to the property.
   */
  public void setOrchestrationInformation(OrchestrationInformation value) {
    if (orchestrationInformation == null) {
      orchestrationInformation = new TransactionalField<>(this);
    }
    orchestrationInformation.set(value);
  }
  @Override
  public RFQID getRFQID() {
    // Plain field that equals and hashCode rely on.
    return rfqID;
  }

  /**
   * Initializes the property rfqID.
   *
   * @param value
   *          value to set to the property.
   */
  public void setRFQID(RFQID value) {
    rfqID = value;
  }
  @Override
  public ClientRFQID getClientRFQID() {
    if (clientRFQID != null) return clientRFQID.get();
    return null;
  }

  /**
   * Initializes the property clientRFQID.
   *
   * @param value
   *          value to set to the property.
   */
  public void setClientRFQID(ClientRFQID value) {
    if (clientRFQID == null) {
      clientRFQID = new TransactionalField<>(this);
    }
    clientRFQID.set(value);
  }
  public ClientRFQID getOrigClientRFQID() {
    if (origClientRFQID != null) return origClientRFQID.get();
    return null;
  }

  /**
   * Initializes the property origClientRFQID.
   *
   * @param value
   *          value to set to the property.
   */
  public void setOrigClientRFQID(ClientRFQID value) {
    if (origClientRFQID == null) {
      origClientRFQID = new TransactionalField<>(this);
    }
    origClientRFQID.set(value);
  }
  public DateField getTransactTimeStamp() {
    if (transactTimeStamp != null) return transactTimeStamp.get();
    return null;
  }

  /**
   * Initializes the property transactTimeStamp.
   *
   * @param value
   *          value to set to the property.
   */
  public void setTransactTimeStamp(DateField value) {
    if (transactTimeStamp == null) {
      transactTimeStamp = new TransactionalField<>(this);
    }
    transactTimeStamp.set(value);
  }
  @Override
  public UserID getClient() {
    if (client != null) return client.get();
    return null;
  }

  /**
   * Initializes the property client.
   *
   * @param value
   *          value to set to the property.
   */
  public void setClient(UserID value) {
    if (client == null) {
      client = new TransactionalField<>(this);
    }
    client.set(value);
  }
  @Override
  public SecurityDefinition getSecurityDefinition() {
    return securityDefinition;
  }

  /**
   * Initializes the property securityDefinition.
   *
   * @param value
   *          value to set to the property.
   */
  public void setSecurityDefinition(SecurityDefinition value) {
    securityDefinition = value;
  }
  @Override
  public RFQStatus getRFQStatus() {
    if (rfqStatus != null) return rfqStatus.get();
    return null;
  }

  /**
   * Initializes the property rfqStatus.
   *
   * @param value
   *          value to set to the property.
   */
  public void setRFQStatus(RFQStatus value) {
    if (rfqStatus == null) {
      rfqStatus = new TransactionalField<>(this);
    }
    rfqStatus.set(value);
  }
  public DateField getDate() {
    if (date != null) return date.get();
    return null;
  }

  /**
   * Initializes the property date.
   *
   * @param value
   *          value to set to the property.
   */
  public void setDate(DateField value) {
    if (date == null) {
      date = new TransactionalField<>(this);
    }
    date.set(value);
  }
  public DateField getInitialDate() {
    if (initialDate != null) return initialDate.get();
    return null;
  }

  /**
   * Initializes the property initialDate.
   *
   * @param value
   *          value to set to the property.
   */
  public void setInitialDate(DateField value) {
    if (initialDate == null) {
      initialDate = new TransactionalField<>(this);
    }
    initialDate.set(value);
  }

  @Override
  public DateField getTimeStamp() {
    if (timeStamp != null) return timeStamp.get();
    return null;
  }

  /**
   * Initializes the property timeStamp.
   *
   * @param value
   *          value to set to the property.
   */
  @Override
  public void setTimeStamp(DateField value) {
    if (timeStamp == null) {
      timeStamp = new TransactionalField<>(this);
    }
    timeStamp.set(value);
  }

  @Override
  public RequestForQuoteImpl clone() {
    return this;
  }

  @Override
  public ExecutionGroupLock getExecutionGroupLock(){
    // Lock supplied at construction; the final field never changes.
    return executionGroupLock;
  }

  public Message getMessage() {
    if(message != null) return message.get();
    return null;
  }

  public void setMessage(Message msg){
    if(message == null){
      message = new TransactionalField<>(this);
    }
    message.set(msg);
  }

  @Override
  public void commit() {
  }

  @Override
  public void rollback() {
  }

  @Override
  public AbstractTransaction getTransaction() {
    return this.transaction;
  }

  @Override
  public void setTransaction(AbstractTransaction transaction) {
    // Only the first binding holds: while a transaction is held, later calls are ignored, and this
    // object is added once as that transaction's listener. The argument must be non-null here,
    // since addTransactionListener is called on it.
    if (this.transaction == null) {
      this.transaction = transaction;
      transaction.addTransactionListener(this);
    }
  }

  @Override
  public void onCommitTransaction() {
    // The listener is told first and the binding cleared after, so the next setTransaction call
    // can bind a fresh transaction; the rollback callback below follows the same order.
    this.listener.onCommit(this);
    this.transaction = null;
  }

  @Override
  public void onRollbackTransaction() {
    this.listener.onRollback(this);
    this.transaction = null;
  }

  /**
   * Nothing happens after a rollback beyond what onRollbackTransaction already did.
   */
  @Override
  public void onAfterRollbackTransaction() {
  }

  /**
   * Each isSet check below that tests a wrapper reports whether its setter has ever run, not
   * whether the stored value is non-null.
   */
  public boolean isSetProposedBid() {
    if (proposedBid != null)
      return(true);
    return(false);
  }
  public boolean isSetProposedOffer() {
    if (proposedOffer != null)
      return(true);
    return(false);
  }
  public boolean isSetComments() {
    if (comments != null)
      return(true);
    return(false);
  }
  public boolean isSetTimeOut() {
    if (timeOut != null)
      return(true);
    return(false);
  }
  public boolean isSetProposedPriceTimeOut() {
    if (proposedPriceTimeOut != null)
      return(true);
    return(false);
  }
  public boolean isSetRequester() {
    return(true);
  }
  public boolean isSetEndPointType() {
    if (endPointType != null)
      return(true);
    return(false);
  }
  public boolean isSetExecAuthority() {
    return(true);
  }
  public boolean isSetDistrib() {
    if (distrib != null)
      return(true);
    return(false);
  }
  public boolean isSetFailoverData() {
    return(true);
  }
  public boolean isSetOrchestrationParentID() {
    if (orchestrationParentID != null)
      return(true);
    return(false);
  }
  public boolean isSetOrchestrationInformation() {
    if (orchestrationInformation != null)
      return(true);
    return(false);
  }
  public boolean isSetClientRFQID() {
    if (clientRFQID != null)
      return(true);
    return(false);
  }
  public boolean isSetOrigClientRFQID() {
    if (origClientRFQID != null)
      return(true);
    return(false);
  }
  public boolean isSetTransactTimeStamp() {
    if (transactTimeStamp != null)
      return(true);
    return(false);
  }
  public boolean isSetClient() {
    if (client != null)
      return(true);
    return(false);
  }
  public boolean isSetSecurityDefinition() {
    return(true);
  }
  public boolean isSetRFQStatus() {
    if (rfqStatus != null)
      return(true);
    return(false);
  }
  public boolean isSetDate() {
    if (date != null)
      return(true);
    return(false);
  }
  public boolean isSetInitialDate() {
    if (initialDate != null)
      return(true);
    return(false);
  }
  public boolean isSetTimeStamp() {
    if (timeStamp != null)
      return(true);
    return(false);
  }

  public boolean isSetCollaborativeStatus(){
    if (collaborativeStatus != null)
      return true;
    return false;

  }

  public String getCollaborativeStatus() {
    if (collaborativeStatus != null) return collaborativeStatus.get();
    return null;
  }

  public void setCollaborativeStatus(String value) {
    if (collaborativeStatus == null) {
      collaborativeStatus = new TransactionalField<>(this);
    }
    collaborativeStatus.set(value);
  }

  public boolean isSetRFQID() {
    return(true);
  }
  public boolean isSetQuotes() {
    if (quotes != null)
      return(true);
    return(false);
  }
  /**
   * Creates the list wrapper on first use and passes the whole list to its set method; the other
   * quote writers below create the wrapper the same way.
   */
  public void setQuotes(List<Quote> value) {
    if (quotes == null) {
      quotes = new TransactionalArrayList<>(this);
    }
    quotes.set(value);
  }
  public int getQuoteCount() {
    // Count is 0 when no quote has ever been written.
    if (quotes != null) return(quotes.size());
    return(0);
  }
  public boolean hasQuote(Quote elt) {
    if (quotes != null) return(quotes.contains(elt));
    return(false);
  }
  public List<Quote> getQuotes() {
    if (quotes != null) return(quotes.get());
    // Without a wrapper an empty list is returned; Collections.emptyList is immutable, so adding
    // to the result throws UnsupportedOperationException rather than storing a quote.
    return(Collections.emptyList());
  }

  public void appendQuotes(List<Quote> values) {
    if (quotes == null) {
      quotes = new TransactionalArrayList<>(this);
    }
    // Appends after any existing quotes; the wrapper is created first if needed.
    quotes.addAll(values);
  }

  public void addQuote(Quote elt) {
    if (quotes == null) {
      quotes = new TransactionalArrayList<>(this);
    }
    quotes.add(elt);
  }

  public void removeQuote(Quote elt) {
    // No wrapper means no quotes, so nothing is removed and no wrapper is created.
    if (quotes != null) quotes.remove(elt);
  }

  /**
   * Replaces all quotes with the given one.
   *
   * @param elt
   */
  public void setQuote(Quote elt) {
    // Both branches end with a one-element list holding elt: an existing wrapper is cleared before
    // the add, otherwise a new one is created. For example, three stored quotes become just elt.
    if (quotes != null) {
      quotes.clear();
      quotes.add(elt);
    } else {
      quotes = new TransactionalArrayList<>(this);
      quotes.add(elt);
    }
  }

  public boolean isSetOrchestrationContext() {
    // Unlike the wrapper-based checks, this tests the stored value itself, so
    // setOrchestrationContext(null) makes it false again.
    if (orchestrationContext != null) return (true);
    return(false);
  }

  public OrchestrationContext getOrchestrationContext() {
    return orchestrationContext;
  }

  public void setOrchestrationContext(OrchestrationContext orchestrationContext) {
    this.orchestrationContext = orchestrationContext;
  }

  @Override
  public ClientRFQID getInitialClientRFQID() {
    // Returns the wrapper's initial value rather than its current one, and null when clientRFQID
    // was never set.
    if (clientRFQID == null) return null;
    return clientRFQID.getInitialValue();
  }

  @Override
  public RFQStatus getInitialRFQStatus() {
    if (rfqStatus == null) return null;
    // Same as getInitialClientRFQID, for the status wrapper.
    return rfqStatus.getInitialValue();
  }
}
