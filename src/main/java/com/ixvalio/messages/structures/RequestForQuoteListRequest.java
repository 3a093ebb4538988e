/*
 * Holds a request for requests for quote: a request ID, a request type, possible lookup keys (RFQ
 * ID, client RFQ ID, user ID, query) and three fetch flags, each with its own accessors. No field
 * is required, and nothing in the class ties the keys to the request type. It clones by casting
 * the superclass copy and prints only the fields that are set.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.AbstractIntEnumField;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.UserID;

/**
 * A request for requests for quote, by ID or by query.
 */
public class RequestForQuoteListRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 284;

	private String rfqlReqID;
	/**
	 * Typed as the abstract enum field, so any of its subclasses can be stored here.
	 */
	private AbstractIntEnumField requestType;
	private RFQID rfqID;
	private ClientRFQID clientRFQID;
	private UserID userID;
	private Query query;
	/**
	 * The three fetch flags are boxed so an unset flag (null) differs from false. Their getters
	 * read null as false.
	 */
	private Boolean fetchUser;
	private Boolean fetchInstrument;
	private Boolean fetchVersions;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getRFQLReqID() {
		return rfqlReqID;
	}

	public void setRFQLReqID(String value) {
		rfqlReqID = value;
	}

	public AbstractIntEnumField getRequestType() {
		return requestType;
	}

	public void setRequestType(AbstractIntEnumField value) {
		requestType = value;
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

	public UserID getUserID() {
		return userID;
	}

	public void setUserID(UserID value) {
		userID = value;
	}

	public Query getQuery() {
		return query;
	}

	public void setQuery(Query value) {
		query = value;
	}

	public boolean getFetchUser() {
		return fetchUser != null && fetchUser;
	}

	public void setFetchUser(boolean value) {
		fetchUser = value;
	}

	/**
	 * Tells an unset flag from one set to false, which getFetchUser cannot do, since it returns
	 * false for both.
	 */
	public boolean isSetFetchUser() {
		return fetchUser != null;
	}

	public boolean getFetchInstrument() {
		return fetchInstrument != null && fetchInstrument;
	}

	public void setFetchInstrument(boolean value) {
		fetchInstrument = value;
	}

	/**
	 * Same test for fetchInstrument: true once setFetchInstrument has been called, whatever value
	 * it was given.
	 */
	public boolean isSetFetchInstrument() {
		return fetchInstrument != null;
	}

	public boolean getFetchVersions() {
		return fetchVersions != null && fetchVersions;
	}

	public void setFetchVersions(boolean value) {
		fetchVersions = value;
	}

	@Override
	public RequestForQuoteListRequest clone() {
		return (RequestForQuoteListRequest) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("RequestForQuoteListRequest{");
		if (rfqlReqID != null) {
			sb.append("rfqlReqID=").append(rfqlReqID).append(", ");
		}
		if (requestType != null) {
			sb.append("requestType=").append(requestType).append(", ");
		}
		if (rfqID != null) {
			sb.append("rfqID=").append(rfqID).append(", ");
		}
		if (clientRFQID != null) {
			sb.append("clientRFQID=").append(clientRFQID).append(", ");
		}
		if (userID != null) {
			sb.append("userID=").append(userID).append(", ");
		}
		if (query != null) {
			sb.append("query=").append(query).append(", ");
		}
		if (fetchUser != null) {
			sb.append("fetchUser=").append(fetchUser).append(", ");
		}
		if (fetchInstrument != null) {
			sb.append("fetchInstrument=").append(fetchInstrument).append(", ");
		}
		if (fetchVersions != null) {
			sb.append("fetchVersions=").append(fetchVersions).append(", ");
		}
		// With no field set the buffer still ends in '{', so nothing is trimmed and the result is
		// "RequestForQuoteListRequest{}". Otherwise the last field's ", " is removed.
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
