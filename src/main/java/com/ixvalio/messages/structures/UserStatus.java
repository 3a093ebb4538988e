/*
 * Records a user's profile and whether the user is logged in and ready, next to the previous
 * values of those two flags. All four flags are Boolean fields that stay null until set, and their
 * getters read null as false. isSet methods exist only for loggedIn and ready, so for the two
 * previous values an unset flag and false look the same except in toString, which prints only
 * non-null flags.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.Profile;
import com.ixvalio.messages.fields.UserID;

/**
 * Whether a user, a liquidity provider mostly, is logged in and ready.
 */
public class UserStatus extends AbstractStructure {

	public static final short CODEC_TYPE = 1221;

	private UserID userID;
	private Profile profile;
	private Boolean loggedIn;
	private Boolean ready;
	/**
	 * Kept alongside loggedIn; setLoggedIn does not fill it in, so callers set both values
	 * themselves.
	 */
	private Boolean previousLoggedIn;
	private Boolean previousReady;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public UserID getUserID() {
		return userID;
	}

	public void setUserID(UserID value) {
		userID = value;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile value) {
		profile = value;
	}

	public boolean getLoggedIn() {
		return loggedIn != null && loggedIn;
	}

	public void setLoggedIn(boolean value) {
		loggedIn = value;
	}

	/**
	 * True once setLoggedIn has run with either value.
	 */
	public boolean isSetLoggedIn() {
		return loggedIn != null;
	}

	public boolean getReady() {
		return ready != null && ready;
	}

	public void setReady(boolean value) {
		ready = value;
	}

	public boolean isSetReady() {
		return ready != null;
	}

	/**
	 * False for both an explicit false and an unset value.
	 */
	public boolean getPreviousLoggedIn() {
		return previousLoggedIn != null && previousLoggedIn;
	}

	public void setPreviousLoggedIn(boolean value) {
		previousLoggedIn = value;
	}

	public boolean getPreviousReady() {
		return previousReady != null && previousReady;
	}

	public void setPreviousReady(boolean value) {
		previousReady = value;
	}

	@Override
	public UserStatus clone() {
		// Every field is a reference or a Boolean, so the result is what super.clone() gives, cast
		// to this type.
		return (UserStatus) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("UserStatus{");
		if (userID != null) {
			sb.append("userID=").append(userID).append(", ");
		}
		if (profile != null) {
			sb.append("profile=").append(profile).append(", ");
		}
		if (loggedIn != null) {
			sb.append("loggedIn=").append(loggedIn).append(", ");
		}
		if (ready != null) {
			sb.append("ready=").append(ready).append(", ");
		}
		if (previousLoggedIn != null) {
			sb.append("previousLoggedIn=").append(previousLoggedIn).append(", ");
		}
		if (previousReady != null) {
			sb.append("previousReady=").append(previousReady).append(", ");
		}
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
