package com.ixvalio.ibus.auth;

import com.ixvalio.messages.structures.Logon;
import com.ixvalio.messages.structures.LogonResponse;
import com.ixvalio.messages.structures.Logout;
import com.ixvalio.messages.structures.LogoutResponse;

/**
 * Notified of every logon and logout with the answer the server gave.
 */
public interface AuthenticationListener {

    /**
     * Called for refused logons too, with the response that was sent.
     */
    void onLogon(Logon logon, LogonResponse logonResponse);

    void onLogout(Logout logout, LogoutResponse logoutResponse);
}
