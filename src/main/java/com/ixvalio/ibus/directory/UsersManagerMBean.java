/*
 * Lists connected users, their IDs and peer descriptions, and cleans orders of or logs out a list
 * of users, with an administrator ID.
 */
package com.ixvalio.ibus.directory;

import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.User;
import com.ixvalio.st.common.data.PeerDesc;
import java.util.List;

/**
 * JMX management of connected users.
 */
public interface UsersManagerMBean {

    List<User> getConnectedUsers();

    List<UserID> getConnectedUserIDs();

    void cleanUsersOrders(List<UserID> userIds, UserID administratorId);

    void logoutUsers(List<UserID> userIds, UserID administratorId);

    List<PeerDesc> getPeerDescs();
}
