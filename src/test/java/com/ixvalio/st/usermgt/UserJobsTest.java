/*
 * Integration tests for user management that start one server through ServerHarness, connect the
 * peers "trader1" and "lp1", and keep the first user status list the trader receives. Most tests
 * send a message as a user, or through the server's invoker, and wait up to 5000 ms for the reply
 * on a peer. All tests share that one server, so users, orders and settings left by one test stay
 * visible to the others. The request, statuses and awaitList helpers send a user status request
 * and skip status lists with other request IDs until the matching one arrives. The day-change test
 * builds its own TimeManager and does not use the server.
 */
package com.ixvalio.st.usermgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvalio.messages.fields.AbstractCharEnumField;
import com.ixvalio.messages.fields.AliveOrdersTrigger;
import com.ixvalio.messages.fields.Login;
import com.ixvalio.messages.fields.LogonStatus;
import com.ixvalio.messages.fields.LogoutRequestID;
import com.ixvalio.messages.fields.LogoutStatus;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.AliveOrders;
import com.ixvalio.messages.structures.ChangeUserSettingsReport;
import com.ixvalio.messages.structures.ChangeUserSettingsRequest;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.Logon;
import com.ixvalio.messages.structures.LogonResponse;
import com.ixvalio.messages.structures.Logout;
import com.ixvalio.messages.structures.LogoutResponse;
import com.ixvalio.messages.structures.NodeStatusReport;
import com.ixvalio.messages.structures.NodeStatusRequest;
import com.ixvalio.messages.structures.UserStatus;
import com.ixvalio.messages.structures.UserStatusList;
import com.ixvalio.messages.structures.UserStatusListRequest;
import com.ixvalio.messaging.peer2peer.Peer;
import com.ixvalio.st.aliveorders.AbstractAliveOrdersCompiler;
import com.ixvalio.st.kernel.ServerHarness;
import com.ixvalio.st.matchingengine.kernel.TimeManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Users job: logon behind the licence, static peers and user statuses, logout, gateway restate,
 * user settings and node status, through the server's own message path.
 */
public class UserJobsTest {

	/**
	 * Created once for the whole class and stopped in stop; every test and helper goes through it.
	 */
	private static ServerHarness harness;
	private static Peer trader;
	private static Peer lp;
	/**
	 * Awaited after both connects, so it reflects lp1 having joined after trader1.
	 */
	private static UserStatusList atConnection;

	@BeforeClass
	public static void start() throws Exception {
		harness = ServerHarness.start();
		trader = harness.connect("trader1");
		lp = harness.connect("lp1");
		// Must follow both connects; taken earlier, the list could arrive before lp1 is connected.
		atConnection = harness.await(trader, UserStatusList.class, 5000);
	}

	@AfterClass
	public static void stop() throws Exception {
		harness.stop();
	}

	@Test
	public void logonIsRefusedForWantOfLicenceToken() throws Exception {
		final Logon logon = new Logon();
		logon.setLogin(Login.createLogin("trader2"));
		logon.setLogonRequestID("L1");
		// The logon goes through the invoker rather than a user's peer, so the trader's peer ID is
		// what routes the response back to trader1.
		logon.setPeerID(trader.getPeerID());
		harness.getInvoker().sendMessage(logon);

		final LogonResponse response = harness.await(trader, LogonResponse.class, 5000);
		assertSame(LogonStatus.NOMORE_LICENCETOKEN(), response.getLogonStatus());
		assertEquals("L1", response.getLogonRequestID());
		// A refused logon must leave trader2 unconnected, whatever the response says.
		assertFalse(harness.getServer().getUsersManager().isConnected(UserID.createUserID("trader2")));
	}

