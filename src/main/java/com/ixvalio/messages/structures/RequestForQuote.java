/*
 * Declares read access to every RFQ attribute that RequestForQuoteBean stores, but write access
 * only for the timestamp and the quotes. Quotes can be added, removed, replaced as a list or
 * reduced to a single quote, yet the interface declares no getter for them. clone is narrowed to
 * return a RequestForQuote.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.NegoID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.fields.UserID;
import java.util.List;

/**
 * A request for quote with its requester, quoters, quotes and state.
 */
public interface RequestForQuote extends StructureInterface {

	MarketDataEntry getProposedBid();

	MarketDataEntry getProposedOffer();

	String getComments();

	TimeOut getTimeOut();

	TimeOut getProposedPriceTimeOut();

	User getRequester();

	UserID getExecAuthority();

	Distrib getDistrib();

	RFQFailoverData getFailoverData();

	NegoID getOrchestrationParentID();

	OrchestrationInformation getOrchestrationInformation();

	RFQID getRFQID();

	ClientRFQID getClientRFQID();

	UserID getClient();

	SecurityDefinition getSecurityDefinition();

	RFQStatus getRFQStatus();

	DateField getTimeStamp();

	void setTimeStamp(DateField value);

	void addQuote(Quote q);

	void removeQuote(Quote elt);

	void setQuotes(List<Quote> value);

	/**
	 * In RequestForQuoteBean this clears the existing quotes first, leaving exactly one.
	 */
	void setQuote(Quote elt);

	RequestForQuote clone();
}
