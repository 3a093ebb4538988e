/*
 * Carries one packet of a reply listing requests for quote: the list request ID, a query status,
 * an optional reason, a last-packet flag and the RequestForQuote entries of this packet. The entry
 * list starts empty and no shown code sets it null, which clone and toString rely on.
 */
package com.ixvalio.messages.structures;

import java.util.ArrayList;
import java.util.List;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.QueryStatus;

/**
 * One packet of the answer to a request for quote list request.
 */
public class RequestForQuoteList extends AbstractMessage {

	public static final short CODEC_TYPE = 285;

	private String rfqlReqID;
	private QueryStatus status;
	private String reason;
	/**
	 * Boxed so an unset flag (null) differs from false. getLastPacket reads null as false, and
	 * toString prints the flag only after a setter has run.
	 */
	private Boolean lastPacket;
	private List<RequestForQuote> requestForQuotes = new ArrayList<RequestForQuote>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getRFQLReqID() {
		return rfqlReqID;
	}

	public void setRFQLReqID(String value) {
		rfqlReqID = value;
	}

	public QueryStatus getStatus() {
		return status;
	}

	public void setStatus(QueryStatus value) {
		status = value;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String value) {
		reason = value;
	}

	public boolean getLastPacket() {
		return lastPacket != null && lastPacket;
	}

	public void setLastPacket(boolean value) {
		lastPacket = value;
	}

	public List<RequestForQuote> getRequestForQuotes() {
		return requestForQuotes;
	}

	/**
	 * Null yields an empty list. Any other list is copied, so later changes to the caller's list
	 * do not reach this message.
	 */
	public void setRequestForQuotes(List<RequestForQuote> value) {
		requestForQuotes = value == null ? new ArrayList<RequestForQuote>() : new ArrayList<RequestForQuote>(value);
	}

	@Override
	public RequestForQuoteList clone() {
		RequestForQuoteList copy = (RequestForQuoteList) super.clone();
		// The copy gets its own list with the same RequestForQuote references, so adding or
		// removing entries on one message leaves the other's list unchanged.
		copy.requestForQuotes = new ArrayList<RequestForQuote>(requestForQuotes);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("RequestForQuoteList{");
		if (rfqlReqID != null) {
			sb.append("rfqlReqID=").append(rfqlReqID).append(", ");
		}
		if (status != null) {
			sb.append("status=").append(status).append(", ");
		}
		if (reason != null) {
			sb.append("reason=").append(reason).append(", ");
		}
		if (lastPacket != null) {
			sb.append("lastPacket=").append(lastPacket).append(", ");
		}
		if (!requestForQuotes.isEmpty()) {
			sb.append("requestForQuotes=").append(requestForQuotes).append(", ");
		}
		// Every field written ends in ", ", so a trailing space means the last two characters are
		// dropped: "RequestForQuoteList{status=X, " becomes "RequestForQuoteList{status=X}". With
		// nothing set the buffer ends in '{' and stays as it is.
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
