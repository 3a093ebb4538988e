/*
 * Rejects a distribution's party list when a party appears twice, names a user or group the users
 * manager does not know, or sits below a group that is also in the list. Every lookup goes through
 * the static usersManager, so that field must be set before validate is called. getParent gives
 * the first step of each ancestor walk, and validate then climbs the rest by parent IDs.
 */
package com.ixvalio.st.usermgt;

import com.ixvalio.messages.fields.PartyID;
import com.ixvalio.messages.fields.UserGroupID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.DistribEndPoint;
import com.ixvalio.messages.structures.User;
import com.ixvalio.messages.structures.UserGroup;
import com.ixvalio.st.common.data.utils.DistributionUtil;
import com.ixvalio.st.matchingengine.exception.DistributionException;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates a distribution, ensuring it does not contain contradictory information.
 *
 * No checks are performed on transports.
 */
public final class ChannelDistributionValidator {

    /**
     * Shared by all callers; validate and getParent use it without a null check.
     */
    public static UsersManager usersManager;

    public static void validate(List<DistribEndPoint> endPoints) throws DistributionException {

        List<PartyID> partyIDs = DistributionUtil.partyIDsFromEndPoints(endPoints);
        List<PartyID> temp = new ArrayList<PartyID>();

        for (int i = 0; i < partyIDs.size(); i++) {

            // check there is no redundancy in the party id list
            PartyID partyId = partyIDs.get(i);

            // temp holds only the IDs checked so far, so the second occurrence of a repeated ID is
            // the one reported.
            if (temp.contains(partyId)) {
                throw new DistributionException("Id " + partyId + " is present twice in distribution " + partyIDs);
            } else {

                // The id is unique

                if (partyId instanceof UserID ) {

                    if (usersManager.getUser((UserID) partyId) == null) {
                        throw new DistributionException("Unknown user ID: " + partyId);
                    }
                } else if (partyId instanceof UserGroupID) {
                    if (usersManager.getUserGroup((UserGroupID) partyId) == null) {
                        throw new DistributionException("Unknown group ID: " + partyId);
                    }
                }

                temp.add(partyId);

                // check whether the parent of this user-or-group is in the list
                PartyID currentId = partyIDs.get(i);
                // The ancestor test below searches the whole partyIDs list rather than temp, so
                // order does not matter: for [G2, U], where U's parent is G1 and G1's parent is
                // G2, the walk U to G1 to G2 finds G2 and throws.
                UserGroup parent = getParent(currentId);

                while (parent != null) {
                    if (partyIDs.contains(parent.getUserGroupID())) {
                        throw new DistributionException("A party (" + currentId + ") has its parent group ("
                                + parent.getUserGroupID() + ") in the distribution.");
                    }

                    // The walk stops at a group with no parent ID, or when a parent ID resolves to
                    // no group.
                    if (parent.getParentID() != null) {
                        parent = usersManager.getUserGroup(parent.getParentID());
                    } else {
                        parent = null;
                    }
                }
            }
        }
    }

    /**
     * Returns the direct parent group of a user or group, or null when the ID is unknown or has no
     * parent ID.
     */
    private static UserGroup getParent(PartyID id) {
        if (id instanceof UserID ) {
            User u = usersManager.getUser((UserID) id);

            if ((u != null) && (u.getParentID() != null)) {
                return usersManager.getUserGroup(u.getParentID());
            } else {
                return null;
            }
        } else {
            UserGroup g = usersManager.getUserGroup((UserGroupID) id);

            if ((g != null) && (g.getParentID() != null)) {
                return usersManager.getUserGroup(g.getParentID());
            } else {
                return null;
            }
        }
    }
}
