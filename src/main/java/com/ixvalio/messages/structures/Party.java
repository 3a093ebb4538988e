package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.UserGroupID;

/**
 * Base of the parties of the user directory: users and user groups, with their parent group.
 */
public abstract class Party extends AbstractStructure {

	private String name;
	private UserGroupID parentID;
	private String parentName;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	public UserGroupID getParentID() {
		return parentID;
	}

	public void setParentID(UserGroupID value) {
		parentID = value;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String value) {
		parentName = value;
	}

	@Override
	public Party clone() {
		return (Party) super.clone();
	}

	/**
	 * Appends the set fields of the party, each followed by a comma.
	 */
	protected void appendFields(StringBuilder sb) {
		// Unset fields are skipped. The trailing ", " after the last field stays in sb, so whoever
		// closes the braces has to remove it first, or the text ends in ", }".
		if (name != null) {
			sb.append("name=").append(name).append(", ");
		}
		if (parentID != null) {
			sb.append("parentID=").append(parentID).append(", ");
		}
		if (parentName != null) {
			sb.append("parentName=").append(parentName).append(", ");
		}
	}
}
