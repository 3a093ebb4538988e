/*
 * Coordinates user logon, logout and status broadcasting for an engine, tying together the licence
 * manager, directory lookups, authentication, the peer manager and the aggregation engine. A logon
 * goes through processLogon, which takes a licence token, resolves the login, authenticates under
 * a per-user lock, binds the user to a peer and caches a UserStatus for liquidity providers. logon
 * then notifies listeners, broadcasts statuses and sends the response followed by any alive
 * orders. Requested, administrator-forced and peer-unregistration logouts all reach processLogout,
 * which detaches the user, cleans its context, may release the token and broadcasts the logged-out
 * status. The shared state is the liquidity-provider status map, the logging-out set and the
 * per-user locks, and every message this class sends goes through
 * AbstractTransaction.getCurrent(), so callers need a current transaction; setAliveOrdersCompiler
 * must run before a successful logon that asks for alive orders.
 */
package com.ixvalio.st.usermgt;

import com.ixvalio.exception.IxvaLioException;
import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.auth.AlreadyConnectedContext;
import com.ixvalio.ibus.auth.AuthenticationListener;
import com.ixvalio.ibus.auth.AuthenticationProvider;
import com.ixvalio.ibus.compat.UserCompatibilityProvider;
import com.ixvalio.ibus.directory.DirectoryProvider;
import com.ixvalio.ibus.peer.PeerStatusListener;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.AliveOrdersTrigger;
import com.ixvalio.messages.fields.Login;
import com.ixvalio.messages.fields.LogonStatus;
import com.ixvalio.messages.fields.LogoutRequestID;
import com.ixvalio.messages.fields.LogoutStatus;
import com.ixvalio.messages.fields.NodeStatus;
import com.ixvalio.messages.fields.PeerID;
import com.ixvalio.messages.fields.Profile;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.fields.ServerStatus;
import com.ixvalio.messages.fields.UserGroupID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.AliveOrders;
import com.ixvalio.messages.structures.AuthenticationResponse;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.ChangeUserSettingsReport;
import com.ixvalio.messages.structures.ChangeUserSettingsRequest;
import com.ixvalio.messages.structures.GatewayRestate;
import com.ixvalio.messages.structures.Logon;
import com.ixvalio.messages.structures.LogonResponse;
import com.ixvalio.messages.structures.Logout;
import com.ixvalio.messages.structures.LogoutResponse;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.ServerInfo;
import com.ixvalio.messages.structures.User;
import com.ixvalio.messages.structures.UserGroup;
import com.ixvalio.messages.structures.UserStatus;
import com.ixvalio.messages.structures.UserStatusList;
import com.ixvalio.messaging.peer2peer.AbstractPeerManager;
import com.ixvalio.messaging.peer2peer.Peer;
import com.ixvalio.messaging.peer2peer.PeerManagerListener;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.persistence.PersistenceException;
import com.ixvalio.services.ServiceException;
import com.ixvalio.st.aggregation.MarketDataOrchestrator;
import com.ixvalio.st.aliveorders.AbstractAliveOrdersCompiler;
import com.ixvalio.st.commands.marketdata.CancelMarketDataRequestCommand;
import com.ixvalio.st.common.data.PeerDesc;
import com.ixvalio.st.common.data.utils.ProfileUtil;
import com.ixvalio.st.config.engine.EngineConfiguration;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.orchestration.AbstractOrchestrator;
import com.ixvalio.st.replication.ReplicationHandler;
import com.ixvalio.system.license.LicenseManager;
import com.ixvalio.util.EventSupport;
import com.ixvalio.util.lock.QueuedLocksList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This facade is the central point that an engine uses for user registration, authentication and authorization.
 *
 */
public class UsersManager implements PeerManagerListener {

  /**
   * Injected through setAliveOrdersCompiler rather than the constructor, and read only by logon
   * when the status is CONNECTED and the logon asks for alive orders.
   */
  private AbstractAliveOrdersCompiler aliveOrdersCompiler;
  /**
   * Request ID put on the synthetic Logout messages built for server-initiated disconnections: a
   * forced reconnection from a second session and an administrator kill in logoutUsers.
   */
  private static final LogoutRequestID FAKE_BY_DISCONNECT_LOGOUT_REQUEST_ID = LogoutRequestID.createLogoutRequestID("FAKE_BY_DISCONNECT");
  /**
   * Request ID put on the synthetic Logout messages built when a peer is unregistered or expires.
   */
  private static final LogoutRequestID FAKE_BY_HB_LOGOUT_REQUEST_ID = LogoutRequestID.createLogoutRequestID("FAKE_BY_HB");
  /**
   * Reason text placed in the AuthenticationResponse and logged when the licence check in
   * processLogon fails.
   */
  private static final String NO_MORE_LICENCE_TOKEN_AVAILABLE = "No more licence token available";
  /**
   * Reason text placed in the AuthenticationResponse when getUserByLogin finds no user for the
   * login.
   */
  private static final String INVALID_LOGIN = "Bad login/password";
  /**
   * Custom field key under which nodeName is attached to every ServerInfo disconnection message,
   * next to the human-readable text.
   */
  private static final String CF_NODE_NAME = "NodeName";
  private static final Logger log = LoggerFactory.getLogger("UsersManager");

  private final LicenseManager licenseManager;
  private final DirectoryProvider directoryProvider;
  private final AuthenticationProvider authenticationProvider;
  private final AbstractPeerManager abstractPeerManager;
  private final ReplicationHandler replicationHandler;
  private final AggregationEngine aggregationEngine;
  /**
   * Live UserStatus per liquidity provider, filled by cacheUserStatus on logon or static-peer
   * binding. Nothing in this class removes an entry: a logout only sets LoggedIn and Ready to
   * false through disconnect. So isLP and getConnectedLiquidityProviders also cover providers that
   * connected earlier and have since logged out.
   */
  private final ConcurrentMap<UserID, UserStatus> connectedliquidityproviders = new ConcurrentHashMap<UserID, UserStatus>();
  /**
   * Holds a user ID only while processLogout runs for it, between the add and the remove in its
   * finally block, so isUserLogingOut is true only during that window.
   */
  private final Set<UserID> userLoggingOut = Collections.newSetFromMap(new ConcurrentHashMap<UserID, Boolean>());

  /**
   * Plain list that forceUserRestate, fireUserConnection and fireUserDisconnection walk in
   * registration order before they notify the aggregation engine.
   */
  private final List<UserConnectionListener> userConnectionListeners = new ArrayList<UserConnectionListener>();
  /**
   * Replaced wholesale by setAuthenticationListeners, which stores the caller's list itself;
   * fireOnLogon and fireOnLogout iterate it.
   */
  private List<AuthenticationListener> authenticationListeners = new ArrayList<AuthenticationListener>();
  /**
   * Placeholder until setNodeName runs; the value goes into the disconnection ServerInfo text and
   * its NodeName custom field.
   */
  private String nodeName = "<unknown node>";
  private final EngineConfiguration engineConfiguration;
  /**
   * Per-user locks; acquireUser turns interruption or timeout into IxvaLioException.
   */
  private final QueuedLocksList usersLocks = new QueuedLocksList(10000);

  /**
   * Every call in this class pairs this with releaseUser in a finally block, so a failure inside
   * the guarded section still frees the user's lock.
   */
  private void acquireUser(final UserID userId) {
    try {
      usersLocks.acquire(userId);
    } catch (InterruptedException e) {
      log.error("Cannot acquire User #" + userId, e);
      throw new IxvaLioException(e);
    } catch (TimeoutException e) {
      log.error("Cannot acquire User #" + userId, e);
      throw new IxvaLioException(e);
    }
  }

  private void releaseUser(final UserID userId) {
    usersLocks.release(userId);
  }

