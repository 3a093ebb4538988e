package com.ixvalio.ibus.peer;

import com.ixvalio.messages.fields.PeerID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Logout;
import com.ixvalio.messages.structures.UserStatusList;

/**
 * Notified of user connections and disconnections and of peers that expired.
 */
public interface PeerStatusListener {

    void onAfterUserConnection(UserID userID);

    /**
     * Before disconnection the listener gets the Logout message; after it, only the user ID.
     */
    void onBeforeUserDisconnection(Logout logout);

    void onAfterUserDisconnection(UserID userID);

    /**
     * Expired peers are named by peer ID, not user ID.
     */
    void onExpiredPeerUnregistration(PeerID peerID);

    void onUserStatusList(UserStatusList userStatusList);
}
