/*
 * Builds users and groups from the records of a data file in three passes. Groups come first, then
 * parent links once every group is known, then users, so any record may name a group that is
 * declared further down. An unknown parent group throws ServiceException. Lookups only read these
 * maps. changeUserSettings copies the request's custom fields onto the stored user and echoes them
 * in the report, or reports NOT_AVAILABLE for an unknown sender.
 */
package com.ixvalio.stubs;

import com.ixvalio.ibus.directory.DirectoryProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ChangeUserSettingsStatus;
import com.ixvalio.messages.fields.Login;
import com.ixvalio.messages.fields.Profile;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.UserGroupID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ChangeUserSettingsReport;
import com.ixvalio.messages.structures.ChangeUserSettingsRequest;
import com.ixvalio.messages.structures.User;
import com.ixvalio.messages.structures.UserGroup;
import com.ixvalio.services.ServiceException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the user directory (users, profiles and groups) for running the server without
 * it: answers from the users and groups of a data file (see users.txt).
 */
public class InMemoryDirectoryProvider implements DirectoryProvider {

	private final Map<UserID, User> users = new LinkedHashMap<UserID, User>();
	private final Map<String, User> usersByLogin = new LinkedHashMap<String, User>();
	private final Map<UserGroupID, UserGroup> groups = new LinkedHashMap<UserGroupID, UserGroup>();
	private UserGroup rootGroup;

	public InMemoryDirectoryProvider() {
		setDataFile("com/ixvalio/stubs/users.txt");
	}

	/** Loads the users and groups of the file (class path resource or file path). */
	public synchronized void setDataFile(String dataFile) {
		users.clear();
		usersByLogin.clear();
		groups.clear();
		rootGroup = null;
		List<String[]> records = StubSupport.readRecords(dataFile);
		for (String[] r : records) {
			if ("group".equals(r[0])) {
				UserGroup group = STMessageFactory.newUserGroup(UserGroupID.createUserGroupID(r[1]), StubSupport.rest(r, 3));
				groups.put(group.getUserGroupID(), group);
				if ("-".equals(r[2])) {
					rootGroup = group;
				} else {
					group.setParentID(UserGroupID.createUserGroupID(r[2]));
				}
			}
		}
		for (UserGroup group : groups.values()) {
			if (group.getParentID() != null) {
				UserGroup parent = parent(group.getParentID(), dataFile);
				group.setParentName(parent.getName());
				parent.getChildrenGroups().add(group);
			}
		}
		for (String[] r : records) {
			if ("user".equals(r[0])) {
				User user = STMessageFactory.newUser(UserID.createUserID(r[1]), StubSupport.rest(r, 6));
				UserGroup parent = parent(UserGroupID.createUserGroupID(r[2]), dataFile);
				user.setParentID(parent.getUserGroupID());
				user.setParentName(parent.getName());
				user.setProfile("TRADER".equals(r[5]) ? Profile.TRADER()
						: "LIQUIDITY_PROVIDER".equals(r[5]) ? Profile.LIQUIDITY_PROVIDER() : null);
				parent.addChildUser(user);
				users.put(user.getUserID(), user);
				usersByLogin.put(r[3], user);
			}
		}
	}

	private UserGroup parent(UserGroupID groupID, String dataFile) {
		UserGroup parent = groups.get(groupID);
		if (parent == null) {
			throw new ServiceException("Unknown group " + groupID + " in " + dataFile);
		}
		return parent;
	}

	public synchronized User getUser(UserID userID) {
		return users.get(userID);
	}

	public synchronized User getUserByLogin(Login login) {
		return login == null ? null : usersByLogin.get(login.getValue());
	}

	public synchronized User getUserByName(String name) {
		for (User user : users.values()) {
			if (user.getName().equals(name)) {
				return user;
			}
		}
		return null;
	}

	public synchronized List<User> getAllUsers() {
		return new ArrayList<User>(users.values());
	}

	public synchronized List<User> getUsersByQuery(Query query) {
		return StubSupport.select(query, users.values());
	}

	public synchronized UserGroup getRootUserGroup() {
		return rootGroup;
	}

	public synchronized UserGroup getUserGroup(UserGroupID groupID) {
		return groups.get(groupID);
	}

	public synchronized UserGroup getUserGroupByName(String name) {
		for (UserGroup group : groups.values()) {
			if (group.getName().equals(name)) {
				return group;
			}
		}
		return null;
	}

	public synchronized List<UserGroup> getAllUserGroups() {
		return new ArrayList<UserGroup>(groups.values());
	}

	public synchronized List<UserGroup> getUserGroupsByQuery(Query query) {
		return StubSupport.select(query, groups.values());
	}

	/**
	 * Stores the request's custom fields as settings of the sending user.
	 */
	public synchronized ChangeUserSettingsReport changeUserSettings(ChangeUserSettingsRequest request) {
		UserID userID = request.getMessageRouting().getSenderSubID();
		ChangeUserSettingsReport report = STMessageFactory.newChangeUserSettingsReport();
		report.setCUSReqID(request.getCUSReqID());
		report.getMessageRouting().setTargetSubID(userID);
		User user = userID == null ? null : users.get(userID);
		if (user == null) {
			report.setStatus(ChangeUserSettingsStatus.NOT_AVAILABLE());
			report.setReason("Unknown user " + userID);
		} else {
			user.copyCustomFieldsFrom(request);
			report.copyCustomFieldsFrom(user);
		}
		return report;
	}
}
