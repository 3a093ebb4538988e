/*
 * Asks for one user's market views and holds a request id and the user id. Both are null until
 * set, and the isSet methods report that. toString prints only the set fields.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.UserID;

/**
 * Asks for the market views of a user.
 */
public class MarketViewListRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 118;

	private String mvlReqID;
	/**
	 * A null user leaves isSetUserID false and keeps the field out of toString.
	 */
	private UserID userID;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getMVLReqID() {
		return mvlReqID;
	}

	public void setMVLReqID(String value) {
		mvlReqID = value;
	}

	public boolean isSetMVLReqID() {
		return mvlReqID != null;
	}

	public UserID getUserID() {
		return userID;
	}

	public void setUserID(UserID value) {
		userID = value;
	}

	public boolean isSetUserID() {
		return userID != null;
	}

	@Override
	public MarketViewListRequest clone() {
		MarketViewListRequest copy = (MarketViewListRequest) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (mvlReqID != null) {
			sb.append(", mvlReqID=").append(mvlReqID);
		}
		if (userID != null) {
			sb.append(", userID=").append(userID);
		}
		return "MarketViewListRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
