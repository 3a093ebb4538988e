/*
 * Holds a request for security classes: a request ID, a request type, optional keys (class ID,
 * class name, query) and a lookup flag. All fields are optional and stored independently, and
 * nothing here checks that the keys fit the request type. toString lists only what is set.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.AbstractIntEnumField;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.SecurityClassID;

/**
 * A request for security classes, by ID, name or query.
 */
public class SecurityClassListRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 45;

	private String sclReqID;
	/**
	 * Typed as the abstract enum field, so any subclass of it can be stored.
	 */
	private AbstractIntEnumField requestType;
	private SecurityClassID securityClassID;
	private String securityClassName;
	private Query query;
	/**
	 * Boxed: null means unset. getIsLookup reads it as false, while toString prints it only once
	 * setIsLookup has been called.
	 */
	private Boolean isLookup;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getSCLReqID() {
		return sclReqID;
	}

	public void setSCLReqID(String value) {
		sclReqID = value;
	}

	public AbstractIntEnumField getRequestType() {
		return requestType;
	}

	public void setRequestType(AbstractIntEnumField value) {
		requestType = value;
	}

	public SecurityClassID getSecurityClassID() {
		return securityClassID;
	}

	public void setSecurityClassID(SecurityClassID value) {
		securityClassID = value;
	}

	public String getSecurityClassName() {
		return securityClassName;
	}

	public void setSecurityClassName(String value) {
		securityClassName = value;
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
	public SecurityClassListRequest clone() {
		return (SecurityClassListRequest) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("SecurityClassListRequest{");
		if (sclReqID != null) {
			sb.append("sclReqID=").append(sclReqID).append(", ");
		}
		if (requestType != null) {
			sb.append("requestType=").append(requestType).append(", ");
		}
		if (securityClassID != null) {
			sb.append("securityClassID=").append(securityClassID).append(", ");
		}
		if (securityClassName != null) {
			sb.append("securityClassName=").append(securityClassName).append(", ");
		}
		if (query != null) {
			sb.append("query=").append(query).append(", ");
		}
		if (isLookup != null) {
			sb.append("isLookup=").append(isLookup).append(", ");
		}
		// A trailing space can only come from a field's ", ", so it is trimmed. With nothing set
		// the result is "SecurityClassListRequest{}".
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
