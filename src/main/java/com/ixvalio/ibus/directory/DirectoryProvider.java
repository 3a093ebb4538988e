/*
 * Lookups of users and user groups by ID, login, name or query, plus changeUserSettings, which
 * answers a request with a report and, unlike every other method here, declares no
 * ServiceException.
 */
package com.ixvalio.ibus.directory;

import com.ixvalio.messages.fields.Login;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.UserGroupID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ChangeUserSettingsReport;
import com.ixvalio.messages.structures.ChangeUserSettingsRequest;
import com.ixvalio.messages.structures.User;
import com.ixvalio.messages.structures.UserGroup;
import com.ixvalio.services.ServiceException;
import java.util.List;

/**
 * The user directory: users, user groups and their settings.
 */
public interface DirectoryProvider {

    User getUser(UserID userID) throws ServiceException;

    User getUserByLogin(Login login) throws ServiceException;

    User getUserByName(String name) throws ServiceException;

    /**
     * DirectoryProviderValidator walks this list at start-up and refuses any user without a
     * UserID; a null list is accepted.
     */
    List<User> getAllUsers() throws ServiceException;

    List<User> getUsersByQuery(Query query) throws ServiceException;

    /**
     * DirectoryProviderValidator refuses a provider that returns null here.
     */
    UserGroup getRootUserGroup() throws ServiceException;

    UserGroup getUserGroup(UserGroupID groupID) throws ServiceException;

    UserGroup getUserGroupByName(String name) throws ServiceException;

    List<UserGroup> getAllUserGroups() throws ServiceException;

    List<UserGroup> getUserGroupsByQuery(Query query) throws ServiceException;

    ChangeUserSettingsReport changeUserSettings(ChangeUserSettingsRequest request);
}
