/*
 * Holds one negotiation record whose state, failover data and custom fields live in transactional
 * containers owned by this object, while the negotiation and security identifiers are plain
 * fields. The object binds to at most one AbstractTransaction at a time: setTransaction attaches
 * it and registers it as a listener, and the commit and rollback callbacks clear the binding so a
 * later transaction can attach. Each transactional container is created on first write, and reads
 * treat a missing container as empty or null.
 */
package com.ixvalio.crosser.negotiation;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.NegotiationID;
import com.ixvalio.messages.fields.NegotiationState;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.structures.Negotiation;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.transaction.TransactionalField;
import com.ixvalio.stm.transaction.TransactionalHashMap;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.stm.transaction.listener.TransactionListener;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class NegotiationImpl implements Negotiation, TransactionalObject, TransactionListener {

	private AbstractTransaction transaction;

	private NegotiationID negotiationID;
	private SecurityID securityID;
	private TransactionalField<NegotiationState> negotiationState;
	private TransactionalField<String> failoverData;
	private TransactionalHashMap<String, Object> customFields;

	@Override
	public void setTransaction(AbstractTransaction transaction) {
		// A call made while a transaction is already bound is ignored, so the object never
		// registers as a listener on two transactions at once.
		if (this.transaction == null) {
			this.transaction = transaction;
			transaction.addTransactionListener(this);
		}
	}

	@Override
	public void onCommitTransaction() {
		this.transaction = null;
	}

	@Override
	public void onRollbackTransaction() {
		this.transaction = null;
	}

	@Override
	public void onAfterRollbackTransaction() {
		// empty
	}

	@Override
	public void commit() {
		// empty
	}

	@Override
	public void rollback() {
		// empty
	}

	@Override
	public AbstractTransaction getTransaction() {
		return this.transaction;
	}

	/**
	 * Creates the map on first use with this object as its owner; unlike forceCustomField, a null
	 * value is handed to put instead of removing the entry.
	 */
	public void setCustomField(String name, Object field) throws IllegalArgumentException {
		if (this.customFields == null) {
			this.customFields = new TransactionalHashMap<>(this);
		}
		this.customFields.put(name, field);
	}

	public void forceCustomField(String name, Object field) throws IllegalArgumentException {
		if (this.customFields == null) {
			this.customFields = new TransactionalHashMap<>(this);
		}
		// A null value deletes the name, so hasCustomField reports false for it afterwards.
		if (field == null) {
			this.customFields.remove(name);
		} else {
			this.customFields.put(name, field);
		}
	}

	public Object getCustomField(String name) {
		if (this.customFields == null) {
			return null;
		}
		return this.customFields.get(name);
	}

	public boolean hasCustomFields() {
		if (this.customFields == null) {
			return false;
		}
		// True only when at least one entry is present; a created but empty map still counts as
		// having none.
		return this.customFields.isEmpty() ? false : true;
	}

	public boolean hasCustomField(String name) {
		if (this.customFields == null) {
			return false;
		}
		return this.customFields.containsKey(name);
	}

	public Set<Map.Entry<String, Object>> getCustomFields() {
		if (this.customFields == null) {
			return Collections.emptySet();
		}
		return this.customFields.entrySet();
	}

	/**
	 * Same check as hasCustomField.
	 */
	public boolean isCustomField(String name) {
		if (this.customFields == null) {
			return false;
		}
		return this.customFields.containsKey(name);
	}

	public void copyCustomFieldsFrom(StructureInterface msg) {
		// The source set must not be null; an empty set returns before this object's map would be
		// created.
		Set<Map.Entry<String, Object>> fields = msg.getCustomFields();
		if (fields.isEmpty()) {
			return;
		}
		if (this.customFields == null) {
			this.customFields = new TransactionalHashMap<>(this);
		}
		for (Map.Entry<String, Object> entry : fields) {
			// Names already present are overwritten by the source values, and names only present
			// here are kept.
			this.customFields.put(entry.getKey(), entry.getValue());
		}
	}

	public void clearCustomFields() {
		if (this.customFields == null) {
			return;
		}
		// Empties the map but keeps it, so later writes reuse the same transactional map.
		this.customFields.clear();
	}

	public short getCodecType() {
		return 251;
	}

	public boolean isSetNegotiationID() {
		return true;
	}

	public NegotiationID getNegotiationID() {
		return this.negotiationID;
	}

	public void setNegotiationID(NegotiationID value) {
		this.negotiationID = value;
	}

	public boolean isSetNegotiationState() {
		return false;
	}

	public NegotiationState getNegotiationState() {
		if (this.negotiationState != null) {
			return this.negotiationState.get();
		}
		return null;
	}

	public void setNegotiationState(NegotiationState value) {
		if (this.negotiationState == null) {
			// The field starts at null with this object as owner before the first value is stored.
			this.negotiationState = new TransactionalField<NegotiationState>(null, this);
		}
		this.negotiationState.set(value);
	}

	public boolean isSetSecurityID() {
		if (this.securityID != null) {
			return true;
		}
		return false;
	}

	@Override
	public SecurityID getSecurityID() {
		return this.securityID;
	}

	public void setSecurityID(SecurityID value) {
		this.securityID = value;
	}

	public boolean isSetFailoverData() {
		// True once setFailoverData has been called, even if it stored null, because only the
		// container is checked.
		if (this.failoverData != null) {
			return true;
		}
		return false;
	}

	public String getFailoverData() {
		if (this.failoverData != null) {
			return this.failoverData.get();
		}
		return null;
	}

	public void setFailoverData(String value) {
		if (this.failoverData == null) {
			this.failoverData = new TransactionalField<String>(null, this);
		}
		this.failoverData.set(value);
	}

	@Override
	public Negotiation clone() {
		return this;
	}
}
