/*
 * Carries a request for trades that match a query: a request ID, a request type, the query and
 * three optional fetch flags. Each flag is a Boolean that stays null until its setter runs, so its
 * getter reads unset as false while its isSet method tells unset apart from an explicit false.
 * clone returns super.clone() cast to this class, and toString lists only non-null fields.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.AbstractIntEnumField;
import com.ixvalio.messages.fields.Query;

/**
 * A request for trades matching a query.
 */
public class TradeListRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 48;

	private String tlReqID;
	private AbstractIntEnumField requestType;
	private Query query;
	/**
	 * Null means not set; the setters take a primitive boolean, so once set a flag cannot be put
	 * back to null.
	 */
	private Boolean fetchUser;
	private Boolean fetchInstrument;
	private Boolean fetchVersions;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getTLReqID() {
		return tlReqID;
	}

	public void setTLReqID(String value) {
		tlReqID = value;
	}

	public AbstractIntEnumField getRequestType() {
		return requestType;
	}

	public void setRequestType(AbstractIntEnumField value) {
		requestType = value;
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
	 * True after setFetchUser has been called with either value; getFetchUser alone cannot show
	 * this.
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

	public boolean isSetFetchInstrument() {
		return fetchInstrument != null;
	}

	public boolean getFetchVersions() {
		return fetchVersions != null && fetchVersions;
	}

	public void setFetchVersions(boolean value) {
		fetchVersions = value;
	}

	public boolean isSetFetchVersions() {
		return fetchVersions != null;
	}

	@Override
	public TradeListRequest clone() {
		return (TradeListRequest) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("TradeListRequest{");
		if (tlReqID != null) {
			sb.append("tlReqID=").append(tlReqID).append(", ");
		}
		if (requestType != null) {
			sb.append("requestType=").append(requestType).append(", ");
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
		// Cuts the ", " after the last written entry; with no field set the builder ends in '{'
		// and the output is "TradeListRequest{}".
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
