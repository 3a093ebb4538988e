/*
 * Exercises the server's messaging commands through one shared harness with trader1 and trader2
 * connected. It covers chat actions and the notifications they send to other participants,
 * conversation listing, and RPC calls on a named bean. It also covers administrative messages
 * reaching a listener bean, custom messages routed to a target user, supervision requests, and
 * negotiation state changes seen in market data snapshots. Most requests are sent as trader1 and
 * their replies awaited on trader1's peer for up to 5000 ms, while what reaches other users is
 * read on trader2's peer. Conversations and negotiation states persist between the tests of the
 * class.
 */
package com.ixvalio.st.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.AbstractIntEnumField;
import com.ixvalio.messages.fields.ChangeNegotiationStateStatus;
import com.ixvalio.messages.fields.ChatActionType;
import com.ixvalio.messages.fields.ChatNotificationType;
import com.ixvalio.messages.fields.ClientConversationID;
import com.ixvalio.messages.fields.ConversationID;
import com.ixvalio.messages.fields.EndPointType;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.NegotiationID;
import com.ixvalio.messages.fields.NegotiationState;
import com.ixvalio.messages.fields.RPCRequestID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.fields.SupervisionStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.AdministrativeMessage;
import com.ixvalio.messages.structures.ChangeNegotiationStateReport;
import com.ixvalio.messages.structures.ChangeNegotiationStateRequest;
import com.ixvalio.messages.structures.ChatAction;
import com.ixvalio.messages.structures.ChatActionReport;
import com.ixvalio.messages.structures.ChatNotification;
import com.ixvalio.messages.structures.Conversation;
import com.ixvalio.messages.structures.ConversationList;
import com.ixvalio.messages.structures.ConversationListRequest;
import com.ixvalio.messages.structures.CustomMessage;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.RPCRequest;
import com.ixvalio.messages.structures.RPCResponse;
import com.ixvalio.messages.structures.SupervisionCancelRequest;
import com.ixvalio.messages.structures.SupervisionReport;
import com.ixvalio.messages.structures.SupervisionRequest;
import com.ixvalio.messaging.peer2peer.Peer;
import com.ixvalio.st.jmx.mbean.STTPJmxConstants;
import com.ixvalio.st.kernel.ServerHarness;
import com.ixvalio.stubs.InMemoryAdministrativeMessageListener;

import java.lang.management.ManagementFactory;
import java.util.Collections;

import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Chat, RPC, administrative, custom and supervision messages and negotiation state change, each
 * sent through the server to its command, listener or provider.
 */
public class MessagingJobsTest {

	/**
	 * Started once in start and shared by every test of the class.
	 */
	private static ServerHarness harness;
	private static Peer trader;
	private static Peer trader2;

	@BeforeClass
	public static void start() throws Exception {
		harness = ServerHarness.start();
		trader = harness.connect("trader1");
		trader2 = harness.connect("trader2");
	}

	@AfterClass
	public static void stop() throws Exception {
		harness.stop();
	}

