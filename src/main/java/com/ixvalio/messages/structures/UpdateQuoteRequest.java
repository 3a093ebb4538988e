/*
 * Carries a requester's change to an open request for quote: the security definition, the request
 * IDs, client and execution authority, comments, an orchestration parent, proposed bid and offer
 * entries, two timeouts, the earlier client request ID and a transaction timestamp. It implements
 * RequesterMessage, so it can be passed wherever that interface is expected. Every field is a
 * nullable reference set and read through plain accessors, and only the security definition has an
 * isSet check. clone relies fully on super.clone(), and toString lists the non-null fields in
 * declaration order.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.NegoID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.fields.UserID;

/**
 * A requester changes its open request for quote.
 */
public class UpdateQuoteRequest extends AbstractMessage implements RequesterMessage {

	public static final short CODEC_TYPE = 74;

	private SecurityDefinition securityDefinition;
	private RFQID rfqID;
	private ClientRFQID clientRFQID;
	private UserID client;
	private String comments;
	private UserID execAuthority;
	/**
	 * A NegoID, a different type from rfqID, so the compiler keeps the two from being swapped.
	 */
	private NegoID orchestrationParentID;
	/**
	 * Bid and offer are separate MarketDataEntry fields; either may be set without the other.
	 */
	private MarketDataEntry proposedBid;
	private MarketDataEntry proposedOffer;
	/**
	 * timeOut and proposedPriceTimeOut share the TimeOut type, so the compiler will not catch one
	 * passed to the other's setter.
	 */
	private TimeOut timeOut;
	private TimeOut proposedPriceTimeOut;
	/**
	 * Same type as clientRFQID; nothing here links or compares the two values.
	 */
	private ClientRFQID origClientRFQID;
	private DateField transactTimeStamp;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public SecurityDefinition getSecurityDefinition() {
		return securityDefinition;
	}

	public void setSecurityDefinition(SecurityDefinition value) {
		securityDefinition = value;
	}

	/**
	 * Same test as getSecurityDefinition() != null; no other field here has such a check.
	 */
	public boolean isSetSecurityDefinition() {
		return securityDefinition != null;
	}

	public RFQID getRFQID() {
		return rfqID;
	}

	public void setRFQID(RFQID value) {
		rfqID = value;
	}

	public ClientRFQID getClientRFQID() {
		return clientRFQID;
	}

	public void setClientRFQID(ClientRFQID value) {
		clientRFQID = value;
	}

	public UserID getClient() {
		return client;
	}

	public void setClient(UserID value) {
		client = value;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String value) {
		comments = value;
	}

	public UserID getExecAuthority() {
		return execAuthority;
	}

	public void setExecAuthority(UserID value) {
		execAuthority = value;
	}

	public NegoID getOrchestrationParentID() {
		return orchestrationParentID;
	}

	public void setOrchestrationParentID(NegoID value) {
		orchestrationParentID = value;
	}

	public MarketDataEntry getProposedBid() {
		return proposedBid;
	}

	public void setProposedBid(MarketDataEntry value) {
		proposedBid = value;
	}

	public MarketDataEntry getProposedOffer() {
		return proposedOffer;
	}

	public void setProposedOffer(MarketDataEntry value) {
		proposedOffer = value;
	}

	public TimeOut getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(TimeOut value) {
		timeOut = value;
	}

	public TimeOut getProposedPriceTimeOut() {
		return proposedPriceTimeOut;
	}

	public void setProposedPriceTimeOut(TimeOut value) {
		proposedPriceTimeOut = value;
	}

	public ClientRFQID getOrigClientRFQID() {
		return origClientRFQID;
	}

	public void setOrigClientRFQID(ClientRFQID value) {
		origClientRFQID = value;
	}

	public DateField getTransactTimeStamp() {
		return transactTimeStamp;
	}

	public void setTransactTimeStamp(DateField value) {
		transactTimeStamp = value;
	}

	@Override
	public UpdateQuoteRequest clone() {
		// Returns super.clone() cast to this type; this method copies none of the MarketDataEntry
		// or SecurityDefinition objects itself.
		return (UpdateQuoteRequest) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("UpdateQuoteRequest{");
		if (securityDefinition != null) {
			sb.append("securityDefinition=").append(securityDefinition).append(", ");
		}
		if (rfqID != null) {
			sb.append("rfqID=").append(rfqID).append(", ");
		}
		if (clientRFQID != null) {
			sb.append("clientRFQID=").append(clientRFQID).append(", ");
		}
		if (client != null) {
			sb.append("client=").append(client).append(", ");
		}
		// comments is a free String printed as is; a trailing space inside it does not affect the
		// trim, since ", " is always added after it.
		if (comments != null) {
			sb.append("comments=").append(comments).append(", ");
		}
		if (execAuthority != null) {
			sb.append("execAuthority=").append(execAuthority).append(", ");
		}
		if (orchestrationParentID != null) {
			sb.append("orchestrationParentID=").append(orchestrationParentID).append(", ");
		}
		if (proposedBid != null) {
			sb.append("proposedBid=").append(proposedBid).append(", ");
		}
		if (proposedOffer != null) {
			sb.append("proposedOffer=").append(proposedOffer).append(", ");
		}
		if (timeOut != null) {
			sb.append("timeOut=").append(timeOut).append(", ");
		}
		if (proposedPriceTimeOut != null) {
			sb.append("proposedPriceTimeOut=").append(proposedPriceTimeOut).append(", ");
		}
		if (origClientRFQID != null) {
			sb.append("origClientRFQID=").append(origClientRFQID).append(", ");
		}
		if (transactTimeStamp != null) {
			sb.append("transactTimeStamp=").append(transactTimeStamp).append(", ");
		}
		// Thirteen fields may add an entry; whichever came last left ", " and those two characters
		// are cut, so "...timeOut=T, " ends as "...timeOut=T}".
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
