/*
 * Holds the optional fields of a user status list request: a request id, a request type, a user id
 * and a query, each null until set. getCodecType answers a fixed type code, clone narrows the
 * superclass copy to this type, and toString lists only the fields that are set.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.AbstractCharEnumField;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.UserID;

/**
 * A request for the status of users.
 */
public class UserStatusListRequest extends AbstractMessage {

	/**
	 * Type code that getCodecType returns for every instance.
	 */
	public static final short CODEC_TYPE = 270;

	private String uslReqID;
	private AbstractCharEnumField requestType;
	private UserID userID;
	private Query query;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getUSLReqID() {
		return uslReqID;
	}

	public void setUSLReqID(String value) {
		uslReqID = value;
	}

	public AbstractCharEnumField getRequestType() {
		return requestType;
	}

	public void setRequestType(AbstractCharEnumField value) {
		requestType = value;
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

	@Override
	public UserStatusListRequest clone() {
		return (UserStatusListRequest) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("UserStatusListRequest{");
		if (uslReqID != null) {
			sb.append("uslReqID=").append(uslReqID).append(", ");
		}
		if (requestType != null) {
			sb.append("requestType=").append(requestType).append(", ");
		}
		if (userID != null) {
			sb.append("userID=").append(userID).append(", ");
		}
		if (query != null) {
			sb.append("query=").append(query).append(", ");
		}
		// Each set field leaves a trailing comma and space, so a final space means one was written
		// and its separator is cut: with only uslReqID A, the text ends uslReqID=A}. With none
		// set, the last char is the brace and nothing is cut.
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
