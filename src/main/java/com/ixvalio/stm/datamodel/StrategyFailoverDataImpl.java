/*
 * Holds a sequence number and a custom-field map as failover data for a strategy, creating each
 * transactional member only on first write and binding it to the source object given at
 * construction rather than to itself. Reads before any write return defaults: 0, null, false or an
 * empty set. The bound transaction is stored as given and dropped again by commit or rollback.
 */
package com.ixvalio.stm.datamodel;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.structures.StrategyFailoverData;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.transaction.TransactionalHashMap;
import com.ixvalio.stm.transaction.TransactionalInt;
import com.ixvalio.stm.transaction.TransactionalObject;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class StrategyFailoverDataImpl implements StrategyFailoverData, TransactionalObject {
  private TransactionalInt seqNum;
  private TransactionalHashMap<String, Object> customFields;
  /**
   * Owner passed to every transactional member this class creates.
   */
  private final TransactionalObject source;
  private AbstractTransaction transaction;

  public StrategyFailoverDataImpl(TransactionalObject source) {
    this.source = source;
  }

  public short getCodecType() {
    return 350;
  }

  public void setCustomField(String name, Object field) throws IllegalArgumentException {
    // The map is created on the first write only.
    if (customFields == null)
      customFields = new TransactionalHashMap<>(source);
    customFields.put(name, field);
  }

  public void forceCustomField(String name, Object field) throws IllegalArgumentException {
    if (customFields == null)
      customFields = new TransactionalHashMap<>(source);
    // A null value removes the key instead of storing null.
    if (field == null) {
      customFields.remove(name);
    } else {
      customFields.put(name, field);
    }
  }

  public Object getCustomField(String name) {
    if (customFields == null) return (null);
    return customFields.get(name);
  }

  public boolean hasCustomFields() {
    if (customFields == null) return false;
    return !customFields.isEmpty();
  }

  public boolean hasCustomField(String name) {
    if (customFields == null) return (false);
    return (customFields.containsKey(name));
  }


  public Set<Map.Entry<String, Object>> getCustomFields() {
    // Collections.emptySet is immutable, so callers cannot add entries through the result before a
    // map exists.
    if (customFields == null) return Collections.emptySet();
    return customFields.entrySet();
  }

  public boolean isCustomField(String name) {
    if (customFields == null) return false;
    return (customFields.containsKey(name));
  }

  /**
   * Copy custom fields from specified source to the target
   *
   * @param msg - the source of custom fields
   */
  public void copyCustomFieldsFrom(StructureInterface msg) {
    Set<Map.Entry<String, Object>> fields = msg.getCustomFields();

    // Returning before the map is built keeps hasCustomFields false when the source is empty;
    // non-empty sources overwrite matching keys.
    if (fields.isEmpty()) return;
    if (customFields == null)
      customFields = new TransactionalHashMap<>(source);

    for (Map.Entry<String, Object> entry : fields) customFields.put(entry.getKey(), entry.getValue());
  }

  public void clearCustomFields() {
    if (customFields == null) return;
    customFields.clear();
  }

  @Override
  public void setTransaction(AbstractTransaction transaction) {
    // Unlike RequestForQuoteImpl, any held transaction is replaced and no listener is registered.
    this.transaction = transaction;
  }

  @Override
  public AbstractTransaction getTransaction() {
    return transaction;
  }

  @Override
  public void commit() {
    transaction = null;
  }

  @Override
  public void rollback() {
    transaction = null;
  }

  public boolean isSetSeqNum() {
    if (seqNum != null)
      return (true);
    return (false);
  }

  @Override
  public int getSeqNum() {
    if (seqNum != null) return seqNum.get();
    // 0 is returned both when never set and when set to 0; isSetSeqNum tells them apart.
    return 0;
  }

  @Override
  public void setSeqNum(int value) {
    if (seqNum == null) {
      seqNum = new TransactionalInt(source);
    }
    seqNum.set(value);
  }

  @Override
  public StrategyFailoverData clone() {
    return this;
  }

}