	@Test
	public void chatReachesTheOtherPartyAndTheConversationIsListed() throws Exception {
		// A START names no conversation, only the client ID "cc1". The server's conversation ID
		// comes back in the report and is used by the actions that follow.
		final ChatActionReport started = reply(chat(ChatActionType.START(), null, "cc1"), ChatActionReport.class);
		assertSame(Status.OK(), started.getStatus());
		final ConversationID id = started.getConversationID();

		final ChatAction invite = chat(ChatActionType.INVITE(), id, null);
		// Inviting trader2 as a MANUAL end point sends trader2 an INVITATION notification. From
		// then on, text sent to the conversation reaches trader2 as well.
		invite.setDistrib(STMessageFactory.newDistrib(Collections.singletonList(
				STMessageFactory.newDistribEndPoint(UserID.createUserID("trader2"), EndPointType.MANUAL()))));
		assertSame(Status.OK(), reply(invite, ChatActionReport.class).getStatus());
		assertSame(ChatNotificationType.INVITATION(), harness.await(trader2, ChatNotification.class, 5000).getType());

		final ChatAction text = chat(ChatActionType.CHAT(), id, null);
		text.setText("hello");
		assertSame(Status.OK(), reply(text, ChatActionReport.class).getStatus());
		final ChatNotification notification = harness.await(trader2, ChatNotification.class, 5000);
		assertSame(ChatNotificationType.TEXT(), notification.getType());
		assertEquals("hello", notification.getText());

		final ConversationListRequest request = new ConversationListRequest();
		request.setConvLReqID("CL1");
		// The char '1' widens to the int 49 here.
		request.setRequestType(new AbstractIntEnumField('1', "BY_QUERY") {
		});
		Conversation listed = null;
		// Conversations from other tests may be listed too, so this one is found by its ID. If it
		// is missing, listed stays null and the next line throws NullPointerException.
		for (Conversation conversation : reply(request, ConversationList.class).getConversations()) {
			if (id.equals(conversation.getConversationID())) {
				listed = conversation;
			}
		}
		assertEquals(UserID.createUserID("trader1"), listed.getOwner().getUserID());
		// "desk" is the subject that the chat helper sets on every action.
		assertEquals("desk", listed.getSubject());
	}

	@Test
	public void chatActionsAreChecked() throws Exception {
		// a CHAT must name its conversation
		final ChatActionReport noConversation = reply(chat(ChatActionType.CHAT(), null, "cc2"), ChatActionReport.class);
		assertSame(Status.KO(), noConversation.getStatus());
		assertEquals("ConversationID is mandatory", noConversation.getReason());
		// a second START with the same client conversation ID is refused
		assertSame(Status.OK(), reply(chat(ChatActionType.START(), null, "cc3"), ChatActionReport.class).getStatus());
		// Each test uses its own client conversation ID ("cc1" to "cc5") because a duplicate is
		// refused anywhere in the shared harness.
		final ChatActionReport again = reply(chat(ChatActionType.START(), null, "cc3"), ChatActionReport.class);
		assertSame(Status.KO(), again.getStatus());
		assertEquals("Conversation already exists.", again.getReason());
	}

	@Test
	public void participantsNamedInTheStartHearTheChat() throws Exception {
		// Naming trader2 in the START's distribution list makes trader2 a participant without a
		// separate INVITE.
		final ChatAction start = chat(ChatActionType.START(), null, "cc4");
		start.setDistrib(STMessageFactory.newDistrib(Collections.singletonList(
				STMessageFactory.newDistribEndPoint(UserID.createUserID("trader2"), EndPointType.MANUAL()))));
		final ChatAction text = chat(ChatActionType.CHAT(), reply(start, ChatActionReport.class).getConversationID(), null);
		text.setText("to all");
		assertSame(Status.OK(), reply(text, ChatActionReport.class).getStatus());
		assertEquals("to all", harness.await(trader2, ChatNotification.class, 5000).getText());
	}

	@Test
	public void participantWhoLeftHearsNoMoreOfTheChat() throws Exception {
		final ChatAction start = chat(ChatActionType.START(), null, "cc5");
		start.setDistrib(STMessageFactory.newDistrib(Collections.singletonList(
				STMessageFactory.newDistribEndPoint(UserID.createUserID("trader2"), EndPointType.MANUAL()))));
		final ConversationID id = reply(start, ChatActionReport.class).getConversationID();
		// The LEAVE is sent as trader2, so its report is awaited on trader2's peer.
		harness.send("trader2", chat(ChatActionType.LEAVE(), id, null));
		assertSame(Status.OK(), harness.await(trader2, ChatActionReport.class, 5000).getStatus());
		// Clearing trader2's received messages means the check below sees only what arrives after
		// the leave.
		harness.received(trader2).clear();

		final ChatAction text = chat(ChatActionType.CHAT(), id, null);
		text.setText("after");
		assertSame(Status.OK(), reply(text, ChatActionReport.class).getStatus());
		// The pause gives a notification time to arrive, so that its absence means something.
		Thread.sleep(300);
		assertTrue(harness.received(trader2).stream().noneMatch(ChatNotification.class::isInstance));
	}

