/*
 * Holds a request for instruments: a request ID, a request type, optional keys (security ID, name,
 * query) and a lookup flag. Every field has a getter and a setter and may stay null, and no code
 * here checks that the keys match the type. clone casts the superclass copy, and toString lists
 * the set fields.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.AbstractIntEnumField;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.SecurityID;

/**
 * A request for instruments, by ID, name or query.
 */
public class SecurityListRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 43;

	private String slReqID;
	private AbstractIntEnumField requestType;
	private SecurityID securityID;
	private String securityName;
	private Query query;
	/**
	 * Boxed: null means unset. getIsLookup returns false then, and toString skips it.
	 */
	private Boolean isLookup;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getSLReqID() {
		return slReqID;
	}

	public void setSLReqID(String value) {
		slReqID = value;
	}

	public AbstractIntEnumField getRequestType() {
		return requestType;
	}

	public void setRequestType(AbstractIntEnumField value) {
		requestType = value;
	}

	public SecurityID getSecurityID() {
		return securityID;
	}

	public void setSecurityID(SecurityID value) {
		securityID = value;
	}

	public String getSecurityName() {
		return securityName;
	}

	public void setSecurityName(String value) {
		securityName = value;
	}

	public Query getQuery() {
		return query;
	}

	public void setQuery(Query value) {
		query = value;
	}

	public boolean getIsLookup() {
		return isLookup != null && isLookup;
	}

	public void setIsLookup(boolean value) {
		isLookup = value;
	}

	@Override
	public SecurityListRequest clone() {
		return (SecurityListRequest) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("SecurityListRequest{");
		if (slReqID != null) {
			sb.append("slReqID=").append(slReqID).append(", ");
		}
		if (requestType != null) {
			sb.append("requestType=").append(requestType).append(", ");
		}
		if (securityID != null) {
			sb.append("securityID=").append(securityID).append(", ");
		}
		if (securityName != null) {
			sb.append("securityName=").append(securityName).append(", ");
		}
		if (query != null) {
			sb.append("query=").append(query).append(", ");
		}
		if (isLookup != null) {
			sb.append("isLookup=").append(isLookup).append(", ");
		}
		// Trims the last ", ". With no field set the result is "SecurityListRequest{}".
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
