/*
 * Keeps the statistics of one instrument as a set of optional values. Each value sits in its own
 * TransactionalField cell, and the cell is created only when its setter is first called. Custom
 * values go in a TransactionalHashMap, which is also created only when first needed. The object
 * attaches itself to one AbstractTransaction at a time. It registers as a listener on that
 * transaction and lets go of it when the transaction commits or rolls back, so the next
 * transaction can attach. The exec-authority value is kept in plain fields outside the
 * transactional cells.
 */
package com.ixvalio.crosser.instruments;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.MovingDirection;
import com.ixvalio.messages.fields.NegotiationID;
import com.ixvalio.messages.fields.NegotiationState;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.InstrumentStats;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.transaction.TransactionalField;
import com.ixvalio.stm.transaction.TransactionalHashMap;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.stm.transaction.listener.TransactionListener;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Implements InstrumentStats, TransactionalObject and TransactionListener on one object, so the
 * same instance is the stats bean, the object that joins a transaction and the listener told when
 * that transaction ends.
 */
public class InstrumentStatsImpl implements InstrumentStats,
		TransactionalObject, TransactionListener {

	/**
	 * Every cell below stays null until its setter runs. A null cell is what the isSet methods
	 * report as "not set", and the getters return null for it.
	 */
	private TransactionalField<Price> askPrice;
	private TransactionalField<Price> bidPrice;
	private TransactionalField<Price> closePx;
	private TransactionalField<Price> highPx;
	private TransactionalField<Price> lastNegoPx;
	private TransactionalField<MovingDirection> lastNegoPxDirection;
	private TransactionalField<Quantity> lastNegoSize;
	private TransactionalField<Quantity> lastNegoSizeB;
	private TransactionalField<Quantity> lastNegoSizeS;
	private TransactionalField<Price> lastPx;
	private TransactionalField<MovingDirection> lastPxDirection;
	private TransactionalField<Quantity> lastSize;
	private TransactionalField<DateField> lastTradeDate;
	private TransactionalField<Price> lowPx;
	private TransactionalField<NegotiationID> negotiationID;
	private TransactionalField<NegotiationState> negotiationState;
	private TransactionalField<Price> notNullClosePx;
	private TransactionalField<Price> openPx;
	private TransactionalField<DateField> realOpenTime;
	private TransactionalField<SecurityID> securityID;
	private TransactionalField<String> securityName;
	private TransactionalField<Quantity> totalBuyerVolume;
	private TransactionalField<Quantity> totalSellerVolume;
	private TransactionalField<Quantity> globalVolume;

	/**
	 * Holds the custom values under string keys. Only copyCustomFieldsFrom, forceCustomField and
	 * setCustomField create it, and copyCustomFieldsFrom does so only when the source is not
	 * empty.
	 */
	private TransactionalHashMap<String, Object> customFields;

	/**
	 * The transaction this object is bound to, or null between transactions. Only one can be held
	 * at a time.
	 */
	private AbstractTransaction transaction;

	@Override
	public AbstractTransaction getTransaction() {
		return transaction;
	}

	/**
	 * Does nothing. The object's own transaction state is cleared in onCommitTransaction instead.
	 */
	@Override
	public void commit() {
	}

	/**
	 * Does nothing. The transaction reference is dropped in onRollbackTransaction.
	 */
	@Override
	public void rollback() {
	}

	/**
	 * The first transaction wins. While one is held, later calls are ignored and register no
	 * listener, so the held transaction stays until its commit or rollback callback clears it. A
	 * null argument is stored and then throws NullPointerException on the listener call.
	 */
	@Override
	public void setTransaction(AbstractTransaction transaction) {
		if (this.transaction == null) {
			this.transaction = transaction;
			transaction.addTransactionListener(this);
		}
	}

	/**
	 * Clearing the reference here is what lets setTransaction accept a new transaction afterwards.
	 * Without it the object would stay tied to a finished transaction.
	 */
	@Override
	public void onCommitTransaction() {
		transaction = null;
	}

	@Override
	public void onRollbackTransaction() {
		// Rollback ends the binding the same way commit does, so a rolled-back object can join the
		// next transaction.
		transaction = null;
	}

	/**
	 * Tests whether the cell exists, not whether the value does. After setAP(null), this returns
	 * true while getAP returns null.
	 */
	public boolean isSetAP() {
		if (askPrice != null)
			return true;
		return false;
	}

	public Price getAP() {
		if (askPrice != null)
			return askPrice.get();
		return null;
	}

	/**
	 * The cell is created once and passed this object. Later calls reuse it and only replace its
	 * value.
	 */
	public void setAP(Price value) {
		if (askPrice == null)
			askPrice = new TransactionalField<>(this);

		askPrice.set(value);
	}

	public boolean isSetBP() {
		if (bidPrice != null)
			return true;
		return false;
	}

	public Price getBP() {
		if (bidPrice != null)
			return bidPrice.get();
		return null;
	}

	public void setBP(Price value) {
		if (bidPrice == null)
			bidPrice = new TransactionalField<>(this);

		bidPrice.set(value);
	}

	public boolean isSetClosePx() {
		if (closePx != null)
			return true;
		return false;
	}

	@Override
	public Price getClosePx() {
		if (closePx != null)
			return closePx.get();
		return null;
	}

	@Override
	public void setClosePx(Price value) {
		if (closePx == null)
			closePx = new TransactionalField<>(this);

		closePx.set(value);
	}

	public boolean isSetHighPx() {
		if (highPx != null)
			return true;
		return false;
	}

	@Override
	public Price getHighPx() {
		if (highPx != null)
			return highPx.get();
		return null;
	}

	@Override
	public void setHighPx(Price value) {
		if (highPx == null)
			highPx = new TransactionalField<>(this);

		highPx.set(value);
	}

	public boolean isSetLastNegoPx() {
		if (lastNegoPx != null)
			return true;
		return false;
	}

	/**
	 * Follows the same create-then-set pattern as every other setter here. The cell is made on the
	 * first call, so isSetLastNegoPx turns true even when the value is null.
	 */
	public void setLastNegoPx(Price value) {
		if (lastNegoPx == null)
			lastNegoPx = new TransactionalField<>(this);

		lastNegoPx.set(value);
	}

	public Price getLastNegoPx() {
		if (lastNegoPx != null)
			return lastNegoPx.get();
		return null;
	}

	public boolean isSetLastNegoPxDirection() {
		if (lastNegoPxDirection != null)
			return true;
		return false;
	}

	@Override
	public void setLastNegoPxDirection(MovingDirection value) {
		if (lastNegoPxDirection == null)
			lastNegoPxDirection = new TransactionalField<>(this);

		lastNegoPxDirection.set(value);
	}

	public MovingDirection getLastNegoPxDirection() {
		if (lastNegoPxDirection != null)
			return lastNegoPxDirection.get();
		return null;
	}

	public boolean isSetLastNegoSize() {
		if (lastNegoSize != null)
			return true;
		return false;
	}

	@Override
	public void setLastNegoSize(Quantity value) {
		if (lastNegoSize == null)
			lastNegoSize = new TransactionalField<>(this);

		lastNegoSize.set(value);
	}

	@Override
	public Quantity getLastNegoSize() {
		if (lastNegoSize != null)
			return lastNegoSize.get();
		return null;
	}

	public boolean isSetLastNegoSizeB() {
		if (lastNegoSizeB != null)
			return true;
		return false;
	}

	public void setLastNegoSizeB(Quantity value) {
		if (lastNegoSizeB == null)
			lastNegoSizeB = new TransactionalField<>(this);

		lastNegoSizeB.set(value);
	}

	public Quantity getLastNegoSizeB() {
		if (lastNegoSizeB != null)
			return lastNegoSizeB.get();
		return null;
	}

	public boolean isSetLastNegoSizeS() {
		if (lastNegoSizeS != null)
			return true;
		return false;
	}

	public void setLastNegoSizeS(Quantity value) {
		if (lastNegoSizeS == null)
			lastNegoSizeS = new TransactionalField<>(this);

		lastNegoSizeS.set(value);
	}

	public Quantity getLastNegoSizeS() {
		if (lastNegoSizeS != null)
			return lastNegoSizeS.get();
		return null;
	}

	public boolean isSetLastPx() {
		if (lastPx != null)
			return true;
		return false;
	}

	@Override
	public void setLastPx(Price value) {
		if (lastPx == null)
			lastPx = new TransactionalField<>(this);

		lastPx.set(value);
	}

	@Override
	public Price getLastPx() {
		if (lastPx != null)
			return lastPx.get();
		return null;
	}

	public boolean isSetLastPxDirection() {
		if (lastPxDirection != null)
			return true;
		return false;
	}

	@Override
	public void setLastPxDirection(MovingDirection value) {
		if (lastPxDirection == null)
			lastPxDirection = new TransactionalField<>(this);

		lastPxDirection.set(value);
	}

	@Override
	public MovingDirection getLastPxDirection() {
		if (lastPxDirection != null)
			return lastPxDirection.get();
		return null;
	}

	public boolean isSetLastSize() {
		if (lastSize != null)
			return true;
		return false;
	}

	@Override
	public void setLastSize(Quantity value) {
		if (lastSize == null)
			lastSize = new TransactionalField<>(this);

		lastSize.set(value);
	}

	@Override
	public Quantity getLastSize() {
		if (lastSize != null)
			return lastSize.get();
		return null;
	}

	public boolean isSetLastTradeDate() {
		if (lastTradeDate != null)
			return true;
		return false;
	}

	@Override
	public void setLastTradeDate(DateField value) {
		if (lastTradeDate == null)
			lastTradeDate = new TransactionalField<>(this);

		lastTradeDate.set(value);
	}

	@Override
	public DateField getLastTradeDate() {
		if (lastTradeDate != null)
			return lastTradeDate.get();
		return null;
	}

	public boolean isSetLowPx() {
		if (lowPx != null)
			return true;
		return false;
	}

	@Override
	public void setLowPx(Price value) {
		if (lowPx == null)
			lowPx = new TransactionalField<>(this);

		lowPx.set(value);
	}

	@Override
	public Price getLowPx() {
		if (lowPx != null)
			return lowPx.get();
		return null;
	}

	public boolean isSetNegotiationID() {
		if (negotiationID != null)
			return true;
		return false;
	}

	@Override
	public void setNegotiationID(NegotiationID value) {
		if (negotiationID == null)
			negotiationID = new TransactionalField<>(this);

		negotiationID.set(value);
	}

	@Override
	public NegotiationID getNegotiationID() {
		if (negotiationID != null)
			return negotiationID.get();
		return null;
	}

	public boolean isSetNegotiationState() {
		if (negotiationState != null)
			return true;
		return false;
	}

	@Override
	public void setNegotiationState(NegotiationState value) {
		if (negotiationState == null)
			negotiationState = new TransactionalField<>(this);

		negotiationState.set(value);
	}

	@Override
	public NegotiationState getNegotiationState() {
		if (negotiationState != null)
			return negotiationState.get();
		return null;
	}

	/**
	 * Kept separately from closePx, with its own cell and its own set flag. Setting one does not
	 * touch the other.
	 */
	public boolean isSetNotNullClosePx() {
		if (notNullClosePx != null)
			return true;
		return false;
	}

	@Override
	public void setNotNullClosePx(Price value) {
		if (notNullClosePx == null)
			notNullClosePx = new TransactionalField<>(this);

		notNullClosePx.set(value);
	}

	@Override
	public Price getNotNullClosePx() {
		if (notNullClosePx != null)
			return notNullClosePx.get();
		return null;
	}

	public boolean isSetOpenPx() {
		if (openPx != null)
			return true;
		return false;
	}

	@Override
	public void setOpenPx(Price value) {
		if (openPx == null)
			openPx = new TransactionalField<>(this);

		openPx.set(value);
	}

	@Override
	public Price getOpenPx() {
		if (openPx != null)
			return openPx.get();
		return null;
	}

	public boolean isSetRealOpenTime() {
		if (realOpenTime != null)
			return true;
		return false;
	}

	public void setRealOpenTime(DateField value) {
		if (realOpenTime == null)
			realOpenTime = new TransactionalField<>(this);

		realOpenTime.set(value);
	}

	public DateField getRealOpenTime() {
		if (realOpenTime != null)
			return realOpenTime.get();
		return null;
	}

	public boolean isSetSecurityID() {
		if (securityID != null)
			return true;
		return false;
	}

	public void setSecurityID(SecurityID value) {
		if (securityID == null)
			securityID = new TransactionalField<>(this);

		securityID.set(value);
	}

	@Override
	public SecurityID getSecurityID() {
		if (securityID != null)
			return securityID.get();
		return null;
	}

	public boolean isSetSecurityName() {
		if (securityName != null)
			return true;
		return false;
	}

	@Override
	public void setSecurityName(String value) {
		if (securityName == null)
			securityName = new TransactionalField<>(this);

		securityName.set(value);
	}

	public String getSecurityName() {
		if (securityName != null)
			return securityName.get();
		return null;
	}

	/**
	 * The TVB accessors read and write the totalBuyerVolume cell, and the TVS accessors use
	 * totalSellerVolume.
	 */
	public boolean isSetTVB() {
		if (totalBuyerVolume != null)
			return true;
		return false;
	}

	public void setTVB(Quantity value) {
		if (totalBuyerVolume == null)
			totalBuyerVolume = new TransactionalField<>(this);

		totalBuyerVolume.set(value);
	}

	public Quantity getTVB() {
		if (totalBuyerVolume != null)
			return totalBuyerVolume.get();
		return null;
	}

	public boolean isSetTVS() {
		if (totalSellerVolume != null)
			return true;
		return false;
	}

	public void setTVS(Quantity value) {
		if (totalSellerVolume == null)
			totalSellerVolume = new TransactionalField<>(this);

		totalSellerVolume.set(value);
	}

	public Quantity getTVS() {
		if (totalSellerVolume != null)
			return totalSellerVolume.get();
		return null;
	}

	/**
	 * Reports whether the globalVolume cell exists. setVol creates that cell.
	 */
	public boolean isSetVol() {
		if (globalVolume != null)
			return true;
		return false;
	}

	@Override
	public void setVol(Quantity value) {
		if (globalVolume == null)
			globalVolume = new TransactionalField<>(this);

		globalVolume.set(value);
	}

	@Override
	public Quantity getVol() {
		if (globalVolume != null)
			return globalVolume.get();
		return null;
	}

	/**
	 * Does not create the map. If no map exists yet, there is nothing to clear and hasCustomFields
	 * stays false.
	 */
	public void clearCustomFields() {
		if (customFields == null)
			return;
		customFields.clear();
	}

	/**
	 * Merges the source's entries into this map. A key present in both takes the source's value,
	 * and keys only here are kept. An empty source returns before any map is created. A null msg,
	 * or a null set returned by it, throws NullPointerException.
	 */
	@Override
	public void copyCustomFieldsFrom(StructureInterface msg) {
		Set<Map.Entry<String, Object>> fields = msg.getCustomFields();
		if (fields.isEmpty())
			return;
		if (customFields == null)
			customFields = new TransactionalHashMap<>(this);
		for (Map.Entry<String, Object> entry : fields) {
			customFields.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * A null field removes the key instead of storing null. The map is still created first, so
	 * forceCustomField("k", null) on a fresh object leaves an empty map, and hasCustomFields stays
	 * false.
	 */
	public void forceCustomField(String name, Object field)
			throws IllegalArgumentException {
		if (customFields == null)
			customFields = new TransactionalHashMap<>(this);
		if (field == null)
			customFields.remove(name);
		else
			customFields.put(name, field);
	}

	/**
	 * Returns null both when there is no map and when the key is absent. Use hasCustomField to
	 * tell an absent key from a stored value.
	 */
	public Object getCustomField(String name) {
		if (customFields == null)
			return null;
		return customFields.get(name);
	}

	/**
	 * Returns the map's entrySet, or Collections.emptySet() when no map exists, so callers such as
	 * copyCustomFieldsFrom never get null.
	 */
	@Override
	public Set<Map.Entry<String, Object>> getCustomFields() {
		if (customFields == null)
			return Collections.emptySet();
		return customFields.entrySet();
	}

	/**
	 * Key lookup only. The value stored under the key is not checked.
	 */
	public boolean hasCustomField(String name) {
		if (customFields == null)
			return false;
		return customFields.containsKey(name);
	}

	/**
	 * False both when the map was never created and when it exists but is empty, for example after
	 * clearCustomFields or a removing forceCustomField.
	 */
	public boolean hasCustomFields() {
		if (customFields == null)
			return false;
		return !customFields.isEmpty();
	}

	/**
	 * Gives the same result as hasCustomField for every name.
	 */
	public boolean isCustomField(String name) {
		if (customFields == null)
			return false;
		return customFields.containsKey(name);
	}

	/**
	 * Unlike forceCustomField, this passes a null field straight to put rather than removing the
	 * key.
	 */
	public void setCustomField(String name, Object field)
			throws IllegalArgumentException {
		if (customFields == null)
			customFields = new TransactionalHashMap<>(this);
		customFields.put(name, field);
	}

	/**
	 * Returns the same fixed value for every instance, whatever fields are set.
	 */
	public short getCodecType() {
		return 115;
	}

	/**
	 * Returns this same instance, not a copy, so any change made through the result also changes
	 * the original.
	 */
	@Override
	public InstrumentStatsImpl clone() {
		return this;
	}

	@Override
	public void onAfterRollbackTransaction() {
	}

	/**
	 * Kept outside any TransactionalField. It becomes true on the first setExecAuthority call,
	 * even with null, and nothing in this class resets it.
	 */
	protected boolean isSetExecAuthority;

	public boolean isSetExecAuthority() {
		return isSetExecAuthority;
	}

	protected UserID execAuthority = null;

	public UserID getExecAuthority() {
		return execAuthority;
	}

	/**
	 * Plain assignment with no transactional cell, so this value is not held in the transactional
	 * cells or custom map the other setters use.
	 */
	@Override
	public void setExecAuthority(UserID execAuthority) {
		this.execAuthority = execAuthority;
		isSetExecAuthority = true;
	}

	/**
	 * Appends the TransactionalField and TransactionalHashMap objects themselves, so what appears
	 * for each set field depends on those classes' toString. Unset fields print as null.
	 */
	@Override
	public String toString() {
		return new StringBuilder("InstrumentStatsImpl [askPrice=")
				.append(askPrice).append(", bidPrice=").append(bidPrice)
				.append(", closePx=").append(closePx).append(", highPx=")
				.append(highPx).append(", lastNegoPx=").append(lastNegoPx)
				.append(", lastNegoPxDirection=").append(lastNegoPxDirection)
				.append(", lastNegoSize=").append(lastNegoSize)
				.append(", lastNegoSizeB=").append(lastNegoSizeB)
				.append(", lastNegoSizeS=").append(lastNegoSizeS)
				.append(", lastPx=").append(lastPx).append(", lastPxDirection=")
				.append(lastPxDirection).append(", lastSize=")
				.append(lastSize).append(", lastTradeDate=")
				.append(lastTradeDate).append(", lowPx=").append(lowPx)
				.append(", negotiationID=").append(negotiationID)
				.append(", negotiationState=").append(negotiationState)
				.append(", notNullClosePx=").append(notNullClosePx)
				.append(", openPx=").append(openPx).append(", realOpenTime=")
				.append(realOpenTime).append(", securityID=").append(securityID)
				.append(", securityName=").append(securityName)
				.append(", totalBuyerVolume=").append(totalBuyerVolume)
				.append(", totalSellerVolume=").append(totalSellerVolume)
				.append(", globalVolume=").append(globalVolume)
				.append(", customFields=").append(customFields)
				.append(", execAuthority=").append(execAuthority).append("]")
				.toString();
	}
}
