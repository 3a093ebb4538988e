/*
 * Holds a directory lookup request as a mutable message. It carries a request identifier and type,
 * a user and a user group each given by identifier or name, a profile, a query, and a
 * compatibility check made of a flag and a SecurityID. All fields start null, there are no isSet
 * checks, and toString prints only the non-null fields.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.AbstractIntEnumField;
import com.ixvalio.messages.fields.Profile;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserGroupID;
import com.ixvalio.messages.fields.UserID;

/**
 * A request for users or user groups of the directory.
 */
public class PartyListRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 47;

	private String plReqID;
	private AbstractIntEnumField requestType;
	private UserID userID;
	private String userName;
	private UserGroupID userGroupID;
	private String userGroupName;
	private Profile profile;
	private Query query;
	/**
	 * Boxed so that an unset check stays distinct from false. Once setCheckCompat has run, no
	 * setter here can make it unset again.
	 */
	private Boolean checkCompat;
	private SecurityID compatSecurityID;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getPLReqID() {
		return plReqID;
	}

	public void setPLReqID(String value) {
		plReqID = value;
	}

	public AbstractIntEnumField getRequestType() {
		return requestType;
	}

	public void setRequestType(AbstractIntEnumField value) {
		requestType = value;
	}

	public UserID getUserID() {
		return userID;
	}

	public void setUserID(UserID value) {
		userID = value;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String value) {
		userName = value;
	}

	public UserGroupID getUserGroupID() {
		return userGroupID;
	}

	public void setUserGroupID(UserGroupID value) {
		userGroupID = value;
	}

	public String getUserGroupName() {
		return userGroupName;
	}

	public void setUserGroupName(String value) {
		userGroupName = value;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile value) {
		profile = value;
	}

	public Query getQuery() {
		return query;
	}

	public void setQuery(Query value) {
		query = value;
	}

	/**
	 * Returns true only when the flag was set to true; null and false both give false.
	 */
	public boolean getCheckCompat() {
		return checkCompat != null && checkCompat;
	}

	public void setCheckCompat(boolean value) {
		checkCompat = value;
	}

	public SecurityID getCompatSecurityID() {
		return compatSecurityID;
	}

	public void setCompatSecurityID(SecurityID value) {
		compatSecurityID = value;
	}

	/**
	 * Adds no copy step of its own beyond the superclass clone.
	 */
	@Override
	public PartyListRequest clone() {
		return (PartyListRequest) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("PartyListRequest{");
		if (plReqID != null) {
			sb.append("plReqID=").append(plReqID).append(", ");
		}
		if (requestType != null) {
			sb.append("requestType=").append(requestType).append(", ");
		}
		if (userID != null) {
			sb.append("userID=").append(userID).append(", ");
		}
		if (userName != null) {
			sb.append("userName=").append(userName).append(", ");
		}
		if (userGroupID != null) {
			sb.append("userGroupID=").append(userGroupID).append(", ");
		}
		if (userGroupName != null) {
			sb.append("userGroupName=").append(userGroupName).append(", ");
		}
		if (profile != null) {
			sb.append("profile=").append(profile).append(", ");
		}
		if (query != null) {
			sb.append("query=").append(query).append(", ");
		}
		if (checkCompat != null) {
			sb.append("checkCompat=").append(checkCompat).append(", ");
		}
		if (compatSecurityID != null) {
			sb.append("compatSecurityID=").append(compatSecurityID).append(", ");
		}
		// When any field was printed the builder ends with the ", " separator, so the last two
		// characters are cut. With userName and checkCompat false set, the text is
		// PartyListRequest{userName=<name>, checkCompat=false}. With no field set the last
		// character is the opening brace and nothing is cut.
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
