/*
 * Stores the failover state of an RFQ in transactional holders that are created lazily by the
 * first setter call and bound to the source object given to the constructor. Until a value is set,
 * getters return null, 0 or false. The isSet methods report whether the holder exists, so a field
 * explicitly set to null still counts as set. Custom fields live in a name-keyed transactional map
 * and discarded quoters in a transactional list, both created up front. The transaction reference
 * is kept from the first setTransaction call until commit or rollback clears it; neither of those
 * touches the stored values here.
 */
package com.ixvalio.stm.datamodel;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.AbsoluteDate;
import com.ixvalio.messages.structures.RFQFailoverData;
import com.ixvalio.messages.structures.RFQFailoverDataBean;
import com.ixvalio.messages.structures.RFQPendingData;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.transaction.TransactionalArrayList;
import com.ixvalio.stm.transaction.TransactionalBool;
import com.ixvalio.stm.transaction.TransactionalField;
import com.ixvalio.stm.transaction.TransactionalHashMap;
import com.ixvalio.stm.transaction.TransactionalLong;
import com.ixvalio.stm.transaction.TransactionalObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RFQFailoverDataImpl implements RFQFailoverData, TransactionalObject
{
	private TransactionalField<ClientRFQID> clientRFQID;
	private TransactionalLong lastAckedPassThroughID;
	private TransactionalLong passThroughIDCounter;
	private TransactionalField<ClientRFQID> externRFQID;
	private TransactionalField<TradeID> tradeID;
	private TransactionalField<UserID> authorizedQuoter;
	private TransactionalField<AbsoluteDate> rfqProposedPriceExpiration;
	private TransactionalField<AbsoluteDate> rfqExpiration;
	/**
	 * Created eagerly and final, so unlike the scalar holders it is never null, and the
	 * discarded-quoter methods below call getDiscardedQuoters() without any null check.
	 */
	private final TransactionalArrayList<UserID> discardedQuoters = new TransactionalArrayList<UserID>();
	private TransactionalField<RFQID> versionID;
	private TransactionalField<RFQID> previousVersionID;

	private TransactionalField<RFQStatus> lastAckedRFQStatus;
	private TransactionalBool deleted;
	private TransactionalField<RFQPendingData> pendingData;

	/**
	 * Built with the no-argument constructor, so, unlike the lazily created holders, it is not
	 * handed the source object.
	 */
	private final TransactionalHashMap<String, Object> customFields = new TransactionalHashMap<String, Object>();

	/**
	 * Passed to every holder created lazily in the setters, so all of them are tied to the same
	 * owning object.
	 */
	private final TransactionalObject source;
	/**
	 * Stays null until setTransaction is called and is reset to null by both commit and rollback.
	 */
	private AbstractTransaction transaction;

	public RFQFailoverDataImpl(final TransactionalObject source)
	{
		this.source = source;
	}

	/**
	 * Stores the value under the name as given, null included, replacing any earlier value for
	 * that name; forceCustomField instead removes the entry when the value is null.
	 */
	public void setCustomField(final String name, final Object field)
	        throws IllegalArgumentException
	{
		customFields.put(name, field);
	}

	/**
	 * A null field deletes the entry rather than storing null, so hasCustomField(name) then
	 * returns false; a non-null field is stored exactly as setCustomField would.
	 */
	public void forceCustomField(String name, Object field)
	        throws IllegalArgumentException
	{
		if (field == null)
		{
			customFields.remove(name);
		}
		else
		{
			customFields.put(name, field);
		}
	}

	public Object getCustomField(final String name)
	{
		return customFields.get(name);
	}

	public boolean hasCustomFields()
	{
		return !customFields.isEmpty();
	}

	public boolean hasCustomField(final String name)
	{
		return customFields.containsKey(name);
	}

	public Set<Map.Entry<String, Object>> getCustomFields()
	{
		return customFields.entrySet();
	}

	/**
	 * Performs the same containsKey test as hasCustomField, so the two always agree.
	 */
	public boolean isCustomField(final String name)
	{
		return customFields.containsKey(name);
	}

	/**
	 * Merges entries from msg into this map: names already present are overwritten, names absent
	 * from msg are kept, and an empty set returns before any write. Example: {a=1,b=2} here and
	 * {b=3,c=4} in msg give {a=1,b=3,c=4}.
	 */
	public void copyCustomFieldsFrom(final StructureInterface msg)
	{
		final Set<Map.Entry<String, Object>> fields = msg.getCustomFields();
		if (fields.isEmpty())
		{
			return;
		}
		Map.Entry<String, Object> entry;
		for (final Iterator<Map.Entry<String, Object>> i = fields.iterator(); i
		        .hasNext();)
		{
			entry = i.next();
			customFields.put(entry.getKey(), entry.getValue());
		}
	}

	public void clearCustomFields()
	{
		customFields.clear();
	}

	/**
	 * Returns the same fixed constant whatever fields are set.
	 */
	public short getCodecType()
	{
		return 15;
	}

	/**
	 * Returns null both when the setter was never called and when it stored null; isSetExternRFQID
	 * tells the two apart.
	 */
	@Override
	public ClientRFQID getExternRFQID()
	{
		if (externRFQID != null) { return externRFQID.get(); }
		return null;
	}

	/**
	 * The first call creates the holder bound to source and later calls reuse it, so
	 * isSetExternRFQID stays true from then on even if value is null; every scalar setter in this
	 * class follows this pattern.
	 */
	public void setExternRFQID(final ClientRFQID value)
	{
		if (externRFQID == null)
		{
			externRFQID = new TransactionalField<ClientRFQID>(source);
		}
		externRFQID.set(value);
	}

	public boolean isSetPassThroughIDCounter()
	{
		if (passThroughIDCounter != null) { return true; }
		return false;
	}

	/**
	 * Yields 0 when unset, so an unset counter and one set to 0 look alike here;
	 * isSetPassThroughIDCounter distinguishes them.
	 */
	@Override
	public long getPassThroughIDCounter()
	{
		if (passThroughIDCounter != null) { return passThroughIDCounter.get(); }
		return 0;
	}

	/**
	 * The holder starts at 0 and is overwritten with value straight away, so that initial 0 is
	 * never observed.
	 */
	public void setPassThroughIDCounter(final long value)
	{
		if (passThroughIDCounter == null)
		{
			passThroughIDCounter = new TransactionalLong(0, source);
		}
		passThroughIDCounter.set(value);
	}

	public boolean isSetLastAckedPassThroughID()
	{
		if (lastAckedPassThroughID != null) { return true; }
		return false;
	}

	@Override
	public long getLastAckedPassThroughID()
	{
		if (lastAckedPassThroughID != null) { return lastAckedPassThroughID
		        .get(); }
		return 0;
	}

	public void setLastAckedPassThroughID(final long value)
	{
		if (lastAckedPassThroughID == null)
		{
			lastAckedPassThroughID = new TransactionalLong(0, source);
		}
		lastAckedPassThroughID.set(value);
	}

	public ClientRFQID getClientRFQID()
	{
		if (clientRFQID != null) { return clientRFQID.get(); }
		return null;
	}

	public void setClientRFQID(final ClientRFQID value)
	{
		if (clientRFQID == null)
		{
			clientRFQID = new TransactionalField<ClientRFQID>(source);
		}
		clientRFQID.set(value);
	}

	@Override
	public RFQID getVersionID()
	{
		if (versionID != null) { return versionID.get(); }
		return null;
	}

	@Override
	public void setVersionID(final RFQID value)
	{
		if (versionID == null)
		{
			versionID = new TransactionalField<RFQID>(source);
		}
		versionID.set(value);
	}

	@Override
	public RFQID getPreviousVersionID()
	{
		if (previousVersionID != null) { return previousVersionID.get(); }
		return null;
	}

	@Override
	public void setPreviousVersionID(final RFQID value)
	{
		if (previousVersionID == null)
		{
			previousVersionID = new TransactionalField<RFQID>(source);
		}
		previousVersionID.set(value);
	}

	/**
	 * Returns this instance itself rather than a copy, so any change made through the result is a
	 * change to the original.
	 */
	@Override
	public RFQFailoverDataImpl clone()
	{
		return this;
	}

	/**
	 * Only the first transaction is recorded; further calls are ignored until commit or rollback
	 * sets the field back to null.
	 */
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
		return transaction;

	}
	/**
	 * Only drops the transaction reference; no field values are changed here.
	 */
	@Override
	public void commit()
	{
		transaction = null;

	}

	/**
	 * Identical to commit: it clears the transaction reference and leaves every stored value as it
	 * is.
	 */
	@Override
	public void rollback()
	{
		transaction = null;

	}

	@Override
	public RFQPendingData getPendingData()
	{
		if (pendingData != null) { return pendingData.get(); }
		return null;
	}

	/**
	 * Sets the value of the pendingData property.
	 */
	public void setPendingData(final RFQPendingData value)
	{
		if (pendingData == null)
		{
			pendingData = new TransactionalField<RFQPendingData>(source);
		}
		pendingData.set(value);
	}

	public AbsoluteDate getRFQExpiration()
	{
		if (rfqExpiration != null) { return rfqExpiration.get(); }
		return null;
	}

	@Override
	public void setRFQExpiration(final AbsoluteDate value)
	{
		if (rfqExpiration == null)
		{
			rfqExpiration = new TransactionalField<AbsoluteDate>(source);
		}
		rfqExpiration.set(value);
	}

	public AbsoluteDate getRFQProposedPriceExpiration()
	{
		if (rfqProposedPriceExpiration != null) { return rfqProposedPriceExpiration
		        .get(); }
		return null;
	}

	@Override
	public void setRFQProposedPriceExpiration(final AbsoluteDate value)
	{
		if (rfqProposedPriceExpiration == null)
		{
			rfqProposedPriceExpiration = new TransactionalField<AbsoluteDate>(
			        source);
		}
		rfqProposedPriceExpiration.set(value);
	}

	@Override
	public void setAuthorizedQuoter(final UserID value)
	{
		if (authorizedQuoter == null)
		{
			authorizedQuoter = new TransactionalField<UserID>(source);
		}
		authorizedQuoter.set(value);
	}

	@Override
	public UserID getAuthorizedQuoter()
	{
		if (authorizedQuoter != null) { return authorizedQuoter.get(); }
		return null;
	}

	/**
	 * Because the list field is final and initialised, the null branch is never taken; the methods
	 * below mutate the list returned by the holder's get() through that reference.
	 */
	@Override
	public List<UserID> getDiscardedQuoters()
	{
		if (discardedQuoters != null) { return discardedQuoters
		        .get(); }
		return null;
	}

	@Override
	public void addDiscardedQuoter(UserID userID)
	{
		getDiscardedQuoters().add(userID);

	}

	/**
	 * Replaces the whole list with the single element elt, so for example [u1,u2] becomes [elt].
	 */
	public void setDiscardedQuoter(UserID elt)
	{
		getDiscardedQuoters().clear();
		getDiscardedQuoters().add(elt);

	}

	/**
	 * Clears first and then adds all of value in order, so the list ends up holding value's
	 * elements.
	 */
	@Override
	public void setDiscardedQuoters(List<UserID> value)
	{
		getDiscardedQuoters().clear();
		getDiscardedQuoters().addAll(value);
	}

	/**
	 * Appends values after the existing entries without clearing them, unlike setDiscardedQuoters.
	 */
	public void appendDiscardedQuoters(final List<UserID> values)
	{
		getDiscardedQuoters().addAll(values);
	}

	public int getDiscardedQuoterCount()
	{
		return getDiscardedQuoters().size();
	}

	public boolean hasDiscardedQuoter(final UserID elt)
	{
		return getDiscardedQuoters().contains(elt);
	}

	/**
	 * Relies on List.remove(Object), which removes only the first matching entry.
	 */
	public void removeDiscardedQuoter(final UserID elt)
	{
		getDiscardedQuoters().remove(elt);
	}

	@Override
	public void setTradeID(TradeID value)
	{
		if (tradeID == null)
		{
			tradeID = new TransactionalField<TradeID>(source);
		}
		tradeID.set(value);

	}
	@Override
	public TradeID getTradeID()
	{
		if (tradeID != null) { return tradeID.get(); }
		return null;
	}
	/**
	 * Formatting is delegated to RFQFailoverDataBean.toString, which receives this object.
	 */
	@Override
	public String toString()
	{
		return RFQFailoverDataBean.toString(this);
	}

	public boolean isSetRFQExpiration()
	{
		if (rfqExpiration != null) { return true; }
		return false;
	}

	public boolean isSetRFQProposedPriceExpiration()
	{
		if (rfqProposedPriceExpiration != null) { return true; }
		return false;
	}

	public boolean isSetExternRFQID()
	{
		if (externRFQID != null) { return true; }
		return false;
	}

	public boolean isSetClientRFQID()
	{
		if (clientRFQID != null) { return true; }
		return false;
	}

	public boolean isSetTradeID()
	{
		if (tradeID != null) { return true; }
		return false;
	}

	public boolean isSetAuthorizedQuoter()
	{
		if (authorizedQuoter != null) { return true; }
		return false;
	}

	/**
	 * Always true, because discardedQuoters is a final field initialised at construction.
	 */
	public boolean isSetDiscardedQuoters()
	{
		if (discardedQuoters != null) { return true; }
		return false;

	}

	public boolean isSetVersionID()
	{
		if (versionID != null) { return true; }
		return false;
	}

	public boolean isSetPreviousVersionID()
	{
		if (previousVersionID != null) { return true; }
		return false;
	}

	public boolean isSetPendingData()
	{
		if (pendingData != null) { return true; }
		return false;
	}

	public boolean isSetLastAckedRFQStatus()
	{
		if (lastAckedRFQStatus != null) { return true; }
		return false;
	}

	public RFQStatus getLastAckedRFQStatus()
	{
		if (lastAckedRFQStatus == null)
		{
			return null;
		}
		return lastAckedRFQStatus.get();
	}

	public void setLastAckedRFQStatus(RFQStatus value)
	{
		if (lastAckedRFQStatus == null)
		{
			lastAckedRFQStatus = new TransactionalField<RFQStatus>(source);
		}
		lastAckedRFQStatus.set(value);
	}

	public boolean isSetDeleted()
	{
		if (deleted != null) { return true; }
		return false;
	}

	/**
	 * Reports false when the flag was never set, so unset and false look alike here; isSetDeleted
	 * tells them apart.
	 */
	public boolean getDeleted()
	{
		if (deleted == null)
		{
			return false;
		}
		return deleted.get();
	}

	/**
	 * Unlike the other setters, the first call builds the TransactionalBool with value directly
	 * instead of calling set; only later calls go through set.
	 */
	public void setDeleted(boolean value)
	{
		if (deleted == null)
		{
			deleted = new TransactionalBool(value, source);
		}
		else
		{
			deleted.set(value);
		}

	}

}