  /***************
   * Monitoring
   ***************/
  private static final LatencyMonitor authenticationListenerOnLogonLatencyMonitor = Monitor.getLatencyMonitor("AuthenticationListener_onLogonProcessingLatency");
  private static final LatencyMonitor authenticationListenerOnLogoutLatencyMonitor = Monitor.getLatencyMonitor("AuthenticationListener_onLogoutProcessingLatency");

  private static final LatencyMonitor authenticationProviderLatencyMonitor = Monitor.getLatencyMonitor("AuthenticationProvider_authenticateProcessingLatency");
  private static final LatencyMonitor authenticationProviderSDMLatencyMonitor = Monitor.getLatencyMonitor("AuthenticationProvider_sendDisconnectionMessageProcessingLatency");
  private static final LatencyMonitor authenticationProviderContextLatencyMonitor = Monitor.getLatencyMonitor("AuthenticationProvider_getContextIfAlreadyConnectedProcessingLatency");

  private static final LatencyMonitor userLatencyMonitor = Monitor.getLatencyMonitor("DirectoryProvider_getUserProcessingLatency");
  private static final LatencyMonitor allUserGroupsLatencyMonitor = Monitor.getLatencyMonitor("DirectoryProvider_getAllUserGroupsProcessingLatency");
  private static final LatencyMonitor allUsersLatencyMonitor = Monitor.getLatencyMonitor("DirectoryProvider_getAllUsersProcessingLatency");
  private static final LatencyMonitor rootUserGroupLatencyMonitor = Monitor.getLatencyMonitor("DirectoryProvider_getRootUserGroupProcessingLatency");
  private static final LatencyMonitor userLoginLatencyMonitor = Monitor.getLatencyMonitor("DirectoryProvider_getUserByLoginProcessingLatency");
  private static final LatencyMonitor userNameLatencyMonitor = Monitor.getLatencyMonitor("DirectoryProvider_getUserByNameProcessingLatency");
  private static final LatencyMonitor userGroupLatencyMonitor = Monitor.getLatencyMonitor("DirectoryProvider_getUserGroupProcessingLatency");
  private static final LatencyMonitor userGroupByNameLatencyMonitor = Monitor.getLatencyMonitor("DirectoryProvider_getUserGroupByNameProcessingLatency");
  private static final LatencyMonitor userGroupByQueryLatencyMonitor = Monitor.getLatencyMonitor("DirectoryProvider_getUserGroupByQueryProcessingLatency");
  private static final LatencyMonitor usersQueryLatencyMonitor = Monitor.getLatencyMonitor("DirectoryProvider_getUsersByQueryProcessingLatency");

  private static final LatencyMonitor peerStatusAfterUserCnxLatencyMonitor = Monitor.getLatencyMonitor("PeerStatusListener_onAfterUserConnectionProcessingLatency");
  private static final LatencyMonitor peerStatusBeforeUserDiscnxLatencyMonitor = Monitor.getLatencyMonitor("PeerStatusListener_onBeforeUserDisconnectionProcessingLatency");
  private static final LatencyMonitor peerStatusAfterUserDiscnxLatencyMonitor = Monitor.getLatencyMonitor("PeerStatusListener_onAfterUserDisconnectionProcessingLatency");
  private static final LatencyMonitor peerStatusExpiredPeerUnregLatencyMonitor = Monitor.getLatencyMonitor("PeerStatusListener_onExpiredPeerUnregistrationProcessingLatency");

  private static final LatencyMonitor userSettingsLatencyMonitor = Monitor.getLatencyMonitor("DirectoryProvider_changeUserSettingsProcessingLatency");

  private static final LatencyMonitor peerStatusOnUserStatusListMonitor = Monitor.getLatencyMonitor("PeerStatusListener_onUserStatusListProcessingLatency");

  /**
   * Only stores collaborators. The alive-orders compiler, authentication listeners, peer status
   * listeners, connection listeners and node name are supplied later through their setters and
   * adders.
   */
  public UsersManager(final LicenseManager licenseManager, final DirectoryProvider directoryProvider, final UserCompatibilityProvider ruleProvider,
          final AuthenticationProvider authenticationProvider, final AbstractPeerManager abstractPeerManager, final ReplicationHandler replicationHandler,
          final AggregationEngine aggregationEngine, final EngineConfiguration engineConfiguration) {
    this.licenseManager = licenseManager;
    this.directoryProvider = directoryProvider;
    this.authenticationProvider = authenticationProvider;
    this.abstractPeerManager = abstractPeerManager;
    this.replicationHandler = replicationHandler;
    this.aggregationEngine = aggregationEngine;
    this.engineConfiguration = engineConfiguration;

  }

  /**
   * Registered listeners are told about connection, disconnection and restate events before the
   * aggregation engine is.
   */
  public final void addUserConnectionListener(final UserConnectionListener listener) {
    userConnectionListeners.add(listener);
  }

  public final void removeUserConnectionListener(final UserConnectionListener listener) {
    userConnectionListeners.remove(listener);
  }

  /**
   * force a User on Restate
   * @param aUser
   */
  public void forceUserRestate(final User aUser, final GatewayRestate gatewayRestate) {
    // Listeners see the restate first and the aggregation engine last; onStaticPeerConnected calls
    // this for liquidity providers with a GatewayRestate whose sender is the provider.
    for (UserConnectionListener userConnectionListener : userConnectionListeners) {
      userConnectionListener.onUserRestate(aUser, gatewayRestate);
    }
    aggregationEngine.onUserRestate(aUser, gatewayRestate);

  }

  /**
   * Fire a new User Connection 
   * @param aUser
   */
  private void fireUserConnection(User aUser) {
    // Reached only through connect, after the user has been bound to a peer in processLogon.
    for (UserConnectionListener userConnectionListener : userConnectionListeners) {
      userConnectionListener.onUserConnection(aUser);
    }
    aggregationEngine.onUserConnection(aUser);
  }

  /**
 * Fire a new User Disconnection 
 * @param aUser
 */
  private void fireUserDisconnection(final User aUser) {
    // Listeners are told first; when market data replication is on, the user's replicated
    // subscriptions are then cancelled, and the aggregation engine is told last.
    for (UserConnectionListener userConnectionListener : userConnectionListeners) {
      userConnectionListener.onUserDisconnection(aUser);
    }
    // Cancel the replicated market data requests sent by this user
    if (engineConfiguration.mustReplicateMarketData()) {
      // Counts cancels only for the log line. For example, if 10 requests are active and 3 carry
      // this user as SenderSubID, 3 cancel commands run and the log reports 3.
      int cmdrCount = 0;
      final Collection<MarketDataRequest> requests = aggregationEngine.getAllMarketDataRequests();
      if (requests != null) {
        for (final MarketDataRequest mdr : requests) {
          // A request with no SenderSubID belongs to no user and is skipped, not cancelled.
          final UserID senderSubID = mdr.getMessageRouting().getSenderSubID();
          if ((senderSubID != null) && senderSubID.equals(aUser.getUserID())) {
            // The cancel reuses the original routing and MDReqID so it names the same subscription
            // as the request it cancels; it is processed at once, inside this call.
            CancelMarketDataRequest cmdr = STMessageFactory.newCancelMarketDataRequest(STMessageFactory.newSecurityDefinition(mdr.getSecurityDefinition().getSecurityID()));
            cmdr.setMessageRouting(mdr.getMessageRouting());
            cmdr.setMDReqID(mdr.getMDReqID());
            new CancelMarketDataRequestCommand(cmdr).process();
            cmdrCount += 1;
          }
        }
      }
      log.info(cmdrCount + " active replicated Market Data Requests cleared for " + aUser.getUserID());
    }
    aggregationEngine.onUserDisconnection(aUser);
  }

  // Market Informations
  // **************************************************************************

  /**
   * Gets LP status.
   */
  public UserStatus getLPStatus(final UserID lpID) {
    // Returns the cached object itself, so callers that set fields on it (onStaticPeerConnected,
    // updateUserStatus) change the cached state. Returns null for any user that was never cached
    // as a liquidity provider.
    return connectedliquidityproviders.get(lpID);
  }

