package com.ixvalio.st.usermgt;

import com.ixvalio.exception.IxvaLioException;
import com.ixvalio.ibus.compat.UserCompatibilityProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.UserGroupID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.DistribEndPoint;
import com.ixvalio.messages.structures.Party;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.User;
import com.ixvalio.messages.structures.UserGroup;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.common.data.utils.ProfileUtil;
import com.ixvalio.st.orchestration.AbstractOrchestrator;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks trading compatibility between users.
 *
 */
public class CompatibilityManager {

    /** The log. */
    private static final Logger log = LoggerFactory
            .getLogger("CompatibilityManager");

    /** The users manager. */
    private final UsersManager usersManager;

    /** The user compatibility provider. */
    private final UserCompatibilityProvider userCompatibilityProvider;

    /** The user compatibility latency monitor. */
    private static final LatencyMonitor userCompatibilityLatencyMonitor = Monitor
            .getLatencyMonitor("UserCompatibilityProvider_canTradeProcessingLatency");

    /**
     * Instantiates a new compatibility manager.
     *
     * @param usersManager
     *            the users manager
     * @param userCompatibilityProvider
     *            the user compatibility provider
     */
    public CompatibilityManager(UsersManager usersManager,
            UserCompatibilityProvider userCompatibilityProvider) {
        this.usersManager = usersManager;
        this.userCompatibilityProvider = userCompatibilityProvider;
    }

    /**
     * Gets the compatible end points for security definition.
     *
     * @param userId
     *            the user id
     * @param potentialEndPoints
     *            the potential end points
     * @param securityDefinition
     *            the security definition
     * @return the compatible end points
     * @throws PartyException
     *             the party exception
     */
    public List<DistribEndPoint> getCompatibleEndPointsForSecurityDefinition(
            UserID userId, List<DistribEndPoint> potentialEndPoints,
            SecurityDefinition securityDefinition) throws PartyException {

        // The orchestrator user is compatible with everything, so the input list itself is
        // returned, not a filtered copy.
        if (AbstractOrchestrator.orchestratorUserID.equals(userId)) {
            return potentialEndPoints;
        }

        ArrayList<DistribEndPoint> compatibleEndPoints = new ArrayList<DistribEndPoint>();

        for (DistribEndPoint endpoint : potentialEndPoints) {
            // Groups pass without any check; their members are never tested here.
            if (endpoint.getPartyID() instanceof UserGroupID) {
                // groups are always compatible
                compatibleEndPoints.add(endpoint);
                continue;
            }

            User potentialUser = usersManager.getUser((UserID) (endpoint
                    .getPartyID()));

            // An unknown user is logged and skipped, so a bad entry shrinks the result rather than
            // failing the call.
            if (potentialUser == null) {
                log.error("Unknown user in distribution : {}",
                        endpoint.getPartyID());
                continue;
            }

            // The orchestrator as a target is kept even when it has no trading rights.
            if (potentialUser.getUserID().equals(
                    AbstractOrchestrator.orchestratorUserID)) {
                compatibleEndPoints.add(endpoint);
                continue;
            }

            // A user without trading rights is left out before the compatibility provider is
            // asked.
            if (ProfileUtil.hasProfileTradingRights(potentialUser.getProfile())) {
                if (areCompatibleForSecurityDefinition(userId,
                        potentialUser.getUserID(), securityDefinition)) {
                    compatibleEndPoints.add(endpoint);
                }
            }
        }

        return compatibleEndPoints;
    }

    /**
     * Gets the compatible users for security definition.
     *
     * @param userId
     *            the user id
     * @param potentialUsers
     *            the potential users
     * @param securityDefinition
     *            the security definition
     * @return the compatible users for security definition
     * @throws PartyException
     *             the party exception
     */
    private List<User> getCompatibleUsersForSecurityDefinition(UserID userId,
            List<User> potentialUsers, SecurityDefinition securityDefinition)
                    throws PartyException {
        ArrayList<User> compatibleUsers = new ArrayList<User>();
        for (User user : potentialUsers) {
            if (ProfileUtil.hasProfileTradingRights(user.getProfile())
                    && areCompatibleForSecurityDefinition(userId,
                            user.getUserID(), securityDefinition)) {
                compatibleUsers.add(user);
            }
        }

        return compatibleUsers;
    }

    /**
     * Gets the compatible users.
     *
     * @param userId
     *            the user id
     * @param potentialUsers
     *            the potential users
     * @return the compatible users
     * @throws PartyException
     *             the party exception
     */
    public List<User> getCompatibleUsers(UserID userId,
            List<User> potentialUsers) throws PartyException {
        ArrayList<User> compatibleUsers = new ArrayList<User>();
        for (User user : potentialUsers) {
            if (ProfileUtil.hasProfileTradingRights(user.getProfile())
                    && areCompatible(userId, user.getUserID())) {
                compatibleUsers.add(user);
            }
        }

        return compatibleUsers;
    }

