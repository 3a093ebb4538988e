/*
 * Declares how an RFQ's replication state is read and written: extern and version IDs,
 * pass-through counters, pending data, expiration dates, authorized and discarded quoters, and
 * trade ID. The expiration dates can only be written here and the two counters only read.
 * RFQFailoverDataBean implements it, and RequestForQuote exposes it through getFailoverData.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.UserID;
import java.util.List;

/**
 * Replication state of a request for quote kept for failover.
 */
public interface RFQFailoverData extends StructureInterface {

	ClientRFQID getExternRFQID();

	/**
	 * Returned as a primitive, so an implementation must supply a value even when none was stored;
	 * RFQFailoverDataBean gives 0.
	 */
	long getPassThroughIDCounter();

	long getLastAckedPassThroughID();

	RFQID getVersionID();

	void setVersionID(RFQID value);

	RFQID getPreviousVersionID();

	void setPreviousVersionID(RFQID value);

	RFQPendingData getPendingData();

	void setRFQExpiration(AbsoluteDate value);

	void setRFQProposedPriceExpiration(AbsoluteDate value);

	void setAuthorizedQuoter(UserID value);

	UserID getAuthorizedQuoter();

	List<UserID> getDiscardedQuoters();

	void addDiscardedQuoter(UserID userID);

	void setDiscardedQuoters(List<UserID> value);

	void setTradeID(TradeID value);

	TradeID getTradeID();

	RFQFailoverData clone();
}