  public boolean isLP(final UserID userId) {
    return connectedliquidityproviders.containsKey(userId);
  }

  /**
   * Get all connected Liquidity providers
   * 
   * @return all Liquidity providers
   */
  public List<User> getConnectedLiquidityProviders() {
    // Resolves each cached ID straight through directoryProvider, skipping the built-in internal
    // users and the latency monitor that getUser applies; IDs the directory no longer knows are
    // logged and left out.
    final List<User> connectedLps = new ArrayList<User>(connectedliquidityproviders.size());
    for (final UserID lpID : connectedliquidityproviders.keySet()) {
      final User lpUser = directoryProvider.getUser(lpID);
      if (lpUser != null) {
        connectedLps.add(lpUser);
      } else {
        log.warn("connectedliquidityproviders contains an invalid ID: " + lpID);
      }
    }
    return connectedLps;
  }

  /**
   * @param userId
   */
  private void disconnect(final UserID userId) throws PartyException, ServiceException {
    // Only flips the cached flags to logged out and not ready; for a user with no cached status it
    // does nothing.
    final UserStatus lpStatus = connectedliquidityproviders.get(userId);
    if (lpStatus != null) {
      lpStatus.setLoggedIn(false);
      lpStatus.setReady(false);
    }
  }

  /**
   * Update LP status
   * 
   * @param userID
   * @param userStatus
   * @return Current User Status after update
   */
  public UserStatus updateUserStatus(final UserID userID, final UserStatus userStatus) {
    // Snapshots the old flags, then applies only fields the incoming status sets. Example: cached
    // Ready=false, LoggedIn=true, incoming with only Ready=true gives PreviousReady=false,
    // PreviousLoggedIn=true, Ready=true, and LoggedIn stays true. Returns the cached object, or
    // null when the user has no cached status.
    final UserStatus lpStatus = connectedliquidityproviders.get(userID);
    if (lpStatus != null) {

      // Set previous state
      lpStatus.setPreviousReady(lpStatus.getReady());
      lpStatus.setPreviousLoggedIn(lpStatus.getLoggedIn());

      // Set current state
      if (userStatus.isSetReady()) {
        lpStatus.setReady(userStatus.getReady());
      }
      if (userStatus.isSetLoggedIn()) {
        lpStatus.setLoggedIn(userStatus.getLoggedIn());
      }

      // Perform deep copy of custom fields
      lpStatus.copyCustomFieldsFrom(userStatus);
      return lpStatus;
    } else {
      log.error("Unknown Liquidity Provider #" + userID + " ==> cannot update status " + userStatus);
      return null;
    }
  }

  private void connect(final User user) {
    // Only liquidity providers get a cached status; every connecting user is then announced to
    // listeners and the aggregation engine.
    if (ProfileUtil.isProfileLiquidityProvider(user.getProfile())) {
      cacheUserStatus(user);
    }
    fireUserConnection(user);
  }

  /**
   *  Cache user status
   * @param user
   */
  private void cacheUserStatus(final User user) {
    // Starts each logon as logged in but not ready. put replaces any earlier entry, so a re-logon
    // resets Ready and drops custom fields the previous session had set.
    final UserStatus lpStatus = STMessageFactory.newUserStatus(user.getUserID(), user.getProfile());
    lpStatus.setLoggedIn(true);
    lpStatus.setReady(false);
    connectedliquidityproviders.put(user.getUserID(), lpStatus);
    if (log.isInfoEnabled()) {
      log.info("#" + user.getUserID() + " connected as Liquidity Provider");
    }
  }

  /**
   *  AllLpStatus is only sent if user is a TRADER
   */
  private void notifyAllLpStatusToConnectedUser(final UserID traderID) {
    // Sends one UserStatusList to the given user holding every cached liquidity-provider status,
    // each cloned before it is added; when the cache is empty nothing is sent.
    if (connectedliquidityproviders.isEmpty()) { // no LP connected ==> no need to notify trader
      return;
    }
    final UserStatusList userStatusList = STMessageFactory.newUserStatusList();
    userStatusList.getMessageRouting().setTargetSubID(traderID);
    userStatusList.setStatus(QueryStatus.OK());
    userStatusList.setLastPacket(true);
    for (UserStatus us : connectedliquidityproviders.values()) {
      userStatusList.addUserStatus(us.clone());
    }
    // Sending UserStatusList to the trader
    AbstractTransaction.getCurrent().sendMessage(userStatusList);
    if (log.isInfoEnabled()) {
      log.info("Latest LP status sent to connected user " + traderID + ": " + userStatusList);
    }
  }

  private void notifyLpStatusToConnectedUsers(final UserStatus lpStatus) {
    // Reads the static AbstractTransaction.engineConfiguration, not this instance's field. When
    // forwarding is off, nothing happens: no per-user message and no onUserStatusList call.
    if (AbstractTransaction.engineConfiguration.isForwardUserStatusList()) {
      for (final User connectedUser : getAllConnectedUsers()) {
        // The provider does not receive its own status; every other connected user gets a
        // one-entry list addressed to them.
        if (!connectedUser.getUserID().equals(lpStatus.getUserID())) {
          final UserStatusList userStatusList = STMessageFactory.newUserStatusList();
          userStatusList.getMessageRouting().setTargetSubID(connectedUser.getUserID());
          userStatusList.addUserStatus(lpStatus);
          userStatusList.setStatus(QueryStatus.OK());
          userStatusList.setLastPacket(true);
          AbstractTransaction.getCurrent().sendMessage(userStatusList);
        }
      }

      // After the per-user messages, an untargeted list with the same status goes to the peer
      // status listeners through onUserStatusList.
      final UserStatusList userStatusList = STMessageFactory.newUserStatusList();
      userStatusList.setUserStatuses(Arrays.asList(lpStatus));
      userStatusList.setStatus(QueryStatus.OK());
      userStatusList.setLastPacket(true);
      onUserStatusList(userStatusList);
      return;
    }

  }

  /**
   * Sends the trader's status to each user in the liquidity-provider cache, which includes
   * providers that have logged out, then passes the same status to the peer status listeners.
   */
  private void notifyTraderStatusToConnectedLP(final UserStatus traderStatus) {
    for (final User connectedUser : getConnectedLiquidityProviders()) {
      final UserStatusList userStatusList = STMessageFactory.newUserStatusList();
      userStatusList.getMessageRouting().setTargetSubID(connectedUser.getUserID());
      userStatusList.addUserStatus(traderStatus);
      userStatusList.setStatus(QueryStatus.OK());
      userStatusList.setLastPacket(true);
      AbstractTransaction.getCurrent().sendMessage(userStatusList);
    }

    final UserStatusList userStatusList = STMessageFactory.newUserStatusList();
    userStatusList.setUserStatuses(Arrays.asList(traderStatus));
    userStatusList.setStatus(QueryStatus.OK());
    userStatusList.setLastPacket(true);
    onUserStatusList(userStatusList);
  }

  /**
   * Unlike notifyLpStatusToConnectedUsers, this does not skip the subject user. On logon that user
   * is already attached by the time sendUserStatus runs, so the user gets its own status too.
   */
  private void notifyUserStatusToConnectedUsers(final UserStatus userStatus) {
    for (final User connectedUser : getAllConnectedUsers()) {
      final UserStatusList userStatusList = STMessageFactory.newUserStatusList();
      userStatusList.getMessageRouting().setTargetSubID(connectedUser.getUserID());
      userStatusList.addUserStatus(userStatus);
      userStatusList.setStatus(QueryStatus.OK());
      userStatusList.setLastPacket(true);
      AbstractTransaction.getCurrent().sendMessage(userStatusList);
    }

    final UserStatusList userStatusList = STMessageFactory.newUserStatusList();
    userStatusList.addUserStatus(userStatus);
    userStatusList.setStatus(QueryStatus.OK());
    userStatusList.setLastPacket(true);
    onUserStatusList(userStatusList);
  }

