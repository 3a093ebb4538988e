/*
 * Answers a party list request by switching on the request type's integer value and collecting
 * Users and UserGroups into one Party list from the users manager, the compatibility manager or
 * GroupUtil. The list goes back through sendPartyListBack in chunks of at most maxPacketLength,
 * each an OK PartyList tagged with the PLReqID, routing and custom fields of the request. An
 * unhandled type or any throwable ends in a single KO PartyList built by rejectPartyListRequest,
 * with the throwable's toString as the reason. getOrchestratorUser returns null here, so request
 * type 51 yields an empty OK reply unless a subclass overrides it.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.Profile;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.fields.UserGroupID;
import com.ixvalio.messages.structures.Party;
import com.ixvalio.messages.structures.PartyList;
import com.ixvalio.messages.structures.PartyListRequest;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.User;
import com.ixvalio.messages.structures.UserGroup;
import com.ixvalio.st.common.data.utils.GroupUtil;
import com.ixvalio.st.common.data.utils.UserUtil;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.usermgt.CompatibilityManager;
import com.ixvalio.util.Tools;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartyListRequestCommand extends UserCommand<PartyListRequest> {
    private static final String           NAME = "PartyListRequestCommand";
    private static final Logger           log  = LoggerFactory.getLogger(NAME);
    protected final CompatibilityManager  compatibilityManager;
    /**
     * Upper bound on the number of parties per outgoing PartyList, handed to Tools.splitList.
     */
    protected final int                   maxPacketLength;

    public PartyListRequestCommand(PartyListRequest message, CompatibilityManager compatibilityManager, int maxPacketLength) {
        super(message);
        this.compatibilityManager = compatibilityManager;
        this.maxPacketLength = maxPacketLength;
    }

    @Override
    protected void execute() {
        List<Party> pl = new ArrayList<Party>();
        if (log.isDebugEnabled()) {
            log.debug("sendPartyListRequest ==> " + message);
        }

        Throwable reason = null;
        try {
            int requestType = message.getRequestType().getValue();
            switch (requestType) { // NO_UCD (use switch)
                case 48: {
                    // Types 48 and 49 fetch a single user, by ID or by name; when none is found
                    // the reply is an empty list with OK status, not a KO.
                    User usr = usersManager.getUser(message.getUserID());
                    if (usr != null) {
                        pl.add(usr);
                    }
                    break;
                }

                case 49: {
                    User usr = usersManager.getUserByName(message.getUserName());
                    if (usr != null) {
                        pl.add(usr);
                    }
                    break;
                }
                case 50: {

                    // Type 50 narrows the candidates to the compatibility manager's users only
                    // when checkCompat is set and a user ID is present; otherwise every user is a
                    // candidate.
                    List<User> allUsers = usersManager.getAllUsers();
                    List<User> users;
                    if (message.getCheckCompat() && message.getUserID() != null) {
                        users = compatibilityManager.getCompatibleUsers(message.getUserID(), allUsers);
                    } else {
                        users = allUsers;
                    }
                    // Only the liquidity-provider profile skips the connection check. Example: a
                    // request with that profile returns every matching user, while any other
                    // profile keeps only matching users that the users manager reports as
                    // connected.
                    boolean checkConnected = !Profile.LIQUIDITY_PROVIDER().equals(message.getProfile());
                    for (User current : users) {
                        // Users with a null profile never match, and a match needs an equal
                        // profile.
                        if (current.getProfile() != null && current.getProfile().equals(message.getProfile())) {
                            boolean addIt = checkConnected ? usersManager.isConnected(current.getUserID()) : true;
                            if (addIt) {
                                // A light copy is built into a new User by UserUtil and added, not
                                // the stored user object.
                                pl.add(UserUtil.toLightRepresentation(STMessageFactory.newUser(null, null), current));

                            }
                        }
                    }
                    break;
                }
                case 51: {
                    User orchestratorUser = getOrchestratorUser();
                    if (orchestratorUser != null) {
                        pl.add(orchestratorUser);
                    }

                    break;
                }

                case 52: {
                    // if checkCompat use securityId
                    if (message.getCheckCompat() && message.getCompatSecurityID() != null) {
                        SecurityDefinition securityDefinition = instrumentProvider.getInstrumentBySecurityID(message.getCompatSecurityID());
                        if (securityDefinition != null) {
                            pl = compatibilityManager.getCompatiblePartiesForSecurityDefinition(message.getUserID(), message.getUserGroupID(),
                                    securityDefinition);
                        } else {
                            // reject sends a KO reply here, and nothing else is sent back.
                            reject("Unknown securityID#" + message.getCompatSecurityID());
                            return;
                        }
                    }

                    // else use groupName or groupId
                    else {
                        UserGroup group;
                        // The group name takes precedence over the group ID; GroupUtil then
                        // converts the resolved group into the party list, replacing pl.
                        if (message.getUserGroupName() != null) {
                            group = usersManager.getUserGroupByName(message.getUserGroupName());
                        } else {
                            group = usersManager.getUserGroup(message.getUserGroupID());
                        }
                        pl = GroupUtil.fromGrouptoParties(group);
                    }
                    break;
                }
                case 53: {
                    UserGroupID userGroupID = message.getUserGroupID();
                    UserGroup group = usersManager.getUserGroup(userGroupID);
                    if (group != null) {
                        pl.add(group);
                    }
                    break;
                }
                case 54: {
                    String userGroupName = message.getUserGroupName();
                    UserGroup group = usersManager.getUserGroupByName(userGroupName);
                    if (group != null) {
                        pl.add(group);
                    }
                    break;
                }
                case 55: {
                    UserGroup group = usersManager.getRootUserGroup();
                    pl.add(group);
                    break;
                }
                case 56: {
                    // Types 56, 57 and 65 append every entry the users manager returns: all
                    // connected users, users matching the query, or user groups matching the
                    // query.
                    List<User> usr = usersManager.getAllConnectedUsers();
                    pl.addAll(usr);
                    break;
                }
                case 57: {
                    Query query = message.getQuery();
                    List<User> usrs = usersManager.getUsersByQuery(query);
                    pl.addAll(usrs);
                    break;
                }
                
                case 65: {
                    Query query = message.getQuery();
                    List<UserGroup> usrGroups = usersManager.getUserGroupsByQuery(query);
                    pl.addAll(usrGroups);
                    break;
                }

                default: {
                    // Any other type throws; the catch below turns it into a KO reply whose reason
                    // contains this message and the type number.
                    throw new InvalidParameterException("Unhandled Request Type in PartyListRequest: " + requestType);
                }
            }
        } catch (Throwable e) {
            log.error("Error while processing PartyListRequest :", e);
            reason = e;

        }
        if (reason == null) {
            log.info(pl.size() + " parties found for " + message);
            sendPartyListBack(message, pl, reason);
        } else {
            // toString puts the exception class name before its message, unlike reject(Throwable),
            // which passes only getMessage.
            rejectPartyListRequest(reason.toString());
        }
    }

    /**
     * Default for request type 51; returning null means nothing is added to the list.
     */
    protected User getOrchestratorUser() {
        return null;
    }

    void sendPartyListBack(PartyListRequest msg, List<Party> allParties, Throwable reason) {
        // Example: 250 parties with maxPacketLength 100 go out as chunks of 100, 100 and 50, three
        // messages, with lastPacket true only on the third. One message is sent per chunk that
        // Tools.splitList returns.
        List<List<Party>> split = Tools.splitList(allParties, maxPacketLength);
        for (int i = 0; i != split.size(); i++) {
            List<Party> parties = split.get(i);
            PartyList pl = STMessageFactory.newPartyList();
            pl.setParties(parties);
            pl.setPLReqID(msg.getPLReqID());
            pl.getMessageRouting().setTargetSubID(msg.getMessageRouting().getSenderSubID());
            pl.copyCustomFieldsFrom(msg);
            pl.setStatus(QueryStatus.OK());
            // Lets the receiver tell when the multi-packet answer is complete.
            pl.setLastPacket(i == split.size() - 1);
            AbstractTransaction.getCurrent().sendMessage(pl);
        }

    }

    /**
     * A KO answer is a single packet, so it is always flagged as the last one and carries the
     * request's ID, routing and custom fields.
     */
    private void rejectPartyListRequest(String reason) {
        commandRejected = true;
        log.warn("Invalid PartyListRequest: " + reason + ": " + message);
        PartyList pl = STMessageFactory.newPartyList();
        pl.setPLReqID(message.getPLReqID());
        pl.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
        pl.copyCustomFieldsFrom(message);
        pl.setStatus(QueryStatus.KO());
        pl.setReason(reason);
        pl.setLastPacket(true);
        AbstractTransaction.getCurrent().sendMessage(pl);
    }

    @Override
    public void reject(String s) {
        rejectPartyListRequest(s);
    }

    @Override
    public void reject(Throwable e) {
        // Routes through reject(String), so the reason is only the throwable's message text.
        reject(e.getMessage());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected Logger getLog() {
        return log;
    }
}
