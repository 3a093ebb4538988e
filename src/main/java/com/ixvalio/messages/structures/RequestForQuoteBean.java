/*
 * Stores a request for quote as mutable fields behind RequestForQuote: proposed prices and
 * timeouts, requester, distribution, failover data, orchestration links, identifiers, security,
 * status, timestamp and a quote list. Single-valued fields count as set when not null. The quote
 * list counts as set when non-empty and belongs to the bean, being copied on set and on clone.
 * toString uses a static formatter that reads only through the interface.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.NegoID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.fields.UserID;
import java.util.ArrayList;
import java.util.List;

/**
 * Default RequestForQuote implementation holding each field as a plain value.
 */
public class RequestForQuoteBean extends AbstractStructure implements RequestForQuote {

	public static final short CODEC_TYPE = 256;

	protected MarketDataEntry proposedBid;
	protected MarketDataEntry proposedOffer;
	protected String comments;
	protected TimeOut timeOut;
	protected TimeOut proposedPriceTimeOut;
	protected User requester;
	protected UserID execAuthority;
	protected Distrib distrib;
	/**
	 * Stored by reference: setFailoverData keeps the object it is passed, so later changes to that
	 * object show through this bean.
	 */
	protected RFQFailoverData failoverData;
	protected NegoID orchestrationParentID;
	protected OrchestrationInformation orchestrationInformation;
	protected RFQID rFQID;
	protected ClientRFQID clientRFQID;
	protected UserID client;
	protected SecurityDefinition securityDefinition;
	protected RFQStatus rFQStatus;
	protected DateField timeStamp;
	/**
	 * Never null through this class's methods; duplicates are allowed, since addQuote appends
	 * without checking.
	 */
	protected List<Quote> quotes = new ArrayList<Quote>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public MarketDataEntry getProposedBid() {
		return proposedBid;
	}

	public void setProposedBid(MarketDataEntry value) {
		proposedBid = value;
	}

	public boolean isSetProposedBid() {
		return proposedBid != null;
	}

	public MarketDataEntry getProposedOffer() {
		return proposedOffer;
	}

	public void setProposedOffer(MarketDataEntry value) {
		proposedOffer = value;
	}

	public boolean isSetProposedOffer() {
		return proposedOffer != null;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String value) {
		comments = value;
	}

	public boolean isSetComments() {
		return comments != null;
	}

	public TimeOut getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(TimeOut value) {
		timeOut = value;
	}

	public boolean isSetTimeOut() {
		return timeOut != null;
	}

	public TimeOut getProposedPriceTimeOut() {
		return proposedPriceTimeOut;
	}

	public void setProposedPriceTimeOut(TimeOut value) {
		proposedPriceTimeOut = value;
	}

	public boolean isSetProposedPriceTimeOut() {
		return proposedPriceTimeOut != null;
	}

	public User getRequester() {
		return requester;
	}

	public void setRequester(User value) {
		requester = value;
	}

	public boolean isSetRequester() {
		return requester != null;
	}

	public UserID getExecAuthority() {
		return execAuthority;
	}

	public void setExecAuthority(UserID value) {
		execAuthority = value;
	}

	public boolean isSetExecAuthority() {
		return execAuthority != null;
	}

	public Distrib getDistrib() {
		return distrib;
	}

	public void setDistrib(Distrib value) {
		distrib = value;
	}

	public boolean isSetDistrib() {
		return distrib != null;
	}

	public RFQFailoverData getFailoverData() {
		return failoverData;
	}

	public void setFailoverData(RFQFailoverData value) {
		failoverData = value;
	}

	public boolean isSetFailoverData() {
		return failoverData != null;
	}

	public NegoID getOrchestrationParentID() {
		return orchestrationParentID;
	}

	public void setOrchestrationParentID(NegoID value) {
		orchestrationParentID = value;
	}

	public boolean isSetOrchestrationParentID() {
		return orchestrationParentID != null;
	}

	public OrchestrationInformation getOrchestrationInformation() {
		return orchestrationInformation;
	}

	public void setOrchestrationInformation(OrchestrationInformation value) {
		orchestrationInformation = value;
	}

	public boolean isSetOrchestrationInformation() {
		return orchestrationInformation != null;
	}

	public RFQID getRFQID() {
		return rFQID;
	}

	public void setRFQID(RFQID value) {
		rFQID = value;
	}

	public boolean isSetRFQID() {
		return rFQID != null;
	}

	public ClientRFQID getClientRFQID() {
		return clientRFQID;
	}

	public void setClientRFQID(ClientRFQID value) {
		clientRFQID = value;
	}

	public boolean isSetClientRFQID() {
		return clientRFQID != null;
	}

	public UserID getClient() {
		return client;
	}

	public void setClient(UserID value) {
		client = value;
	}

	public boolean isSetClient() {
		return client != null;
	}

	public SecurityDefinition getSecurityDefinition() {
		return securityDefinition;
	}

	public void setSecurityDefinition(SecurityDefinition value) {
		securityDefinition = value;
	}

	public boolean isSetSecurityDefinition() {
		return securityDefinition != null;
	}

	public RFQStatus getRFQStatus() {
		return rFQStatus;
	}