  // Connected Users Management
  // **************************************************************************

  /**
   * Gets all connected users
   * 
   * @return the list of connected users
   */
  public List<User> getAllConnectedUsers() {
    // hydrate users' names
    final List<User> users = abstractPeerManager.getConnectedUsers();
    // Entries from the peer manager whose login is null are replaced in place by the full user
    // from getUser; an entry the directory cannot resolve is logged and left as it was.
    for (int i = 0; i < users.size(); ++i) {
      final User user = users.get(i);
      if (user.getLogin() == null) {
        final User fullUser = getUser(user.getUserID());
        if (fullUser != null) {
          users.set(i, fullUser);
        } else {
          log.warn("Unknown connected user #" + user.getUserID());
        }
      }
    }
    return users;
  }

  /**
   * Gets all connected user IDs
   * 
   * @return the list of connected users IDs
   */
  public List<UserID> getAllConnectedUserIDs() {
    // Returns whatever the peer manager returns, without the name lookup getAllConnectedUsers
    // does.
    return abstractPeerManager.getConnectedUserIDs();
  }

  /**
   * Gets all peer descriptions (For Replication)
   * 
   * @return the list of PeerDesc
   */
  public List<PeerDesc> getPeerDescs() {

    // Copies the peers into a fresh list typed as PeerDesc for replication; a Peer is used as a
    // PeerDesc.
    final List<PeerDesc> res = new ArrayList<PeerDesc>();

    for (Peer peer : abstractPeerManager.getPeers()) {
      res.add(peer);
    }

    return res;
  }

  // DirectoryProvider
  // **************************************************************************

  /**
   * Gets the root of the user group hierarchy
   * 
   * @return the root user group
   */
  public UserGroup getRootUserGroup() {
    rootUserGroupLatencyMonitor.start();
    try {
      return directoryProvider.getRootUserGroup();
    } finally {
      rootUserGroupLatencyMonitor.stop();
    }
  }

  /**
   * Returns all the users.
   * @return all the users
   */
  public List<User> getAllUsers() {
    allUsersLatencyMonitor.start();
    try {
      return directoryProvider.getAllUsers();
    } finally {
      allUsersLatencyMonitor.stop();
    }
  }

  /**
   * Gets the user matching the specified ID
   * 
   * @param userId the ID of the user to retrieve
   * @return the user
   */
  public User getUser(final UserID userId) throws PartyException {
    // The three built-in internal users are answered from static fields without a directory call
    // or latency sample; any other ID, null included, goes to the directory provider.
    if (AbstractOrchestrator.orchestratorUserID.equals(userId)) {
      return AbstractOrchestrator.orchestratorUser;
    }
    if (AbstractOrchestrator.crosserUserID.equals(userId)) {
      return AbstractOrchestrator.crosserUser;
    }
    if (MarketDataOrchestrator.workflowUserID.equals(userId)) {
      return MarketDataOrchestrator.workflowUser;
    }
    userLatencyMonitor.start();
    try {
      return directoryProvider.getUser(userId);
    } finally {
      userLatencyMonitor.stop();
    }
  }

  /**
   * Gets user by Name
   * 
   * @param name of the user to retrieve
   * @return the user
   */
  public User getUserByName(final String name) throws PartyException {
    userNameLatencyMonitor.start();
    try {
      return directoryProvider.getUserByName(name);
    } finally {
      userNameLatencyMonitor.stop();
    }
  }

  /**
   * Gets the user matching the specified Login
   * 
   * @param login of the user to retrieve
   * @return the user
   */
  public User getUserByLogin(final Login login) throws PartyException {
    userLoginLatencyMonitor.start();
    try {
      return directoryProvider.getUserByLogin(login);
    } finally {
      userLoginLatencyMonitor.stop();
    }
  }

  /**
   * Finds some users
   * 
   * @param query the user query, which allows the filtering of the returned users.
   * @return the list of matching users.
   */
  public List<User> getUsersByQuery(final Query query) throws PartyException {
    usersQueryLatencyMonitor.start();
    try {
      return directoryProvider.getUsersByQuery(query);
    } finally {
      usersQueryLatencyMonitor.stop();
    }
  }

  /**
   * Gets all user groups.
   * 
   * @return the list of user groups.
   */
  public List<UserGroup> getAllUserGroups() {
    allUserGroupsLatencyMonitor.start();
    try {
      return directoryProvider.getAllUserGroups();
    } finally {
      allUserGroupsLatencyMonitor.stop();
    }
  }

  /**
   * Gets the user group matching the specified ID
   * 
   * @param groupId the ID of the user group to retrieve
   * @return the user group matching the specified ID
   */
  public UserGroup getUserGroup(final UserGroupID groupId) throws PartyException {
    userGroupLatencyMonitor.start();
    try {
      return directoryProvider.getUserGroup(groupId);
    } finally {
      userGroupLatencyMonitor.stop();
    }
  }

  /**
   * Gets the user groupe by name
   * 
   * @param name the name of the user group to retrieve
   * @return the user group with this name
   */
  public UserGroup getUserGroupByName(final String name) throws PartyException {
    userGroupByNameLatencyMonitor.start();
    try {
      return directoryProvider.getUserGroupByName(name);
    } finally {
      userGroupByNameLatencyMonitor.stop();
    }
  }

  /**
   * Finds some user groups
   * 
   * @param query the group query, which allows the filtering of the returned user groups.
   * @return the list of matching user groups
   */
  public List<UserGroup> getUserGroupsByQuery(final Query query) {
    userGroupByQueryLatencyMonitor.start();
    try {
      return directoryProvider.getUserGroupsByQuery(query);
    } finally {
      userGroupByQueryLatencyMonitor.stop();
    }
  }

  /**
   * Change User Settings
   * 
   * @param request
   * @return ChangeUserSettingsReport
   */
  public ChangeUserSettingsReport changeUserSettings(final ChangeUserSettingsRequest request) {
    userSettingsLatencyMonitor.start();
    try {
      return directoryProvider.changeUserSettings(request);
    } finally {
      userSettingsLatencyMonitor.stop();
    }
  }

  /**
   * @return LogonStatus
   */
  protected LogonStatus acquireLicenceToken() {
    // The token is acquired before validity is checked, so an invalid licence still counts as an
    // acquire. Returns null on success and NOMORE_LICENCETOKEN otherwise; processLogon balances
    // failed logons by releasing the token whenever it ends with no user.
    LogonStatus res = null;
    licenseManager.acquireLicenceToken();
    if (!licenseManager.isValidLicence()) {
      res = LogonStatus.NOMORE_LICENCETOKEN();
    }
    return res;
  }

  private void releaseLicenceToken() {
    licenseManager.releaseLicenceToken();
  }

  /*
   * ************************************************************************** 
   * Login management 
   * There are two points for login: - one in the case of
   * static peers, that is invoked by the messaging service. - one in the case of
   * dynamic peers, that is invoked by the application.
   * **************************************************************************
   */

