package com.ixvalio.st.usermgt;

import com.ixvalio.messages.fields.PartyID;
import com.ixvalio.messages.fields.UserGroupID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Distrib;
import com.ixvalio.messages.structures.DistribEndPoint;
import com.ixvalio.messages.structures.UserGroup;
import com.ixvalio.st.common.data.utils.DistributionUtil;
import com.ixvalio.st.matchingengine.exception.DistributionException;

import java.util.ArrayList;
import java.util.List;

/**
 * Users and Groups related manipulations.
 *
 */
public class ChannelDistributionServices {

    public static UsersManager usersManager;

    /**
     * Compares party IDs position by position, so the same parties in a different order count as
     * different; end point types and comments are ignored.
     */
    public static boolean naiveEquals(Distrib distrib1, Distrib distrib2) {

        List<DistribEndPoint> endPoints1 = distrib1.getEndPoints();
        List<DistribEndPoint> endPoints2 = distrib2.getEndPoints();

        if (endPoints1.size() != endPoints2.size()) {
            return false;
        }

        for (int i = 0; i < endPoints1.size(); i++) {
            if (!endPoints1.get(i).getPartyID().equals(endPoints2.get(i).getPartyID())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Given a distribution (list of parties), compute a new list of endpoints, made of all the users (and their channels)
     * present in the returned list (i.e. either through a UserGroup, or directly)
     * @param allEndPoints
     * @return all the endpoints of the user part of this distributions, though nested groups
     * @throws DistributionException
     */
    public static List<DistribEndPoint> expandParties(List<DistribEndPoint> allEndPoints) throws DistributionException {

        // perform very basic validation, to prevent simple mismatches
        ChannelDistributionValidator.validate(allEndPoints);

        // Users stay in the input order, and each group is replaced in place by its expanded
        // members.
        List<DistribEndPoint> result = new ArrayList<DistribEndPoint>();

        for (DistribEndPoint current : allEndPoints) {

            PartyID partyId = current.getPartyID();

            // Any party that is not a UserID is assumed to be a UserGroupID; another PartyID
            // subtype would throw ClassCastException in the cast.
            if (partyId instanceof UserID ) {

                // Add simple userIDs as they are
                result.add(current);
            } else {
                // Go into the group
                UserGroup group = usersManager.getUserGroup((UserGroupID) partyId);

                // A group that was unknown at lookup time is silently dropped instead of failing.
                if (group != null) {
                    // The group's members inherit the type, dismissed reason and comment of the
                    // group end point.
                    List<DistribEndPoint> groupEndPoints = DistributionUtil.endPointsFromUserGroup(group,
                                                                                                   current.getEndPointType(),
                                                                                                   current.getEndPointDismissedReason(),
                                                                                                   current.getComment());

                    result.addAll(groupEndPoints);
                }


            }
        }

        return result;
    }
}
