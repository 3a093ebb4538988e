package com.ixvalio.ibus.compat;

import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.SecurityDefinition;

/**
 * Decides whether two users (optionally on behalf of clients) may trade together.
 */
public interface UserCompatibilityProvider {

    /**
     * @param securityDefinition the instrument, or null for any instrument
     */
    boolean canTrade(UserID userId1, UserID clientID1, UserID userId2, UserID clientID2, SecurityDefinition securityDefinition);
}