  /**
   * Logs a user on a static peer
   * 
   * @param peerId
   * @param logon
   */
  public void logon(final PeerID peerId, final Logon logon) {
    // Handles a Logon end to end. It builds the response, sets the alive-orders flag, request ID,
    // custom fields and node status, fires the logon listeners and status broadcasts, then sends
    // the response and after it any alive orders.
    if (log.isInfoEnabled()) {
      log.info("Received logon on peer " + peerId + ": " + logon);
    }

    // Process logon and generate response
    final LogonResponse response = processLogon(peerId, logon);
    List<AliveOrders> initialAliveOrder = Collections.emptyList();
    // Compared by identity with the CONNECTED constant, as elsewhere in this class. The alive
    // orders are compiled before the response is sent but sent only after it.
    if ((response.getLogonStatus() == LogonStatus.CONNECTED()) && logon.getGenerateAliveOrders()) {
      initialAliveOrder = aliveOrdersCompiler.generateAliveOrdersMessages(response.getUser(), AliveOrdersTrigger.LOGON());
    }
    // The flag is echoed only when the logon explicitly set it, so an unset flag stays unset on
    // the response.
    if (logon.isSetGenerateAliveOrders()) {
      response.setGenerateAliveOrders(logon.getGenerateAliveOrders());
    }
    response.setLogonRequestID(logon.getLogonRequestID());
    response.copyCustomFieldsFrom(logon);  // Handle Custom Fields

    // Set node status

    if (replicationHandler.isActive()) {
      response.setNodeStatus(NodeStatus.SERVER_IS_ACTIVE());
    } else {
      response.setNodeStatus(NodeStatus.SERVER_IS_INACTIVE());
    }

    // Notify Listeners & LP status
    fireOnLogon(logon, response);
    sendUserStatus(response);

    // Send reponse
    if (log.isInfoEnabled()) {
      log.info("LogonResponse: " + response);
    }
    AbstractTransaction.getCurrent().sendMessage(response);

    // Send Initial Alive Orders
    for (AliveOrders aliveOrders : initialAliveOrder) {
      AbstractTransaction.getCurrent().sendMessage(aliveOrders);
    }

  }

  /**
   * @param peerID
   * @param logon
   * @return a LogonResponse
   */
  private LogonResponse processLogon(final PeerID peerID, final Logon logon) {
    // Turns a Logon into a LogonResponse. The outcome rests on three values: user is non-null only
    // on success or when the user authenticated but was refused by session rules; status carries
    // the LogonStatus; response carries the provider's AuthenticationResponse or a synthetic
    // failure.
    User user = null;
    LogonStatus status = null;
    AuthenticationResponse response = null;
    boolean alreadyConnected = false;

    try {

      //  check available license token : return Status.NOMORE_LICENCETOKEN() if no more token available
      status = acquireLicenceToken();
      // Identity comparison with the constant that acquireLicenceToken returns; in that case no
      // login lookup or authentication happens.
      if (status == LogonStatus.NOMORE_LICENCETOKEN()) {
        log.error(NO_MORE_LICENCE_TOKEN_AVAILABLE);
        response = STMessageFactory.newAuthenticationResponse(false, -1, NO_MORE_LICENCE_TOKEN_AVAILABLE);
      } else {
        // Retrieve and validate user
        final Login login = logon.getLogin();
        user = getUserByLogin(login);
        if (user == null) { // invalid login
          status = LogonStatus.INVALID_LOGIN();
          log.warn("Unknown user login: " + login);
          response = STMessageFactory.newAuthenticationResponse(false, -1, INVALID_LOGIN);
        } else {

          // ******************************************************
          // Authenticate user
          // ******************************************************
          final UserID userID = user.getUserID();

          // Lock User !
          acquireUser(userID);
          try {
            // Call Authenticate
            authenticationProviderLatencyMonitor.start();

            try {
              response = authenticationProvider.authenticate(logon);
            } finally {
              authenticationProviderLatencyMonitor.stop();
            }

            // Success means authentication passed; the session rules below can still change the
            // status away from CONNECTED.
            if (response.getCanLogin()) {
              // ******************************************************
              // [Re-]Logon
              // ******************************************************
              // Reset user
              user = getUser(user.getUserID());
              status = LogonStatus.CONNECTED();
              // Retrieve previsouly bound peer
              final Peer oldPeer = abstractPeerManager.getAttachedPeer(userID);
              // Session rules for an existing binding: same static peer → CONNECTED; another
              // static peer → NOT_ALLOWED; a dynamic peer, same or different → the authentication
              // provider decides through processLogonForAlreadyConnectedUser. With no earlier
              // binding the status stays CONNECTED.
              if (oldPeer != null) {
                alreadyConnected = true;
                if (oldPeer.isStatic()) {
                  if (oldPeer.getPeerID().equals(peerID)) {
                    if (log.isInfoEnabled()) {
                      log.info("User #" + userID + " reattached to static session #" + oldPeer.getPeerID());
                    }
                    status = LogonStatus.CONNECTED();
                  } else { // NOT SAME STATIC PEER
                    log.error("User #" + userID + " attached to static session #" + oldPeer.getPeerID() + ". Cannot log in with dynamic session #" + peerID);
                    status = LogonStatus.NOT_ALLOWED();
                  }
                } else { // NOT STATIC PEER
                  if (oldPeer.getPeerID().equals(peerID)) { // This is a reconnexion (User log on the same dynamic session)
                    status = processLogonForAlreadyConnectedUser(logon, userID, true);
                  } else { // This is a connexion (User log on a new dynamic session
                    status = processLogonForAlreadyConnectedUser(logon, userID, false);
                  }
                }
              }

              // When peerID is null no binding is made here, so the check below passes only if the
              // user was already attached to a peer.
              if (status == LogonStatus.CONNECTED()) {
                // Bind user to peer if necessary
                if (peerID != null) {
                  if (log.isInfoEnabled()) {
                    log.info("User (" + login + " [#" + userID + "])" + " successfully logs as " + user.getName() + " (peerID=" + peerID + ")");
                  }
                  abstractPeerManager.attachUserToPeer(peerID, user);
                }

                // Check user has been correctly bound to peer in Peer Manager
                final Peer attachedPeer = abstractPeerManager.getAttachedPeer(userID);
                if (attachedPeer == null) {
                  // Thrown inside the outer try, so it ends as TECHNICAL_INCIDENT with the user
                  // cleared and the licence token released.
                  throw new IxvaLioException("User was not correctly attached to Peer");
                }
                // The liquidity-provider status is cached and connection listeners run while the
                // user lock is still held, before the peer status listeners hear about the
                // connection.
                connect(user);
                notifyAfterUserConnection(userID);
              } else {
                // In this branch user stays non-null, so the licence token acquired above is kept
                // and the response is addressed to the user even though the status is not
                // CONNECTED.
                response.setCanLogin(true);
              }
            } else { // authentication refused
              status = LogonStatus.NOT_ALLOWED();
              // Clearing the user makes the code after the try release the licence token and reply
              // with a placeholder user.
              user = null;
            }
          } finally {
            // Release User !
            releaseUser(userID);
          }
        }
      }

    } catch (final Throwable e) {
      log.error("Cannot login user " + logon.getLogin() + ": " + e, e);
      user = null;
      status = LogonStatus.TECHNICAL_INCIDENT();
      response = STMessageFactory.newAuthenticationResponse(false, -1, status.toString());
    }

    final LogonResponse logonResponse = STMessageFactory.newLogonResponse(user, status, response, peerID, alreadyConnected);
    if (user == null) {
      // On failure the response carries a user with no ID and only the attempted login, and the
      // licence token taken at the start is released here; no routing target is set.
      user = STMessageFactory.newUser(null, null);
      user.setLogin(logon.getLogin());
      releaseLicenceToken();
      logonResponse.setUser(user);
    } else {
      // On success, or on refusal by session rules, the response is routed to the resolved user.
      logonResponse.getMessageRouting().setTargetSubID(user.getUserID());
    }

    return logonResponse;
  }