	@Test
	public void aliveOrdersOfAConnectedLogonAreTheUsersLiveOrders() throws Exception {
		// Both orders are buys, so they cannot cross and each stays live with its own user.
		harness.send("trader1", ServerHarness.order("EURUSD", "a1", Side.BUY(), "1000000", "1.1000"));
		harness.send("lp1", ServerHarness.order("EURUSD", "a2", Side.BUY(), "1000000", "1.0990"));
		final ExecutionReport ack = harness.await(trader, ExecutionReport.class, 5000);
		assertSame("the other user's order is live too", OrdStatus.NEW(), harness.await(lp, ExecutionReport.class, 5000).getOrdStatus());

		// the step logon takes once its response is CONNECTED, which the licence never gives
		final UsersManager usersManager = harness.getServer().getUsersManager();
		// The compiler is private, so reflection reaches it to run the step a CONNECTED logon
		// would trigger.
		final Field compiler = UsersManager.class.getDeclaredField("aliveOrdersCompiler");
		compiler.setAccessible(true);
		final List<AliveOrders> messages = ((AbstractAliveOrdersCompiler) compiler.get(usersManager))
				.generateAliveOrdersMessages(usersManager.getUser(UserID.createUserID("trader1")), AliveOrdersTrigger.LOGON());
		// Exactly one message holding one order: trader1's own, matched by the acknowledged order
		// ID, and not lp1's.
		assertEquals(1, messages.size());
		assertEquals(UserID.createUserID("trader1"), messages.get(0).getMessageRouting().getTargetSubID());
		assertEquals("node1", messages.get(0).getNodeName());
		assertEquals(1, messages.get(0).getOrders().size());
		assertEquals(ack.getOrderID(), messages.get(0).getOrders().get(0).getOrderID());
	}

	@Test
	public void staticPeersAreConnectedAndListedInUserStatuses() throws Exception {
		// the trader hears of the liquidity provider connected after him
		assertEquals(UserID.createUserID("lp1"), atConnection.getUserStatuses().get(0).getUserID());
		assertTrue(atConnection.getUserStatuses().get(0).getLoggedIn());

		final Map<UserID, UserStatus> all = statuses(request('0', null));
		// The directory holds five users, connected or not; trader2 is listed but logged out.
		assertEquals(5, all.size());
		assertTrue(all.get(UserID.createUserID("trader1")).getLoggedIn());
		assertTrue(all.get(UserID.createUserID("lp1")).getLoggedIn());
		assertFalse(all.get(UserID.createUserID("trader2")).getLoggedIn());
	}

	@Test
	public void userStatusRequestTypes() throws Exception {
		// liquidity providers only
		assertEquals(2, statuses(request('1', null)).size());
		// one user
		assertEquals(1, statuses(request('2', "trader2")).size());
		// an unknown type answers an empty OK list
		assertEquals(0, statuses(request('9', null)).size());
		// no type: the request fails and is answered KO
		final UserStatusListRequest untyped = new UserStatusListRequest();
		// No request type is set on this request, unlike those built by request.
		untyped.setUSLReqID("none");
		harness.send("trader1", untyped);
		// Matched by ID, so lists answering earlier requests or pushed on connects are skipped.
		final UserStatusList ko = awaitList("none");
		assertSame(QueryStatus.KO(), ko.getStatus());
		assertTrue(ko.getLastPacket());
	}

	@Test
	public void logoutDisconnectsTheUser() throws Exception {
		// trader2 must be connected as a peer before it can send the logout.
		final Peer trader2 = harness.connect("trader2");
		final Logout logout = new Logout();
		logout.setLogoutRequestID(LogoutRequestID.createLogoutRequestID("O1"));
		harness.send("trader2", logout);

		final LogoutResponse response = harness.await(trader2, LogoutResponse.class, 5000);
		assertSame(LogoutStatus.DISCONNECTED(), response.getLogoutStatus());
		assertEquals(LogoutRequestID.createLogoutRequestID("O1"), response.getLogoutRequestID());
		// Checks the server's own state, not just the response, so a DISCONNECTED reply with the
		// user still connected would fail.
		assertFalse(harness.getServer().getUsersManager().isConnected(UserID.createUserID("trader2")));
	}

