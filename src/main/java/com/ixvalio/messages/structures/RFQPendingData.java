package com.ixvalio.messages.structures;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.TimeOut;

/**
 * A pending command on a request for quote waiting for its acknowledgement.
 */
public interface RFQPendingData extends StructureInterface {

	MarketDataEntry getProposedBid();

	MarketDataEntry getProposedOffer();

	String getComments();

	TimeOut getTimeOut();

	TimeOut getProposedPriceTimeOut();

	/**
	 * Redeclared with this return type so callers holding the interface get an RFQPendingData
	 * without a cast.
	 */
	RFQPendingData clone();
}