  /**
   * User is Already Connected with another Session/Peer 
   * 
   * @param logon
   * @param userID
   * @return Status of Logon
   */
  private LogonStatus processLogonForAlreadyConnectedUser(final Logon logon, final UserID userID, final boolean samePeer) {

    // Asks the authentication provider how to treat a second logon for a user already bound to a
    // dynamic peer; samePeer tells it whether the new logon came on the same session. The returned
    // context supplies the final LogonStatus.
    AlreadyConnectedContext context = null;
    authenticationProviderContextLatencyMonitor.start();
    try {
      context = authenticationProvider.getContextIfAlreadyConnected(samePeer, logon);
    } finally {
      authenticationProviderContextLatencyMonitor.stop();
    }

    // Send Message to all other sessions (static & dynamic)
    final Login login = logon.getLogin();
    // With forced reconnection, the old session may get a disconnection notice and a forced
    // logout, depending on the provider's sendDisconnectionMessage answer.
    if (context.isForceReconnection()) {
      log.info(login + " was already logged in, disconnecting him");
      final Peer session = abstractPeerManager.getAttachedPeer(userID);
      if (session != null) {
        boolean result = false;
        authenticationProviderSDMLatencyMonitor.start();
        try {
          result = authenticationProvider.sendDisconnectionMessage();
        } finally {
          authenticationProviderSDMLatencyMonitor.stop();
        }

        if (result) {
          // Sending ServerInfo message to this session.
          final ServerInfo serverInfo = STMessageFactory.newServerInfo("This session has been disconnected from " + nodeName + " because you have logged in a second time.", ServerStatus.DISCONNECTED());
          serverInfo.forceCustomField(CF_NODE_NAME, nodeName);
          serverInfo.getMessageRouting().setTargetSubID(userID);
          AbstractTransaction.getCurrent().sendMessage(serverInfo);
          // Forced, so no LogoutResponse is sent and no disconnected peer is recorded; the token
          // flag is true, so the old session's token is released while processLogon keeps the one
          // it just acquired for the new session. This logout takes the user's lock again while
          // processLogon still holds it.
          logout(userID, true, FAKE_BY_DISCONNECT_LOGOUT_REQUEST_ID, true);
        }

      }
    }

    return context.getLogonStatus();
  }

  /**
   * Send UserStatus on LogOn
   * 
   * @param response
   */
  private void sendUserStatus(final LogonResponse response) {
    // Only a successful logon with a user is broadcast. The three branches are exclusive and
    // checked in order: all-users notification, then liquidity provider, then trader when trader
    // notification is enabled.
    if (!LogonStatus.CONNECTED().equals(response.getLogonStatus())) {
      return; // user is not connected.
    }
    if (response.getUser() == null) {
      return; // null user
    }
    if (engineConfiguration.isNotifyAllUsersStatus()) {
      // we always notify users to all connected users
      final UserID userID = response.getUser().getUserID();
      final User user = response.getUser();
      // With all-users notification on, a fresh logged-in status is built even for a liquidity
      // provider, so the cached provider status is not used in this branch.
      final UserStatus userStatus = STMessageFactory.newUserStatus(userID, user.getProfile());
      userStatus.setLoggedIn(true);
      notifyUserStatusToConnectedUsers(userStatus);
    } else if (ProfileUtil.isProfileLiquidityProvider(response.getUser().getProfile())) {
      // if user is LP, we still have to notify LP to other connected customers (except himself).
      final UserID lpStatusID = response.getUser().getUserID();
      // Uses the status that connect cached during processLogon, so it reads as logged in and not
      // ready.
      final UserStatus lpStatus = getLPStatus(lpStatusID);
      notifyLpStatusToConnectedUsers(lpStatus);
    } else if (engineConfiguration.isNotifyTraderStatus() && Profile.TRADER().equals(response.getUser().getProfile())) {
      // If user is a Trader then we send his status to connected LPs and the LP statuses to him
      final UserID traderID = response.getUser().getUserID();
      // The trader first announces itself to the cached liquidity providers and then receives all
      // their statuses in one list.
      UserStatus traderStatus = STMessageFactory.newUserStatus(traderID, Profile.TRADER());
      traderStatus.setLoggedIn(true);
      // Notify this trader's status to all connected LPs
      notifyTraderStatusToConnectedLP(traderStatus);
      // Send LP status
      notifyAllLpStatusToConnectedUser(traderID);
    }
  }

  /**
   * Indicate if user is connected
   * 
   * @param userID 
   * @return true if user is connected
   */
  public boolean isConnected(final UserID userID) {
    // Only the orchestrator user is always treated as connected; other built-in users go to the
    // peer manager like any user.
    if (AbstractOrchestrator.orchestratorUserID.equals(userID)) {
      return true;
    } else {
      return abstractPeerManager.isConnected(userID);
    }
  }

  /**
   * Mirrors sendUserStatus with LoggedIn=false. On the liquidity-provider branch the cached status
   * has already been set to logged out and not ready by disconnect in processLogout. Any failure
   * is rethrown with only its message kept.
   */
  private void notifyUserLogout(final User user) throws IxvaLioException {
    try {
      if (engineConfiguration.isNotifyAllUsersStatus()) {
        // we always notify users to all connected users
        final UserID userID = user.getUserID();
        final UserStatus userStatus = STMessageFactory.newUserStatus(userID, user.getProfile());
        userStatus.setLoggedIn(false);
        notifyUserStatusToConnectedUsers(userStatus);
      } else if (ProfileUtil.isProfileLiquidityProvider(user.getProfile())) {
        // if user is LP, we still have to notify LP to other connected customers (except himself).
        final UserID lpUserID = user.getUserID();
        // UserStatus used to notify LP status change
        final UserStatus lpStatus = getLPStatus(lpUserID);
        notifyLpStatusToConnectedUsers(lpStatus);
      } else if (engineConfiguration.isNotifyTraderStatus() && Profile.TRADER().equals(user.getProfile())) {
        UserStatus traderStatus = STMessageFactory.newUserStatus(user.getUserID(), Profile.TRADER());
        traderStatus.setLoggedIn(false);
        notifyTraderStatusToConnectedLP(traderStatus);
      }
    } catch (final Exception e) {
      log.error("An error has occured while logging out user #" + user, e);
      throw new IxvaLioException(e.getMessage());
    }
  }

  /**
   * Force logout for a list of User
   * @param userIds
   * @param administratorId
   */
  public void logoutUsers(final List<UserID> userIds, final UserID administratorId) throws IxvaLioException {

    // The loop sits inside the try, so the first failure stops it. For IDs [a, b, c] where b
    // fails, a is logged out, c is not touched and the caller gets an IxvaLioException.
    try {
      for (final UserID userID : userIds) {

        // Lock User !
        acquireUser(userID);
        // Only users currently bound to a peer get the notice and the forced logout; others are
        // skipped silently.
        try {

          final Peer session = abstractPeerManager.getAttachedPeer(userID);
          if (session != null) {
            // Send Server Info
            final User administrator = administratorId == null ? null : getUser(administratorId);
            // With no administrator ID, or one the directory cannot resolve, the notice names no
            // administrator.
            String adminInfo = administrator == null ? "" : " by " + administrator.getName();
            final ServerInfo serverInfo = STMessageFactory.newServerInfo("Your final session on " + nodeName + " has been killed" + adminInfo + ".", ServerStatus.DISCONNECTED());
            serverInfo.forceCustomField(CF_NODE_NAME, nodeName);
            serverInfo.getMessageRouting().setTargetSubID(userID);
            AbstractTransaction.getCurrent().sendMessage(serverInfo);
            // Takes this user's lock again through processLogout while this loop still holds it.
            logout(userID, true, FAKE_BY_DISCONNECT_LOGOUT_REQUEST_ID, true);
            if (log.isInfoEnabled()) {
              log.info("Disconnection forced for userID " + userID + " session" + adminInfo);
            }
          }

        } finally {
          // Release User !
          releaseUser(userID);
        }
      }

    } catch (final Exception e) {
      log.error("An error has occured while disconnecting a user", e);
      throw new IxvaLioException("An error has occured while forcing disconnection on users" + e);
    }
  }

  /*
   * ************************************************************************** 
   * Logout management 
   * There are two points for logout: - one in the case of
   * static peer, that is invoked by the messaging service. The goal of this method is
   * twofold: on one hand, it disconnects the user, on the other it marks the
   * session as disconnected in order to allow further reconnexions of the same
   * user from the same session id. - one in the case of dynamic or static peers,
   * that is invoked by the service policy.
   * **************************************************************************
   */