    /**
     * Are compatible for security definition.
     *
     * @param userId1
     *            the user id1
     * @param userId2
     *            the user id2
     * @param securityDefinition
     *            the security definition
     * @return true, if successful
     */
    public boolean areCompatibleForSecurityDefinition(UserID userId1,
            UserID userId2, SecurityDefinition securityDefinition) {
        // The orchestrator and self-trade shortcuts both return early without asking the provider
        // or touching the latency monitor.
        if ((userId1.equals(AbstractOrchestrator.orchestratorUserID))
                || (userId2.equals(AbstractOrchestrator.orchestratorUserID))) {
            return true;
        }

        if (userId1.equals(userId2)) {
            return true;
        }

        userCompatibilityLatencyMonitor.start();
        try {
            // Clients are passed as null, so only the two users are checked.
            return userCompatibilityProvider.canTrade(userId1, null, userId2,
                    null, securityDefinition);
        } finally {
            userCompatibilityLatencyMonitor.stop();
        }
    }

    /**
     * Are compatible for security definition.
     *
     * @param userId1
     *            the user id1
     * @param clientID1
     *            the client id1
     * @param userId2
     *            the user id2
     * @param clientID2
     *            the client id2
     * @param securityDefinition
     *            the security definition
     * @return true, if successful
     */
    public boolean areCompatibleForSecurityDefinition(UserID userId1,
            UserID clientID1, UserID userId2, UserID clientID2,
            SecurityDefinition securityDefinition) {

        // There are no orchestrator or same-user shortcuts here; the provider alone decides.
        userCompatibilityLatencyMonitor.start();
        try {
            return userCompatibilityProvider.canTrade(userId1, clientID1,
                    userId2, clientID2, securityDefinition);
        } finally {
            userCompatibilityLatencyMonitor.stop();
        }
    }

    /**
     * Are compatible.
     *
     * @param userId1
     *            the user id1
     * @param userId2
     *            the user id2
     * @return true, if successful
     */
    private boolean areCompatible(UserID userId1, UserID userId2) {
        // user is always compatible with himself
        if (userId1.equals(userId2)) {
            return true;
        }
        if ((userId1.equals(AbstractOrchestrator.orchestratorUserID))
                || (userId2.equals(AbstractOrchestrator.orchestratorUserID))) {
            return true;
        }

        userCompatibilityLatencyMonitor.start();
        try {
            // A null SecurityDefinition asks for compatibility across all instruments.
            if (!userCompatibilityProvider.canTrade(userId1, null, userId2,
                    null, null)) {
                return false;
            }
        } finally {
            userCompatibilityLatencyMonitor.stop();
        }

        return true;
    }

    /**
     * Gets the compatible parties for security definition.
     *
     * @param userId
     *            the user id
     * @param groupId
     *            the group id
     * @param securityDefinition
     *            the security definition
     * @return the compatible parties for security definition
     * @throws IxvaLioException
     *             the smart trade exception
     */
    public List<Party> getCompatiblePartiesForSecurityDefinition(UserID userId,
            UserGroupID groupId, SecurityDefinition securityDefinition)
                    throws IxvaLioException {
        ArrayList<Party> compatibleParties = new ArrayList<Party>();

        // An unknown groupId gives null here and a NullPointerException on the next line.
        UserGroup startingGroup = usersManager.getUserGroup(groupId);

        List<User> compatibleUsers = getCompatibleUsersForSecurityDefinition(
                userId, startingGroup.getChildrenUsers(), securityDefinition);

        for (User user : compatibleUsers) {
            // use only user with its ID and like a standart "party base"
            compatibleParties.add(getLightUser(user));
        }

        // Child groups are added without any compatibility check, in line with groups always
        // counting as compatible.
        List<UserGroup> compatibleGroups = startingGroup.getChildrenGroups();
        for (UserGroup group : compatibleGroups) {
            // use only group with its ID and like a standart "party base"
            UserGroup childGroup = STMessageFactory.newUserGroup(
                    group.getUserGroupID(), group.getName());
            childGroup.setParentID(group.getParentID());
            childGroup.setParentName(group.getParentName());
            compatibleParties.add(childGroup);
        }

        return compatibleParties;
    }

    /**
     * Gets the light user.
     *
     * @param user
     *            the user
     * @return the light user
     */
    private User getLightUser(User user) {
        User lightUser = STMessageFactory.newUser(user.getUserID(),
                user.getName());
        // The connection state is read when the call is made and stored as the custom field
        // IsConnected.
        lightUser.forceCustomField("IsConnected",
                usersManager.isConnected(user.getUserID()));
        lightUser.setProfile(user.getProfile());
        return lightUser;
    }

}
