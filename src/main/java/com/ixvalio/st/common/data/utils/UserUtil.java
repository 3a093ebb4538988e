package com.ixvalio.st.common.data.utils;

import com.ixvalio.messages.structures.User;

/**
 * Helpers on {@link User} structures.
 */
public final class UserUtil {

	private UserUtil() {
	}

	/**
	 * Fills light with the identity of user (ID, name, parent group, profile, halted), leaving
	 * out its login and custom fields, and returns it.
	 */
	public static User toLightRepresentation(User light, User user) {
		// Mutates and returns light, so both users must be non-null. Fields not copied here keep
		// whatever light already held.
		light.setUserID(user.getUserID());
		light.setName(user.getName());
		light.setParentID(user.getParentID());
		light.setProfile(user.getProfile());
		light.setHalted(user.getHalted());
		return light;
	}
}