  /**
   * Logs out a user on a static peer
   * 
   * @param userID
   */
  private void logout(final UserID userID, final boolean isForced, final LogoutRequestID id, final boolean releaseToken) {
    // Builds a synthetic Logout that looks as if the user sent it, so the public logout path can
    // resolve the user from its SenderSubID.
    final Logout logout = STMessageFactory.newLogout(id);
    logout.getMessageRouting().setSenderSubID(userID);
    logout(logout, isForced, releaseToken);
  }

  /**
   * Logs out a user on a static peer
   * 
   * @param logout
   */
  public void logout(final Logout logout, final boolean isForced, final boolean releaseToken) {
    // A Logout with an unknown sender always gets a TECHNICAL_INCIDENT response, even when forced,
    // and does not reach the logout listeners. A known user with no binding gets
    // ALREADY_DISCONNECTED without processing. Otherwise processLogout runs, and isForced decides
    // whether a response is sent.
    if (log.isInfoEnabled()) {
      log.info("Received logout " + logout + " , isForced=" + isForced);
    }

    final UserID userID = logout.getMessageRouting().getSenderSubID();

    // Retrieve previously bound user
    final User user = getUser(userID);

    if ((userID == null) || (user == null)) {
      log.warn("Refused invalid Logout (Unkown SenderSubID or User):" + logout);

      LogoutResponse response = STMessageFactory.newLogoutResponse(userID, LogoutStatus.TECHNICAL_INCIDENT());
      response.getMessageRouting().setTargetSubID(userID);
      response.setLogoutRequestID(logout.getLogoutRequestID());
      log.info("LogoutResponse: " + response);
      AbstractTransaction.getCurrent().sendMessage(response);
    }

    else {
      final Peer previouslyBoundPeer = abstractPeerManager.getAttachedPeer(userID);
      LogoutResponse response;
      if (previouslyBoundPeer == null) {
        // No detach, token release or status broadcast happens on this path; only the response and
        // the listeners follow.
        response = STMessageFactory.newLogoutResponse(userID, LogoutStatus.ALREADY_DISCONNECTED());
      } else {
        response = processLogout(user, logout, releaseToken);
      }

      /* Copy custom field in LogoutResponse to allow replication */
      response.copyCustomFieldsFrom(logout);
      response.setLogoutRequestID(logout.getLogoutRequestID());
      response.getMessageRouting().setTargetSubID(userID);

      // Forced logouts send nothing to the client and record no disconnected peer; the logout
      // listeners are called on both paths.
      if (!isForced) {
        abstractPeerManager.addDisconnectedPeer(previouslyBoundPeer, userID);

        if (log.isInfoEnabled()) {
          log.info("LogoutResponse: " + response);
        }
        AbstractTransaction.getCurrent().sendMessage(response);
      }
      fireOnLogout(logout, response);
    }
  }

  /**
   * @param user
   * @param logout
   * @return a LogoutResponse
   */
  private LogoutResponse processLogout(final User user, final Logout logout, final boolean releaseToken) {

    // Order matters: the user is marked as logging out, peer status listeners are told while the
    // user is still attached, then the user is detached, cached provider flags are cleared, the
    // context is cleaned, the token is optionally released and the logged-out status is broadcast.
    final UserID userID = logout.getMessageRouting().getSenderSubID();
    LogoutStatus logoutStatus = null;

    try {
      // A lock failure is caught below as well and yields TECHNICAL_INCIDENT with nothing changed.
      acquireUser(userID);
      try {
        userLoggingOut.add(userID);
        // First notifyBeforeUserDisconnect
        notifyBeforeUserDisconnection(logout);
        abstractPeerManager.detachUserFromPeer(userID);
        disconnect(userID);
        cleanUserContext(user);
        if (releaseToken) {
          releaseLicenceToken();
        }
        // Send User status in the case of forced logout
        notifyUserLogout(user);
        if (log.isInfoEnabled()) {
          log.info("User #" + userID + " successfully logout");
        }
        logoutStatus = LogoutStatus.DISCONNECTED();
      } finally {
        // The logging-out mark and the lock are cleared even when a step failed; steps that
        // already ran stay done, and the response reports TECHNICAL_INCIDENT.
        userLoggingOut.remove(userID);
        releaseUser(userID);
      }

    } catch (final Exception e) {
      log.error("An error has occured while logging out user #" + userID, e);
      logoutStatus = LogoutStatus.TECHNICAL_INCIDENT();
    }

    return STMessageFactory.newLogoutResponse(userID, logoutStatus);
  }

  /**
   * True only while processLogout is working on this user, so code called from within the logout
   * can tell a logout is under way.
   */
  public boolean isUserLogingOut(final UserID userID) {
    return userLoggingOut.contains(userID);
  }

  /**
   * Clean User Context
   * 
   * @param user
   */
  public void cleanUserContext(final User user) throws IxvaLioException {
    // Runs the disconnection listeners, cancels replicated market data subscriptions when
    // replication is on, and tells the aggregation engine; any failure is rethrown as
    // IxvaLioException with the cause kept.
    try {
      fireUserDisconnection(user);
      if (log.isInfoEnabled()) {
        log.info("User #" + user.getUserID() + " successfully cleaned");
      }
    } catch (final Exception e) {
      log.error("An error has occured while cleaning context for user #" + user.getUserID(), e);
      throw new IxvaLioException("An error has occured while cleaning context for user #" + user.getUserID() + ": ", e);
    }
  }

  /**
   * Changes the text and custom field of later disconnection notices only.
   */
  public void setNodeName(final String name) {
    this.nodeName = name;
  }

  // -----------------------------------------------------------------------------
  // PeerManagerListener
  // -----------------------------------------------------------------------------

  public void onPeerUnregistration(final Peer peer) {
    // Each attached user gets a forced logout with no response to the client; the licence token is
    // released only for dynamic peers, so users of a static peer keep theirs.
    log.info("onPeerUnregistration: " + peer.getPeerID());
    final Iterator<UserID> usersItr = peer.getAttachedUserIds();
    if (usersItr != null) {
      while (usersItr.hasNext()) {
        final UserID aUser = usersItr.next();
        logout(aUser, true, FAKE_BY_HB_LOGOUT_REQUEST_ID, !peer.isStatic());
      }
    }
  }

  /**
   * A static peer's users only have their context cleaned: no detach, no status broadcast and no
   * token release. For a dynamic peer the peer status listeners are told first, then each attached
   * user gets a forced logout with token release.
   */
  public void onExpiredPeerUnregistration(final Peer peer) {
    if (peer.isStatic()) {
      log.info("onExpiredPeerUnregistration static: " + peer.getPeerID());
      @SuppressWarnings("unchecked")
      final Iterator<UserID> attachedUsers = peer.getAttachedUserIds();
      while (attachedUsers.hasNext()) {
        final UserID userID = attachedUsers.next();
        final User user = getUser(userID);

        if (user != null) {
          cleanUserContext(user);
        }
      }
    } else {
      PeerStatusListener peerStatusListener = getPeerStatusListener();
      peerStatusExpiredPeerUnregLatencyMonitor.start();

      try {
        peerStatusListener.onExpiredPeerUnregistration(peer.getPeerID());
      } catch (Exception e) {
        log.error("Call to IBus.PeerStatusListener.onExpiredPeerUnregistration() failed", e);
      } finally {
        peerStatusExpiredPeerUnregLatencyMonitor.stop();
      }

      try {
        @SuppressWarnings("unchecked")
        final Iterator<UserID> attachedUsers = peer.getAttachedUserIds();
        while (attachedUsers.hasNext()) {
          final UserID userId = attachedUsers.next();
          try {
            // A failure for one user is logged and the loop goes on to the next.
            logout(userId, true, FAKE_BY_HB_LOGOUT_REQUEST_ID, true);
          } catch (final Exception e) {
            log.error("", e);
          }
        }
      } catch (final PersistenceException e) {
        log.error("", e);
      }
    }
  }