	@Test
	public void rpcRequestInvokesTheNamedBean() throws Exception {
		// rpc sets the request ID to "clusterConfiguration.getNodeName", and the response echoes
		// it. The call on the bean returns "node1".
		final RPCResponse response = reply(rpc("clusterConfiguration", "getNodeName"), RPCResponse.class);
		assertEquals(RPCRequestID.createRPCRequestID("clusterConfiguration.getNodeName"), response.getRPCRequestID());
		assertSame(Status.OK(), response.getStatus());
		assertEquals("node1", response.getReturnValue());
	}

	@Test
	public void rpcRequestErrorsAreAnsweredKO() throws Exception {
		final RPCResponse noMethod = reply(rpc("clusterConfiguration", "noSuchMethod"), RPCResponse.class);
		assertSame(Status.KO(), noMethod.getStatus());
		assertTrue(noMethod.getReason().contains("public method does not exist"));
		// With a null bean, concatenation makes the request ID "null.getNodeName" and no bean name
		// is set.
		final RPCResponse noBean = reply(rpc(null, "getNodeName"), RPCResponse.class);
		assertSame(Status.KO(), noBean.getStatus());
		assertEquals("BeanName is missing", noBean.getReason());
	}

	@Test
	public void administrativeMessageReachesItsListener() throws Exception {
		final AdministrativeMessage message = new AdministrativeMessage();
		message.setAdministrativeMessageID("AD1");
		message.setAction("reload");
		// No reply is awaited here; the message goes to a listener bean, which the test then
		// polls.
		harness.send("trader1", message);

		final InMemoryAdministrativeMessageListener listener = harness.getBean(InMemoryAdministrativeMessageListener.class);
		// Polls every 10 ms for up to 5 seconds. If nothing arrives, get(0) below throws
		// IndexOutOfBoundsException instead of failing an assertion.
		final long end = System.currentTimeMillis() + 5000;
		while (listener.getMessages().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals("reload", listener.getMessages().get(0).getAction());
		// The test never set the routing, yet the listener sees trader1 as sender sub ID, set on
		// the way through the server.
		assertEquals(UserID.createUserID("trader1"), listener.getMessages().get(0).getMessageRouting().getSenderSubID());
	}

	@Test
	public void customMessageReachesItsTarget() throws Exception {
		final CustomMessage message = new CustomMessage();
		// Only the target sub ID is set. Delivery to trader2 is checked by awaiting on trader2's
		// peer.
		message.getMessageRouting().setTargetSubID(UserID.createUserID("trader2"));
		message.setCustomField("Note", "hi");
		harness.send("trader1", message);
		assertEquals("hi", harness.await(trader2, CustomMessage.class, 5000).getCustomField("Note"));
	}

	@Test
	public void supervisionRequestIsAccepted() throws Exception {
		final SupervisionRequest request = new SupervisionRequest();
		request.setSVReqID("SV1");
		// trader1 asks to supervise trader2; the report echoes "SV1" with the status ACTIVE.
		request.setSupervisorID(UserID.createUserID("trader1"));
		request.setSupervisedIDs(Collections.singletonList(UserID.createUserID("trader2")));
		final SupervisionReport report = reply(request, SupervisionReport.class);
		assertEquals("SV1", report.getSVReqID());
		assertSame(SupervisionStatus.ACTIVE(), report.getSupervisionStatus());
	}

	@Test
	public void supervisionCancelWithoutRequestIDIsRejected() throws Exception {
		final SupervisionCancelRequest request = new SupervisionCancelRequest();
		// Only the supervisor is set and the request ID is left out, which makes the report
		// REJECTED.
		request.setSupervisorID(UserID.createUserID("trader1"));
		assertSame(SupervisionStatus.REJECTED(), reply(request, SupervisionReport.class).getSupervisionStatus());
	}

	@Test
	public void negotiationStateChangeShowsInTheSnapshotsOfTheInstrument() throws Exception {
		final NegotiationID id = NegotiationID.createNegotiationID("NEG1");
		// assertSame on the snapshot's state after the round trip holds only if
		// createNegotiationState returns one shared instance per char.
		final NegotiationState open = NegotiationState.createNegotiationState('1');
		final ChangeNegotiationStateReport report = reply(negotiation("N1", "DE0002", id, open), ChangeNegotiationStateReport.class);
		assertEquals("N1", report.getCNSReqID());
		assertSame(ChangeNegotiationStateStatus.OK(), report.getStatus());
		// A new market data request for DE0002 returns a snapshot that carries the negotiation ID
		// and state just set.
		final MarketDataSnapshot mds = snapshot("DE0002", "md1");
		assertEquals(id, mds.getNegotiationID());
		assertSame(open, mds.getNegotiationState());

		// "NOPE" names no known instrument, so the change is answered KO.
		assertSame(ChangeNegotiationStateStatus.KO(), reply(negotiation("N2", "NOPE", id, open), ChangeNegotiationStateReport.class).getStatus());

		// the JMX operation, with no transaction running
		final NegotiationState closed = NegotiationState.createNegotiationState('2');
		// Invokes the NegotiationController MBean on the platform MBean server. The signature
		// array must list the parameter class names in the same order as the arguments.
		ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(STTPJmxConstants.DOMAIN + ":type=NegotiationController"),
				"changeNegotiationState", new Object[] { SecurityID.createSecurityID("DE0002"), id, closed },
				new String[] { SecurityID.class.getName(), NegotiationID.class.getName(), NegotiationState.class.getName() });
		// A new MDReqID, "md2", lets snapshot tell this reply apart from earlier snapshots of the
		// same instrument.
		assertSame(closed, snapshot("DE0002", "md2").getNegotiationState());
	}

