package com.ixvalio.st.common.data.utils;

import com.ixvalio.messages.structures.Party;
import com.ixvalio.messages.structures.User;
import com.ixvalio.messages.structures.UserGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers on {@link UserGroup} structures.
 */
public final class GroupUtil {

	private GroupUtil() {
	}

	/** The parties under a group: its users, then each sub-group followed by its own parties. */
	public static List<Party> fromGrouptoParties(UserGroup group) {
		List<Party> parties = new ArrayList<Party>();
		// A null group gives an empty list.
		if (group != null) {
			addMembers(group, parties);
		}
		return parties;
	}

	private static void addMembers(UserGroup group, List<Party> parties) {
		if (group.getChildrenUsers() != null) {
			for (User user : group.getChildrenUsers()) {
				parties.add(user);
			}
		}
		if (group.getChildrenGroups() != null) {
			for (UserGroup child : group.getChildrenGroups()) {
				parties.add(child);
				// The groups must not form a cycle, or this recursion never ends; a user in two
				// groups is listed twice.
				addMembers(child, parties);
			}
		}
	}
}
