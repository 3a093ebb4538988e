/*
 * Stores two market-data entries for a bid and an offer, a comment string, two timeouts and two
 * client RFQ IDs in transactional holders that the first setter call creates, each bound to the
 * source given to the constructor. Getters return null until a setter has run. The isSet methods
 * report whether the holder exists, so a field explicitly set to null still counts as set. Custom
 * fields sit in a name-keyed map that the constructor binds to the same source. The transaction
 * reference is kept from the first setTransaction call until commit or rollback clears it, and
 * neither of those alters stored values here.
 */
package com.ixvalio.stm.datamodel;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.RFQPendingData;
import com.ixvalio.messages.structures.RFQPendingDataBean;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.transaction.TransactionalField;
import com.ixvalio.stm.transaction.TransactionalHashMap;
import com.ixvalio.stm.transaction.TransactionalObject;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RFQPendingDataImpl implements RFQPendingData, TransactionalObject
{
	private final TransactionalHashMap<String, Object> customFields;
	private AbstractTransaction transaction;
	private final TransactionalObject source;
	private TransactionalField<MarketDataEntry> proposedBid;
	private TransactionalField<MarketDataEntry> proposedOffer;
	private TransactionalField<String> comments;
	private TransactionalField<TimeOut> timeOut;
	private TransactionalField<TimeOut> proposedPriceTimeOut;
	private TransactionalField<ClientRFQID> clientRFQID;
	private TransactionalField<ClientRFQID> origClientRFQID;

	/**
	 * The custom-field map is bound to the same source that every lazily created holder receives.
	 */
	public RFQPendingDataImpl(final TransactionalObject source)
	{
		this.source = source;
		customFields = new TransactionalHashMap<String, Object>(source);
	}

	/**
	 * Stores the value under the name as given, null included, overwriting any earlier value for
	 * that name.
	 */
	public void setCustomField(final String name, final Object field)
	        throws IllegalArgumentException
	{
		customFields.put(name, field);
	}

	/**
	 * A null field removes the entry, so hasCustomField(name) then returns false; a non-null field
	 * is stored as setCustomField would.
	 */
	public void forceCustomField(final String name, final Object field)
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

	@Override
	public boolean hasCustomFields()
	{
		return !customFields.isEmpty();
	}

	public boolean hasCustomField(final String name)
	{
		return customFields.containsKey(name);
	}

	@Override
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
	 * Merges msg's entries into this map: matching names are overwritten and others kept, so {a=1}
	 * here plus {a=2,b=3} in msg gives {a=2,b=3}; an empty set returns before any write.
	 */
	@Override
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

	@Override
	public void clearCustomFields()
	{
		customFields.clear();
	}

	/**
	 * Returns the same fixed constant regardless of which fields are set.
	 */
	@Override
	public short getCodecType()
	{
		return 287;
	}

	@Override
	public MarketDataEntry getProposedBid()
	{
		if (proposedBid != null) { return proposedBid.get(); }
		return null;
	}

	/**
	 * The first call creates the holder bound to source and later calls reuse it, so
	 * isSetProposedBid stays true once any value, even null, has been set; every setter here
	 * follows this pattern.
	 */
	public void setProposedBid(final MarketDataEntry value)
	{
		if (proposedBid == null)
		{
			proposedBid = new TransactionalField<MarketDataEntry>(source);
		}
		proposedBid.set(value);

	}

	@Override
	public MarketDataEntry getProposedOffer()
	{
		if (proposedOffer != null) { return proposedOffer.get(); }
		return null;
	}

	public void setProposedOffer(final MarketDataEntry value)
	{
		if (proposedOffer == null)
		{
			proposedOffer = new TransactionalField<MarketDataEntry>(source);
		}
		proposedOffer.set(value);
	}

	@Override
	public String getComments()
	{
		if (comments != null) { return comments.get(); }
		return null;
	}

	public void setComments(final String value)
	{
		if (comments == null)
		{
			comments = new TransactionalField<String>(source);
		}
		comments.set(value);
	}

	@Override
	public TimeOut getTimeOut()
	{
		if (timeOut != null) { return timeOut.get(); }
		return null;
	}

	public void setTimeOut(final TimeOut value)
	{
		if (timeOut == null)
		{
			timeOut = new TransactionalField<TimeOut>(source);
		}
		timeOut.set(value);

	}

	@Override
	public TimeOut getProposedPriceTimeOut()
	{
		if (proposedPriceTimeOut != null) { return proposedPriceTimeOut.get(); }
		return null;
	}

	public void setProposedPriceTimeOut(final TimeOut value)
	{
		if (proposedPriceTimeOut == null)
		{
			proposedPriceTimeOut = new TransactionalField<TimeOut>(source);
		}
		proposedPriceTimeOut.set(value);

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

	public ClientRFQID getOrigClientRFQID()
	{
		if (origClientRFQID != null) { return origClientRFQID.get(); }
		return null;
	}

	public void setOrigClientRFQID(final ClientRFQID value)
	{
		if (origClientRFQID == null)
		{
			origClientRFQID = new TransactionalField<ClientRFQID>(source);
		}
		origClientRFQID.set(value);
	}

	/**
	 * Only the first transaction is kept; later calls are ignored until commit or rollback resets
	 * the field to null.
	 */
	@Override
	public void setTransaction(final AbstractTransaction transaction)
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

	@Override
	public void commit()
	{
		transaction = null;
	}

	/**
	 * Identical to commit: it only clears the transaction reference and leaves all stored values
	 * unchanged.
	 */
	@Override
	public void rollback()
	{
		transaction = null;

	}

	/**
	 * Returns this same instance, so the result shares every holder and the custom-field map with
	 * the original.
	 */
	@Override
	public RFQPendingDataImpl clone()
	{
		return this;
	}

	public boolean isSetProposedBid()
	{
		if (proposedBid != null) { return true; }
		return false;
	}

	public boolean isSetProposedOffer()
	{
		if (proposedOffer != null) { return true; }
		return false;
	}

	public boolean isSetComments()
	{
		if (comments != null) { return true; }
		return false;
	}

	public boolean isSetTimeOut()
	{
		if (timeOut != null) { return true; }
		return false;
	}

	public boolean isSetProposedPriceTimeOut()
	{
		if (proposedPriceTimeOut != null) { return true; }
		return false;
	}

	public boolean isSetClientRFQID()
	{
		if (clientRFQID != null) { return true; }
		return false;
	}

	public boolean isSetOrigClientRFQID()
	{
		if (origClientRFQID != null) { return true; }
		return false;
	}

	/**
	 * Formatting is delegated to RFQPendingDataBean.toString, which receives this object.
	 */
	@Override
	public String toString()
	{
		return RFQPendingDataBean.toString(this);
	}

}