	/**
	 * Builds a change request that names the instrument by its security ID alone.
	 */
	private static ChangeNegotiationStateRequest negotiation(String reqID, String security, NegotiationID id, NegotiationState state) {
		final ChangeNegotiationStateRequest request = new ChangeNegotiationStateRequest();
		request.setCNSReqID(reqID);
		request.setSecurityDefinition(STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID(security)));
		request.setNegotiationID(id);
		request.setNegotiationState(state);
		return request;
	}

	/**
	 * The snapshot that a new market data request of the trader is answered with.
	 */
	private static MarketDataSnapshot snapshot(String security, String mdReqID) throws Exception {
		final MarketDataRequest request = STMessageFactory.newMarketDataRequest(STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID(security)));
		request.setMDReqID(MDReqID.createMDReqID(mdReqID));
		MarketDataSnapshot mds = reply(request, MarketDataSnapshot.class);
		// Earlier snapshots for the same instrument may still be waiting for trader1, so replies
		// are skipped until one echoes this request's MDReqID. Each await waits up to 5000 ms.
		while (!request.getMDReqID().equals(mds.getMDReqID())) {
			mds = harness.await(trader, MarketDataSnapshot.class, 5000);
		}
		return mds;
	}

	private static ChatAction chat(ChatActionType type, ConversationID conversationID, String clientConversationID) {
		final ChatAction action = new ChatAction();
		// The ID joins the type's string form and the client ID with a dash. A null client ID
		// becomes the text "null".
		action.setChatActionID(type + "-" + clientConversationID);
		action.setType(type);
		action.setSubject("desk");
		action.setConversationID(conversationID);
		// The client ID is set only when given, so CHAT, INVITE and LEAVE actions carry just the
		// server's conversation ID.
		if (clientConversationID != null) {
			action.setClientConversationID(ClientConversationID.createClientConversationID(clientConversationID));
		}
		return action;
	}

	private static RPCRequest rpc(String bean, String method) {
		final RPCRequest request = new RPCRequest();
		// The ID is the bean and method joined by a dot, and the response is expected to echo it.
		request.setRPCRequestID(RPCRequestID.createRPCRequestID(bean + "." + method));
		request.setBeanName(bean);
		request.setMethod(method);
		return request;
	}

	/**
	 * Sent as trader1 and awaited on trader1's peer for up to 5000 ms.
	 */
	private static <T extends Message> T reply(Message request, Class<T> type) throws Exception {
		harness.send("trader1", request);
		return harness.await(trader, type, 5000);
	}
}
