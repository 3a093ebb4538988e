/*
 * Stores each FailoverData value in its own field, and adds a database status string plus isSet
 * checks for every field. Object fields use null for unset. The two counters are boxed Longs so
 * that unset can be told apart from zero, while their getters still return a primitive. The static
 * toString works on any FailoverData through the interface getters alone, so other implementations
 * can share its format.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Quantity;

/**
 * Default FailoverData implementation holding each field as a plain value.
 */
public class FailoverDataBean extends AbstractStructure implements FailoverData {

	/**
	 * Returned by getCodecType. The classes shown here each use a different value.
	 */
	public static final short CODEC_TYPE = 14;

	protected String dBStatus;
	protected OrderID versionID;
	protected OrderID previousVersionID;
	protected Quantity reservedQty;
	protected ClientOrderID externalOrderID;
	protected PendingData pendingData;
	/**
	 * Boxed so that null can mean unset; an explicit 0 is still recorded as set.
	 */
	protected Long pendingCommandOrderIDCounter;
	protected Long lastAckedComandOrderIDCounter;
	protected OrdStatus lastAckedOrdStatus;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getDBStatus() {
		return dBStatus;
	}

	/**
	 * Not printed by toString, which reads only values the interface exposes getters for.
	 */
	public void setDBStatus(String value) {
		dBStatus = value;
	}

	public boolean isSetDBStatus() {
		return dBStatus != null;
	}

	public OrderID getVersionID() {
		return versionID;
	}

	/**
	 * Passing null makes isSetVersionID false again. The same holds for every object-typed setter
	 * in this class.
	 */
	public void setVersionID(OrderID value) {
		versionID = value;
	}

	public boolean isSetVersionID() {
		return versionID != null;
	}

	public OrderID getPreviousVersionID() {
		return previousVersionID;
	}

	public void setPreviousVersionID(OrderID value) {
		previousVersionID = value;
	}

	public boolean isSetPreviousVersionID() {
		return previousVersionID != null;
	}

	public Quantity getReservedQty() {
		return reservedQty;
	}

	public void setReservedQty(Quantity value) {
		reservedQty = value;
	}

	public boolean isSetReservedQty() {
		return reservedQty != null;
	}

	public ClientOrderID getExternalOrderID() {
		return externalOrderID;
	}

	public void setExternalOrderID(ClientOrderID value) {
		externalOrderID = value;
	}

	public boolean isSetExternalOrderID() {
		return externalOrderID != null;
	}

	public PendingData getPendingData() {
		return pendingData;
	}

	public void setPendingData(PendingData value) {
		pendingData = value;
	}

	public boolean isSetPendingData() {
		return pendingData != null;
	}

	public long getPendingCommandOrderIDCounter() {
		// Unset gives 0. For example, a new bean returns 0 and isSet is false; after
		// setPendingCommandOrderIDCounter(0) it still returns 0, but isSet is true and toString
		// prints the field.
		return pendingCommandOrderIDCounter == null ? 0L : pendingCommandOrderIDCounter;
	}

	public void setPendingCommandOrderIDCounter(long value) {
		// The primitive argument is autoboxed, so this setter can never clear the counter back to
		// unset.
		pendingCommandOrderIDCounter = value;
	}

	public boolean isSetPendingCommandOrderIDCounter() {
		return pendingCommandOrderIDCounter != null;
	}

	public long getLastAckedComandOrderIDCounter() {
		return lastAckedComandOrderIDCounter == null ? 0L : lastAckedComandOrderIDCounter;
	}

	public void setLastAckedComandOrderIDCounter(long value) {
		lastAckedComandOrderIDCounter = value;
	}

	public boolean isSetLastAckedComandOrderIDCounter() {
		return lastAckedComandOrderIDCounter != null;
	}

	public OrdStatus getLastAckedOrdStatus() {
		return lastAckedOrdStatus;
	}

	public void setLastAckedOrdStatus(OrdStatus value) {
		lastAckedOrdStatus = value;
	}

	public boolean isSetLastAckedOrdStatus() {
		return lastAckedOrdStatus != null;
	}

	@Override
	public FailoverDataBean clone() {
		// Returns whatever AbstractStructure.clone produces. No field is replaced afterwards, so
		// any object held by a field is the same instance in both beans.
		FailoverDataBean copy = (FailoverDataBean) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		return toString(this);
	}

	/**
	 * Simple class name of the structure followed by its set fields.
	 */
	public static String toString(FailoverData o) {
		// Uses the runtime class name, so a subclass prints under its own name.
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		// Marks the end of "Name{" so that only the first field written is left without a ", " in
		// front.
		int start = sb.length();
		if (o.getVersionID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("versionID=").append(o.getVersionID());
		}
		if (o.getPreviousVersionID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("previousVersionID=").append(o.getPreviousVersionID());
		}
		if (o.getReservedQty() != null) {
			sb.append(sb.length() > start ? ", " : "").append("reservedQty=").append(o.getReservedQty());
		}
		if (o.getExternalOrderID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("externalOrderID=").append(o.getExternalOrderID());
		}
		if (o.getPendingData() != null) {
			sb.append(sb.length() > start ? ", " : "").append("pendingData=").append(o.getPendingData());
		}
		// The counters are tested through isSet, not a null check, because their getters return 0
		// instead of null; this way an unset counter is skipped but an explicit 0 is shown.
		if (o.isSetPendingCommandOrderIDCounter()) {
			sb.append(sb.length() > start ? ", " : "").append("pendingCommandOrderIDCounter=").append(o.getPendingCommandOrderIDCounter());
		}
		if (o.isSetLastAckedComandOrderIDCounter()) {
			sb.append(sb.length() > start ? ", " : "").append("lastAckedComandOrderIDCounter=").append(o.getLastAckedComandOrderIDCounter());
		}
		if (o.getLastAckedOrdStatus() != null) {
			sb.append(sb.length() > start ? ", " : "").append("lastAckedOrdStatus=").append(o.getLastAckedOrdStatus());
		}
		// For example, a bean with only a reserved quantity Q gives
		// "FailoverDataBean{reservedQty=Q}", and with nothing set it gives "FailoverDataBean{}".
		return sb.append('}').toString();
	}
}