	public void setRFQStatus(RFQStatus value) {
		rFQStatus = value;
	}

	public boolean isSetRFQStatus() {
		return rFQStatus != null;
	}

	public DateField getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(DateField value) {
		timeStamp = value;
	}

	public boolean isSetTimeStamp() {
		return timeStamp != null;
	}

	public List<Quote> getQuotes() {
		// Returns the live list, so changes made through it alter this bean, unlike the list
		// passed to setQuotes, which is copied.
		return quotes;
	}

	public void setQuotes(List<Quote> values) {
		// Null becomes an empty list; for example, setQuotes(null) leaves getQuotes() empty and
		// isSetQuotes() false.
		quotes = values == null ? new ArrayList<Quote>() : new ArrayList<Quote>(values);
	}

	public boolean isSetQuotes() {
		return !quotes.isEmpty();
	}

	public void addQuote(Quote elt) {
		quotes.add(elt);
	}

	public void removeQuote(Quote elt) {
		// List.remove drops only the first element equal to elt by equals and does nothing when
		// none matches; with quotes [a, b, a], removeQuote(a) leaves [b, a].
		quotes.remove(elt);
	}

	public void setQuote(Quote elt) {
		// Clearing first makes the quote list hold exactly elt afterwards; from [a, b],
		// setQuote(c) leaves [c].
		quotes.clear();
		quotes.add(elt);
	}

	@Override
	public RequestForQuoteBean clone() {
		RequestForQuoteBean copy = (RequestForQuoteBean) super.clone();
		// The copy gets its own list with the same Quote references, so adding or removing quotes
		// on one object leaves the other alone, while changes inside a shared Quote show in both.
		copy.quotes = new ArrayList<Quote>(quotes);
		return copy;
	}

	@Override
	public String toString() {
		return toString(this);
	}

	/**
	 * Simple class name of the structure followed by its set fields.
	 */
	public static String toString(RequestForQuote o) {
		// The runtime class's simple name is printed, so a subclass shows its own name rather than
		// RequestForQuoteBean.
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		// start marks the end of the prefix, so the first printed field gets no leading separator
		// and each later one gets ", ". With only comments c and rFQID r set the result is
		// RequestForQuoteBean{comments=c, rFQID=r}, and with nothing set it is
		// RequestForQuoteBean{}.
		int start = sb.length();
		if (o.getProposedBid() != null) {
			sb.append(sb.length() > start ? ", " : "").append("proposedBid=").append(o.getProposedBid());
		}
		if (o.getProposedOffer() != null) {
			sb.append(sb.length() > start ? ", " : "").append("proposedOffer=").append(o.getProposedOffer());
		}
		if (o.getComments() != null) {
			sb.append(sb.length() > start ? ", " : "").append("comments=").append(o.getComments());
		}
		if (o.getTimeOut() != null) {
			sb.append(sb.length() > start ? ", " : "").append("timeOut=").append(o.getTimeOut());
		}
		if (o.getProposedPriceTimeOut() != null) {
			sb.append(sb.length() > start ? ", " : "").append("proposedPriceTimeOut=").append(o.getProposedPriceTimeOut());
		}
		if (o.getRequester() != null) {
			sb.append(sb.length() > start ? ", " : "").append("requester=").append(o.getRequester());
		}
		if (o.getExecAuthority() != null) {
			sb.append(sb.length() > start ? ", " : "").append("execAuthority=").append(o.getExecAuthority());
		}
		if (o.getDistrib() != null) {
			sb.append(sb.length() > start ? ", " : "").append("distrib=").append(o.getDistrib());
		}
		// Prints the failover data's own toString, which for RFQFailoverDataBean lists its fields
		// with the same separator scheme.
		if (o.getFailoverData() != null) {
			sb.append(sb.length() > start ? ", " : "").append("failoverData=").append(o.getFailoverData());
		}
		if (o.getOrchestrationParentID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("orchestrationParentID=").append(o.getOrchestrationParentID());
		}
		if (o.getOrchestrationInformation() != null) {
			sb.append(sb.length() > start ? ", " : "").append("orchestrationInformation=").append(o.getOrchestrationInformation());
		}
		if (o.getRFQID() != null) {
			// The label keeps the field's spelling rFQID, unlike the rfqID label that RFQReport
			// prints.
			sb.append(sb.length() > start ? ", " : "").append("rFQID=").append(o.getRFQID());
		}
		if (o.getClientRFQID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("clientRFQID=").append(o.getClientRFQID());
		}
		if (o.getClient() != null) {
			sb.append(sb.length() > start ? ", " : "").append("client=").append(o.getClient());
		}
		if (o.getSecurityDefinition() != null) {
			sb.append(sb.length() > start ? ", " : "").append("securityDefinition=").append(o.getSecurityDefinition());
		}
		if (o.getRFQStatus() != null) {
			sb.append(sb.length() > start ? ", " : "").append("rFQStatus=").append(o.getRFQStatus());
		}
		if (o.getTimeStamp() != null) {
			sb.append(sb.length() > start ? ", " : "").append("timeStamp=").append(o.getTimeStamp());
		}
		return sb.append('}').toString();
	}
}
