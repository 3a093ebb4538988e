/*
 * Extends Party with a group ID and two child lists, users and groups, so groups can nest through
 * childrenGroups. Both lists start empty and their setters turn null into a new empty list, so
 * neither is ever null. Each clone gets new lists holding the same child objects.
 */
package com.ixvalio.messages.structures;

import java.util.ArrayList;
import java.util.List;

import com.ixvalio.messages.fields.UserGroupID;

/**
 * A group of the user directory, with its child users and groups.
 */
public class UserGroup extends Party {

	public static final short CODEC_TYPE = 1220;

	private UserGroupID userGroupID;
	private List<User> childrenUsers = new ArrayList<User>();
	private List<UserGroup> childrenGroups = new ArrayList<UserGroup>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public UserGroupID getUserGroupID() {
		return userGroupID;
	}

	public void setUserGroupID(UserGroupID value) {
		userGroupID = value;
	}

	public List<User> getChildrenUsers() {
		return childrenUsers;
	}

	public void setChildrenUsers(List<User> value) {
		childrenUsers = value == null ? new ArrayList<User>() : new ArrayList<User>(value);
	}

	/**
	 * Only child users have an add method; child groups change through setChildrenGroups or the
	 * list getChildrenGroups returns.
	 */
	public void addChildUser(User value) {
		childrenUsers.add(value);
	}

	public List<UserGroup> getChildrenGroups() {
		return childrenGroups;
	}

	public void setChildrenGroups(List<UserGroup> value) {
		childrenGroups = value == null ? new ArrayList<UserGroup>() : new ArrayList<UserGroup>(value);
	}

	@Override
	public UserGroup clone() {
		UserGroup copy = (UserGroup) super.clone();
		// New lists, same children: adding a child to the copy leaves the original alone, but a
		// child User or UserGroup changed in place shows in both.
		copy.childrenUsers = new ArrayList<User>(childrenUsers);
		copy.childrenGroups = new ArrayList<UserGroup>(childrenGroups);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("UserGroup{");
		appendFields(sb);
		if (userGroupID != null) {
			sb.append("userGroupID=").append(userGroupID).append(", ");
		}
		// Printing the list calls toString on each child, so nested groups print their own
		// children as well.
		if (!childrenUsers.isEmpty()) {
			sb.append("childrenUsers=").append(childrenUsers).append(", ");
		}
		if (!childrenGroups.isEmpty()) {
			sb.append("childrenGroups=").append(childrenGroups).append(", ");
		}
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