	@Test
	public void changeUserSettingsStoresTheSettingsInTheDirectory() throws Exception {
		final ChangeUserSettingsRequest request = new ChangeUserSettingsRequest();
		request.setCUSReqID("C1");
		request.setCustomField("Theme", "dark");
		harness.send("trader1", request);

		final ChangeUserSettingsReport report = harness.await(trader, ChangeUserSettingsReport.class, 5000);
		assertEquals("C1", report.getCUSReqID());
		// A successful change carries no status in its report.
		assertNull(report.getStatus());
		// Read from the user held by the users manager, showing the setting was stored there and
		// not only acknowledged.
		assertEquals("dark", harness.getServer().getUsersManager().getUser(UserID.createUserID("trader1")).getCustomField("Theme"));
	}

	@Test
	public void dayChangeReachesItsListenersWhenTheServerInfoCannotBeSent() {
		final AtomicInteger dayChanges = new AtomicInteger();
		class Midnight extends TimeManager {
			Midnight() {
				// Every message this TimeManager tries to send throws, so any attempt to send on
				// day change fails.
				super(message -> {
					throw new IllegalStateException("no route");
				});
			}

			void strike() {
				// Runs the day task once on the calling thread, so the listener count can be
				// checked at once without a timer.
				new DayTimerTask() { }.run();
			}
		}
		final Midnight midnight = new Midnight();
		midnight.addDayChangeListener(dayChanges::incrementAndGet);
		midnight.strike();
		// One call shows listeners are still notified even though the send threw.
		assertEquals(1, dayChanges.get());
	}

	@Test
	public void nodeStatusIsReported() throws Exception {
		final NodeStatusRequest request = new NodeStatusRequest();
		request.setPeerID(trader.getPeerID());
		harness.send("trader1", request);

		final NodeStatusReport report = harness.await(trader, NodeStatusReport.class, 5000);
		assertEquals("node1", report.getNodeName());
		assertEquals(trader.getPeerID(), report.getPeerID());
		// The node named node1 answers with the requesting peer's ID and reports itself
		// synchronized.
		assertTrue(report.getSynchronizedNode());
	}

	/**
	 * Builds a status request of any type code; for example, type '1' gives request ID "usl-1", so
	 * each type gets its own ID for awaitList to match.
	 */
	private static UserStatusListRequest request(char type, String userID) {
		final UserStatusListRequest request = new UserStatusListRequest();
		request.setUSLReqID("usl-" + type);
		// An anonymous AbstractCharEnumField carries any char, '9' included, with the label "T"
		// plus that char.
		request.setRequestType(new AbstractCharEnumField(type, "T" + type) {
		});
		if (userID != null) {
			request.setUserID(UserID.createUserID(userID));
		}
		return request;
	}

	/**
	 * Sends as trader1 and maps the answer by user ID; a user listed twice would keep only its
	 * last status.
	 */
	private static Map<UserID, UserStatus> statuses(UserStatusListRequest request) throws Exception {
		harness.send("trader1", request);
		final UserStatusList list = awaitList(request.getUSLReqID());
		assertSame(QueryStatus.OK(), list.getStatus());
		// The whole answer is expected in one packet, marked as the last.
		assertTrue(list.getLastPacket());
		final Map<UserID, UserStatus> statuses = new HashMap<UserID, UserStatus>();
		for (UserStatus status : list.getUserStatuses()) {
			statuses.put(status.getUserID(), status);
		}
		return statuses;
	}

	/**
	 * Loops until a list with this request ID arrives, dropping every other list the trader
	 * receives meanwhile; each wait has its own 5000 ms limit.
	 */
	private static UserStatusList awaitList(String reqID) throws Exception {
		while (true) {
			final UserStatusList list = harness.await(trader, UserStatusList.class, 5000);
			if (reqID.equals(list.getUSLReqID())) {
				return list;
			}
		}
	}
}
