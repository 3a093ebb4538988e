/*
 * Holds a request for strategies: a request ID, a request type, optional keys (strategy ID, client
 * strategy ID, user ID, query) and a fetch-versions flag. Each field is set and read on its own
 * and may stay null, and no code here ties the keys to the request type. clone casts the
 * superclass copy, and toString lists the set fields.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.AbstractIntEnumField;
import com.ixvalio.messages.fields.ClientStrategyID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.StrategyID;
import com.ixvalio.messages.fields.UserID;

/**
 * A request for strategies, by ID or by query.
 */
public class StrategyListRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 347;

	private String strLReqID;
	/**
	 * Typed as the abstract enum field, so any of its subclasses can be stored.
	 */
	private AbstractIntEnumField requestType;
	private StrategyID strategyID;
	private ClientStrategyID clientStrategyID;
	private UserID userID;
	private Query query;
	/**
	 * Boxed: null means unset. getFetchVersions returns false for it, and toString prints it only
	 * after setFetchVersions has run.
	 */
	private Boolean fetchVersions;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getStrLReqID() {
		return strLReqID;
	}

	public void setStrLReqID(String value) {
		strLReqID = value;
	}

	public AbstractIntEnumField getRequestType() {
		return requestType;
	}

	public void setRequestType(AbstractIntEnumField value) {
		requestType = value;
	}

	public StrategyID getStrategyID() {
		return strategyID;
	}

	public void setStrategyID(StrategyID value) {
		strategyID = value;
	}

	public ClientStrategyID getClientStrategyID() {
		return clientStrategyID;
	}

	public void setClientStrategyID(ClientStrategyID value) {
		clientStrategyID = value;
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

	public boolean getFetchVersions() {
		return fetchVersions != null && fetchVersions;
	}

	public void setFetchVersions(boolean value) {
		fetchVersions = value;
	}

	@Override
	public StrategyListRequest clone() {
		return (StrategyListRequest) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("StrategyListRequest{");
		if (strLReqID != null) {
			sb.append("strLReqID=").append(strLReqID).append(", ");
		}
		if (requestType != null) {
			sb.append("requestType=").append(requestType).append(", ");
		}
		if (strategyID != null) {
			sb.append("strategyID=").append(strategyID).append(", ");
		}
		if (clientStrategyID != null) {
			sb.append("clientStrategyID=").append(clientStrategyID).append(", ");
		}
		if (userID != null) {
			sb.append("userID=").append(userID).append(", ");
		}
		if (query != null) {
			sb.append("query=").append(query).append(", ");
		}
		if (fetchVersions != null) {
			sb.append("fetchVersions=").append(fetchVersions).append(", ");
		}
		// With only userID set, "StrategyListRequest{userID=U, " trims to
		// "StrategyListRequest{userID=U}". With no field set nothing is trimmed, and the result is
		// "StrategyListRequest{}".
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
