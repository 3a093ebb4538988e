/*
 * Adds a user ID, login, profile and halted flag to the fields inherited from Party. toString
 * first lets appendFields write into the builder, then adds this class's non-null fields and trims
 * the final separator.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.fields.Login;
import com.ixvalio.messages.fields.Profile;
import com.ixvalio.messages.fields.UserID;

/**
 * A user of the directory, with its profile.
 */
public class User extends Party {

	public static final short CODEC_TYPE = 1219;

	private UserID userID;
	private Login login;
	private Profile profile;
	private Boolean halted;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public UserID getUserID() {
		return userID;
	}

	public void setUserID(UserID value) {
		userID = value;
	}

	public Login getLogin() {
		return login;
	}

	public void setLogin(Login value) {
		login = value;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile value) {
		profile = value;
	}

	/**
	 * False when halted was never set; there is no isSet method to tell that apart from false.
	 */
	public boolean getHalted() {
		return halted != null && halted;
	}

	public void setHalted(boolean value) {
		halted = value;
	}

	@Override
	public User clone() {
		return (User) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("User{");
		// Called before this class's own fields, so inherited entries come first in the output.
		appendFields(sb);
		if (userID != null) {
			sb.append("userID=").append(userID).append(", ");
		}
		if (login != null) {
			sb.append("login=").append(login).append(", ");
		}
		if (profile != null) {
			sb.append("profile=").append(profile).append(", ");
		}
		if (halted != null) {
			sb.append("halted=").append(halted).append(", ");
		}
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
