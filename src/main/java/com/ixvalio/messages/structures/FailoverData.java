/*
 * Contract for the state an order keeps for failover: version identifiers, reserved quantity,
 * external order ID, pending data, two command counters and the last acknowledged status. The two
 * counters are the only members with isSet checks, so a reader can tell "never set" from zero. The
 * other values are objects, and a null one means absent.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Quantity;

/**
 * Replication state of an order kept for failover.
 */
public interface FailoverData extends StructureInterface {

	void setDBStatus(String value);

	OrderID getVersionID();

	void setVersionID(OrderID value);

	OrderID getPreviousVersionID();

	void setPreviousVersionID(OrderID value);

	Quantity getReservedQty();

	void setReservedQty(Quantity value);

	ClientOrderID getExternalOrderID();

	void setExternalOrderID(ClientOrderID value);

	PendingData getPendingData();

	void setPendingData(PendingData value);

	boolean isSetPendingCommandOrderIDCounter();

	/**
	 * Under the shown implementation this returns 0 when unset, so check
	 * isSetPendingCommandOrderIDCounter before treating 0 as real.
	 */
	long getPendingCommandOrderIDCounter();

	void setPendingCommandOrderIDCounter(long value);

	boolean isSetLastAckedComandOrderIDCounter();

	long getLastAckedComandOrderIDCounter();

	void setLastAckedComandOrderIDCounter(long value);

	OrdStatus getLastAckedOrdStatus();

	void setLastAckedOrdStatus(OrdStatus value);

	/**
	 * Narrows the return type so callers get a FailoverData without casting.
	 */
	FailoverData clone();
}
