/*
 * Answers a user status list request by choosing users from the request type, building one status
 * per user, and sending the statuses back in one or more UserStatusList packets addressed to the
 * requester. execute first calls getUserStatus, which reads users through usersManager and turns
 * them into statuses with getUserStatusList. Any failure during that lookup is caught, and the
 * reply becomes a single KO packet from rejectUserStatusListRequest. Otherwise sendUserStatusBack
 * chunks the list into OK packets. Every packet echoes the request's USLReqID and custom fields.
 */
package com.ixvalio.st.commands;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.Profile;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.User;
import com.ixvalio.messages.structures.UserStatus;
import com.ixvalio.messages.structures.UserStatusList;
import com.ixvalio.messages.structures.UserStatusListRequest;
import com.ixvalio.st.commands.user.UserCommand;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.usermgt.UsersManager;
import com.ixvalio.util.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserStatusListRequestCommand extends UserCommand<UserStatusListRequest> {
    private static final String NAME = "UserStatusListRequestCommand";
    private static final Logger log = LoggerFactory.getLogger(UserStatusListRequestCommand.NAME);
    /**
     * Chunk size handed to Tools.splitList when building the reply; it stays at 50 when the
     * UsersManager constructor is used, since only the other constructor assigns it.
     */
    private int maxPacketLength = 50;

    public UserStatusListRequestCommand(UserStatusListRequest message, int maxPacketLength) {
        super(message);
        this.maxPacketLength = maxPacketLength;
    }

    public UserStatusListRequestCommand(UserStatusListRequest message, UsersManager usersManager) {
        super(message);
    }

    @Override
    protected void execute() {
        // Any Throwable from the lookup is kept here so that exactly one reply path runs: data
        // packets when reason is null, one KO packet otherwise.
        Throwable reason = null;
        List<UserStatus> userStatuses = null;
        try {
            userStatuses = getUserStatus();
        } catch (Throwable e) {
            log.error("Error when retrieving user statuses : ", e);
            reason = e;
        }

        if (reason == null) {
            this.sendUserStatusBack(userStatuses);
        } else {
            // getMessage can be null for exceptions built without a message.
            this.rejectUserStatusListRequest(reason.getMessage());
        }
    }

    private void rejectUserStatusListRequest(final String reason) {
        // The command is flagged rejected before replying; the KO list carries no statuses and is
        // marked as the last packet, so the requester sees the query as finished.
        this.commandRejected = true;
        final UserStatusList pl = STMessageFactory.newUserStatusList();
        pl.setUSLReqID(this.message.getUSLReqID());
        // The request's SenderSubID becomes the reply's TargetSubID, and USLReqID is echoed to tie
        // the packet to its request.
        pl.getMessageRouting().setTargetSubID(this.message.getMessageRouting().getSenderSubID());
        pl.copyCustomFieldsFrom(this.message);
        pl.setStatus(QueryStatus.KO());
        pl.setLastPacket(true);
        AbstractTransaction.getCurrent().sendMessage(pl);
    }

    private void sendUserStatusBack(List<UserStatus> userStatuses) {
        final List<List<UserStatus>> split = Tools.splitList(userStatuses, this.maxPacketLength);
        // Each chunk becomes one OK packet; with three chunks, only i = 2 sets LastPacket true. If
        // the split yields no chunks, no packet is sent.
        for (int i = 0; i != split.size(); i++) {
            final List<UserStatus> parties = split.get(i);
            final UserStatusList pl = STMessageFactory.newUserStatusList();
            pl.setUserStatuses(parties);
            pl.setUSLReqID(this.message.getUSLReqID());
            pl.getMessageRouting().setTargetSubID(this.message.getMessageRouting().getSenderSubID());
            pl.copyCustomFieldsFrom(this.message);
            pl.setStatus(QueryStatus.OK());
            pl.setLastPacket(i == split.size() - 1);
            AbstractTransaction.getCurrent().sendMessage(pl);
        }
    }

    public List<UserStatus> getUserStatus() {
        // Codes are '0' for all users, '1' for users with the liquidity-provider profile, '2' for
        // the message's single UserID and '3' for users matching the message's query. Any other
        // code gives an empty list, which still goes to sendUserStatusBack.
        final char requestType = this.message.getRequestType().getValue();
        switch (requestType) {
        case '1': // liquidity providers
            final List<User> allUser = this.usersManager.getAllUsers();
            final List<User> allLpUsers = this.getUserByProfile(allUser, Profile.LIQUIDITY_PROVIDER());
            final List<UserStatus> lpStatusListByQuery = this.getUserStatusList(allLpUsers);
            return lpStatusListByQuery;

        case '2': // single user
            final UserID requestedUserID = this.message.getUserID();
            final User requestedUser = this.usersManager.getUser(requestedUserID);
            // If the lookup yields null, Arrays.asList still wraps it, so getUserStatusList fails
            // on getUserID and execute turns that into a KO reply.
            final List<UserStatus> userStatusListByID = this.getUserStatusList(Arrays.asList(requestedUser));
            return userStatusListByID;
        case '3': // users matching the query
            final List<User> usersByQuery = this.usersManager.getUsersByQuery(this.message.getQuery());
            final List<UserStatus> usersStatusByQuery = this.getUserStatusList(usersByQuery);
            return usersStatusByQuery;
        case '0': // all users
            final List<User> allUsers = this.usersManager.getAllUsers();
            final List<UserStatus> allUserStatusList = this.getUserStatusList(allUsers);
            return allUserStatusList;
        default:
            return new ArrayList<>(0);
        }

    }

    private List<User> getUserByProfile(final List<User> allUser, final Profile profile) {
        final List<User> userByProfile = new ArrayList<>();
        for (final User user : allUser) {
            // equals is called on the requested profile, so a user whose profile is null is
            // skipped rather than causing an error.
            if (profile.equals(user.getProfile())) {
                userByProfile.add(user);
            }
        }
        return userByProfile;
    }

    private List<UserStatus> getUserStatusList(final List<User> requestedUsers) {
        final List<UserStatus> userStatusList = new ArrayList<>();
        for (final User user : requestedUsers) {
            final UserID userID = user.getUserID();
            final UserStatus userStatus = STMessageFactory.newUserStatus(userID, user.getProfile());
            // Every status carries the logged-in flag. Only users the manager reports as LPs also
            // get the ready flag and custom fields from their stored LP status.
            final boolean isUserLoggedIn = this.usersManager.isConnected(userID);
            userStatus.setLoggedIn(isUserLoggedIn);
            if (this.usersManager.isLP(userID)) {
                final UserStatus lpStatus = this.usersManager.getLPStatus(userID);
                userStatus.setReady(lpStatus.getReady());
                userStatus.copyCustomFieldsFrom(lpStatus);
            }
            userStatusList.add(userStatus);
        }

        return userStatusList;
    }

    @Override
    public String getName() {
        return UserStatusListRequestCommand.NAME;
    }

    @Override
    protected Logger getLog() {
        return UserStatusListRequestCommand.log;
    }

}