  public void onInvalidUserPeer(final PeerID peerID, final UserID usrID) {
  }

  /**
   * Builds a bracketed, comma-separated list for logging; users u1 and u2 give "[u1, u2]" and a
   * peer with none gives "[]".
   */
  private String listAttachedUserIDs(final Peer peer) {

    String ret = "[";
    final Iterator<UserID> usersItr = peer.getAttachedUserIds();
    boolean first = true;
    while (usersItr.hasNext()) {
      final UserID userID = usersItr.next();
      if (!first) {
        ret += ", ";
      }
      ret += userID;
      first = false;
    }

    ret += "]";

    return ret;
  }

  // static peer been registered?
  public void onStaticPeerConnected(final Peer peer) {
    // The attached-user list is built only when info logging is on.
    if (log.isInfoEnabled()) {
      log.info("onStaticPeerConnected: " + peer.getPeerID() + ", attached user ID(s): " + listAttachedUserIDs(peer));
    }

    final Iterator<UserID> usersItr = peer.getAttachedUserIds();

    /* send current LP status : should be sent to trader as well as LP */
    if (usersItr != null) {
      while (usersItr.hasNext()) {
        final UserID userID = usersItr.next();
        final User user = getUser(userID);
        if (user == null) {
          continue;
        }
        // Profiles are compared by identity with the constants. A trader gets the provider
        // statuses when trader notification is enabled.
        if (user.getProfile() == Profile.TRADER()) {
          if (engineConfiguration.isNotifyTraderStatus()) {
            notifyAllLpStatusToConnectedUser(userID);
          }
        } else if (user.getProfile() == Profile.LIQUIDITY_PROVIDER()) {
          // get user status
          final UserStatus lpStatus = getLPStatus(userID);
          lpStatus.setLoggedIn(true);
          // notify the other users that this LP is connected
          notifyLpStatusToConnectedUsers(lpStatus);
          final GatewayRestate gwr = STMessageFactory.newGatewayRestate(false);
          gwr.getMessageRouting().setSenderSubID(userID);
          forceUserRestate(user, gwr);
        }

      }

    }
  }

  public void onPeerRegistration(final Peer peer) {
  }

  public void fireOnLogon(final Logon logon, final LogonResponse logonResponse) {
    // Each listener is timed and isolated: a Throwable from one is logged and the rest still run,
    // so a failing listener never blocks the logon response.
    for (AuthenticationListener l : this.authenticationListeners) {
      authenticationListenerOnLogonLatencyMonitor.start();
      try {
        l.onLogon(logon, logonResponse);
      } catch (Throwable e) {
        log.error("", e);
      } finally {
        authenticationListenerOnLogonLatencyMonitor.stop();
      }
    }
  }

  public void fireOnLogout(final Logout logout, final LogoutResponse logoutResponse) {
    // Same isolation as fireOnLogon: every listener runs even if an earlier one throws.
    for (AuthenticationListener l : this.authenticationListeners) {
      authenticationListenerOnLogoutLatencyMonitor.start();
      try {
        l.onLogout(logout, logoutResponse);
      } catch (Throwable e) {
        log.error("", e);
      } finally {
        authenticationListenerOnLogoutLatencyMonitor.stop();
      }
    }
  }

  /**
   * Stores the caller's list directly, so later changes the caller makes to that list are seen by
   * the fire methods.
   */
  public void setAuthenticationListeners(final List<AuthenticationListener> authenticationListeners) {
    this.authenticationListeners = authenticationListeners;
  }

  public void onBeforeUserUnboundFromPeer(final PeerID peerID, final UserID userID)
  {
  }

  public void onHeartBeatFailure(final PeerID peerID)
  {
  }

  public void onUserBoundToPeer(final PeerID peerID, final UserID userID)
  {
    // static peer
    if (log.isInfoEnabled()) {
      log.info("onUserBoundToPeer: peerID=" + peerID + ", userID=" + userID);
    }

    // An already cached provider keeps its entry and flags, so rebinding does not reset Ready.
    if (connectedliquidityproviders.containsKey(userID)) {
      return;
    }

    final Peer peer = abstractPeerManager.getPeer(peerID);
    // Only static peers are handled. A user the directory cannot resolve aborts with a
    // RuntimeException, and only liquidity providers get a cached status.
    if (peer.isStatic()) {
      if (log.isInfoEnabled()) {
        log.info("staticPeer detected: peerID=" + peerID + ", userID=" + userID);
      }
      final User user = getUser(userID);
      if (user == null) {
        throw new RuntimeException("Unknown user: " + userID);
      }

      if (ProfileUtil.isProfileLiquidityProvider(user.getProfile())) {
        cacheUserStatus(user);
      }
    }

  }

  public void onUserUnboundFromPeer(final PeerID peerID, final UserID userID) 
  {
    // Forwards the unbinding to the peer status listeners; a failure is logged, not thrown.
    PeerStatusListener peerStatusListener = getPeerStatusListener();
    peerStatusAfterUserDiscnxLatencyMonitor.start();

    try {
      peerStatusListener.onAfterUserDisconnection(userID);
    } catch (Exception e) {
      log.error("Call to IBus.PeerStatusListener.onAfterUserDisconnection() failed", e);
    } finally {
      peerStatusAfterUserDiscnxLatencyMonitor.stop();
    }
  }

  /**
   * Holds the registered PeerStatusListeners and exposes one multicaster through which this class
   * notifies all of them at once.
   */
  private final EventSupport<PeerStatusListener> peerStatusEventSupport = new EventSupport<PeerStatusListener>(PeerStatusListener.class, false);

  private PeerStatusListener getPeerStatusListener() {
    return peerStatusEventSupport.getListenerMulticaster();
  }

  public void addPeerStatusListener(final PeerStatusListener peerStatusListener) {
    peerStatusEventSupport.addListener(peerStatusListener);
  }

  private void notifyAfterUserConnection(final UserID userID) {
    PeerStatusListener peerStatusListener = getPeerStatusListener();
    peerStatusAfterUserCnxLatencyMonitor.start();

    try {
      // Catches Throwable, unlike the other peer status notifications, which catch Exception, so
      // even an Error from a listener does not undo a completed logon.
      peerStatusListener.onAfterUserConnection(userID);
    } catch (Throwable e) {
      log.error("", e);
    } finally {
      peerStatusAfterUserCnxLatencyMonitor.stop();
    }
  }

  private void notifyBeforeUserDisconnection(final Logout logout) {
    PeerStatusListener peerStatusListener = getPeerStatusListener();
    peerStatusBeforeUserDiscnxLatencyMonitor.start();

    try {
      peerStatusListener.onBeforeUserDisconnection(logout);
    } catch (Exception e) {
      log.error("Call to IBus.PeerStatusListener.onBeforeUserDisconnection() failed", e);
    } finally {
      peerStatusBeforeUserDiscnxLatencyMonitor.stop();
    }
  }

  /**
   * Called from outside and after every status broadcast in this class, so peer status listeners
   * get each broadcast status as an untargeted list; a failure is logged and dropped.
   */
  public void onUserStatusList(final UserStatusList userStatusList) {

    PeerStatusListener peerStatusListener = getPeerStatusListener();
    peerStatusOnUserStatusListMonitor.start();

    try {
      peerStatusListener.onUserStatusList(userStatusList);
    } catch (Exception e) {
      log.error("Call IBus.PeerStatusListener.onUserStatusList() failed", e);
    } finally {
      peerStatusOnUserStatusListMonitor.stop();
    }
  }

  /**
   * Must be set before a successful logon that asks for alive orders, since logon dereferences it
   * without a null check.
   */
  public void setAliveOrdersCompiler(final AbstractAliveOrdersCompiler aliveOrdersCompiler) {
    this.aliveOrdersCompiler = aliveOrdersCompiler;
  }

}
