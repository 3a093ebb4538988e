package com.ixvalio.st.usermgt;

import com.ixvalio.messages.structures.GatewayRestate;
import com.ixvalio.messages.structures.User;

/**
 * Told by the UsersManager when a user connects, disconnects or is restated.
 */
public interface UserConnectionListener {

	void onUserConnection(User user);

	void onUserDisconnection(User user);

	void onUserRestate(User user, GatewayRestate gatewayRestate);
}
