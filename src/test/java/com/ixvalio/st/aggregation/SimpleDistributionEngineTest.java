/*
 * Drives a SimpleDistributionEngine through requests, cancels and source snapshots, and checks
 * what it sends out. The test object is the engine's invocation service, so sendMessage sorts
 * outgoing snapshots, reports, requests and cancels into queues and counts them down on a shared
 * latch. Each step calls prepare with the expected message count and then acts. waitForMessages
 * and checkReceivedMessagesCount then compare that count with what arrived plus the engine's
 * throttled items. CalculationGroupTest maps the CALCULATION_GROUP request field to source users
 * and shifts prices by the group number, and a worker subclass lets sendSourceSnapshot wait until
 * each snapshot is processed.
 */
package com.ixvalio.st.aggregation;

import ch.qos.logback.classic.Level;

import com.ixvalio.ibus.IBusRegistry;
import com.ixvalio.ibus.aggregation.AggregationController;
import com.ixvalio.ibus.aggregation.MarketDataDestinationProvider;
import com.ixvalio.ibus.aggregation.MarketDataWorkflowController;
import com.ixvalio.ibus.auth.AuthenticationProvider;
import com.ixvalio.ibus.blotter.ConversationBlotterProvider;
import com.ixvalio.ibus.blotter.OrderBlotterProvider;
import com.ixvalio.ibus.blotter.RequestForQuoteBlotterProvider;
import com.ixvalio.ibus.blotter.StrategyBlotterProvider;
import com.ixvalio.ibus.blotter.TradeBlotterProvider;
import com.ixvalio.ibus.checking.MessageCheckingProvider;
import com.ixvalio.ibus.compat.UserCompatibilityProvider;
import com.ixvalio.ibus.directory.DirectoryProvider;
import com.ixvalio.ibus.distribution.MarketDataDistributionProvider;
import com.ixvalio.ibus.enriching.MessageEnricher;
import com.ixvalio.ibus.execution.ExecutionController;
import com.ixvalio.ibus.execution.ExecutionProvider;
import com.ixvalio.ibus.feed.FeedProvider;
import com.ixvalio.ibus.holiday.HolidayProvider;
import com.ixvalio.ibus.instruments.InstrumentProvider;
import com.ixvalio.ibus.marketdata.MarketDataGroup;
import com.ixvalio.ibus.marketdata.MarketDataGroupFactory;
import com.ixvalio.ibus.marketdata.MarketDataGroupListener;
import com.ixvalio.ibus.orchestration.OrderOrchestrationController;
import com.ixvalio.ibus.orchestration.OrderOrchestrationHandler;
import com.ixvalio.ibus.orchestration.RFQOrchestrationController;
import com.ixvalio.ibus.orchestration.RFQOrchestrationHandler;
import com.ixvalio.ibus.orchestration.StrategyOrchestrationController;
import com.ixvalio.ibus.ordercontrol.MatchingProvider;
import com.ixvalio.ibus.ordercontrol.OrderController;
import com.ixvalio.ibus.peer.PeeringController;
import com.ixvalio.ibus.pegging.PeggingController;
import com.ixvalio.ibus.remoting.RemotingController;
import com.ixvalio.ibus.replication.NodeController;
import com.ixvalio.ibus.rfq.RFQController;
import com.ixvalio.ibus.rfq.RFQExpirationProvider;
import com.ixvalio.ibus.routing.DistributionProvider;
import com.ixvalio.ibus.spread.SpreadProvider;
import com.ixvalio.ibus.stp.StpController;
import com.ixvalio.ibus.tradingsession.TradingSessionProvider;
import com.ixvalio.ibus.txn.TxnController;
import com.ixvalio.ibus.workflow.OrderWorkflowController;
import com.ixvalio.ibus.workflow.RFQWorkflowController;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.DepthType;
import com.ixvalio.messages.fields.MDEntryID;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.MDRequestType;
import com.ixvalio.messages.fields.PeerID;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Profile;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.fields.Trigger;
import com.ixvalio.messages.fields.UserGroupID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.User;
import com.ixvalio.messages.structures.UserStatusList;
import com.ixvalio.messages.structures.UserStatusListRequest;
import com.ixvalio.messaging.ConflatedMarketDatasFilter;
import com.ixvalio.messaging.peer2peer.Peer;
import com.ixvalio.services.BaseInvokationService;
import com.ixvalio.st.common.data.PeerDesc;
import com.ixvalio.st.common.data.utils.MarketDataSnapshotUtil;
import com.ixvalio.util.STTPThreadFactory;
import com.ixvalio.util.UID;
import com.ixvalio.util.concurrent.ConcurrentHashListSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.TestCase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JUnit 3 creates one instance per test method, so the instance fields below start fresh for each
 * test. The static trace flag and CalculationGroupTest's static tables are shared by every test in
 * the run.
 */
public class SimpleDistributionEngineTest extends TestCase implements BaseInvokationService {
	protected Logger log;
	protected SimpleDistributionEngine tested;

	/**
	 * Parent group given to source users by createSourceUser before they are restated to the
	 * engine.
	 */
	private final UserGroupID sourceGroup = UserGroupID.createUserGroupID("Sources");

	/**
	 * Custom field keys stamped on every snapshot built here. ID is unique per snapshot and lets
	 * checkReceivedSequence find its delivered copies. IX is the per source and security sequence
	 * number from incrementAndGetMdsIndex.
	 */
	private static final String CF_MDS_ID = "ID";
	private static final String CF_MDS_INDEX = "IX";
	/**
	 * Subscriber users. The calculation group they land in comes from each request's
	 * CALCULATION_GROUP field, not from the user.
	 */
	protected final UserID peter = UserID.createUserID("PTK");
	protected final UserID kim = UserID.createUserID("KDV");
	protected final UserID petra = UserID.createUserID("PMU");
	protected final UserID david = UserID.createUserID("DAV");
	protected final UserID papy = UserID.createUserID("PAP");
	protected final SecurityID eurUSD = SecurityID.createSecurityID("EURUSDSP");
	protected final SecurityID eurGBP = SecurityID.createSecurityID("EURGBPSP");
	protected final SecurityID eurNOK = SecurityID.createSecurityID("EURNOKSP");
	protected final SecurityID usdGBP = SecurityID.createSecurityID("USDGBPSP");
	/**
	 * Source users. setUp restates the first two and binds them to calculation groups 1, 2 and 12
	 * in CalculationGroupTest's table.
	 */
	protected final UserID source1 = UserID.createUserID("SRC1");
	protected final UserID source2 = UserID.createUserID("SRC2");
	protected final UserID source3 = UserID.createUserID("SRC3");
	/**
	 * Custom field that unsubscribe puts on every cancel. testMarketDataReport expects the engine
	 * to copy it back onto the report answering that cancel.
	 */
	private static final String CF_KEY_CMRequest = "CustomField_KEY_CancelMarketDataRequest";
	private static final String CF_VALUE_CMRequest = "CustomField_VALUE_CancelMarketDataRequest";
	/**
	 * Request and snapshot custom field holding the calculation group number. CalculationGroupTest
	 * casts it to Integer, so createMDR must store an int, not a string.
	 */
	private static final String CF_CALCULATION_GROUP = "CALCULATION_GROUP";

	/**
	 * Per source, then per security, counters behind CF_MDS_INDEX, so each stream's snapshots
	 * carry 1, 2, 3 and so on in the order they were built.
	 */
	private final ConcurrentHashMap<UserID, ConcurrentHashMap<SecurityID, AtomicInteger>> mdsIndex = new ConcurrentHashMap<UserID, ConcurrentHashMap<SecurityID, AtomicInteger>>();

	/**
	 * Expected total for the current step. prepare sets it, and both checkReceivedMessagesCount
	 * and checkReceivedSequence compare against it.
	 */
	private int waitedMessageCount;
	/**
	 * Counted down once per delivered snapshot and per report, and per outgoing request or cancel
	 * only when checkOutgoingMDR is set. prepare replaces it. Its initial count of zero means a
	 * wait made before any prepare returns at once.
	 */
	protected CountDownLatch messageLatch = new CountDownLatch(0);
	/**
	 * Every source snapshot fed in by this test, in order. prepare never clears it, so
	 * checkReceivedSequence scans them all, but only those with a delivered copy in receivedMDS
	 * add to its count.
	 */
	private final Queue<MarketDataSnapshot> sentMDS = new ConcurrentLinkedQueue<MarketDataSnapshot>();
	/**
	 * Clones of snapshots delivered to subscribers since the last prepare, filled only while
	 * storeMDS is true.
	 */
	private final Queue<MarketDataSnapshot> receivedMDS = new ConcurrentLinkedQueue<MarketDataSnapshot>();
	/**
	 * Delivered snapshot count keyed by the name of the delivering thread. outputThreadStatistics
	 * logs it to show how deliveries spread over the engine's threads.
	 */
	private final Map<String, AtomicInteger> distributionThreadStats = new ConcurrentHashMap<String, AtomicInteger>();
	/**
	 * Turned off by testMultithreaded2 so that thousands of snapshots are only counted, not cloned
	 * and kept. While it is off, sendSourceSnapshot and the hand-built sends also skip sentMDS.
	 */
	private boolean storeMDS = true;
	/**
	 * Delivered snapshot count since the last prepare. Unlike receivedMDS, it is kept even when
	 * storeMDS is off.
	 */
	private final AtomicInteger receivedMDSCount = new AtomicInteger();
	/**
	 * Reports the engine sent since the last prepare, each cloned on receipt. The two queues below
	 * do the same for outgoing requests and cancels.
	 */
	private final Queue<MarketDataReport> receivedMDP = new ConcurrentLinkedQueue<MarketDataReport>();
	private final Queue<MarketDataRequest> receivedMDR = new ConcurrentLinkedQueue<MarketDataRequest>();
	private final Queue<CancelMarketDataRequest> receivedCMDR = new ConcurrentLinkedQueue<CancelMarketDataRequest>();
	/**
	 * Set only by the two filter tests. When present, delivered snapshots go through it, and those
	 * it lets pass reach normalReceiveMDS through myPeer instead of directly.
	 */
	private ConflatedMarketDatasFilter filter;
	/**
	 * Peer handed to the filter, so that snapshots the filter passes come back into
	 * normalReceiveMDS.
	 */
	private final Peer myPeer = new MyPeer();
	/**
	 * Logs each sent and received message when true. Because it is static, a value set by one test
	 * stays for later tests in the same run.
	 */
	static boolean trace = false;

	//Throttling guard is used to wait until a source snapshot has gone through the calculation group worker.
	//for this we:
	// 1/ install a test extension of the calculation group multi session worker into the tested engine
	// 2/ the latter counts down this throttling guard latch whenever it has processed a source snapshot
	// 3/ in sendSourceSnapshot, wait for the latch if that was requested by the test
	CountDownLatch throttlingGuard;
	/**
	 * When true, outgoing requests and cancels count toward the latch and toward the expected
	 * total. Only testUpdateRequest2 sets it.
	 */
	boolean checkOutgoingMDR;
	/**
	 * Named constant passed as the preventThrottling argument of sendSourceSnapshot, so the call
	 * sites read as intended.
	 */
	private static final boolean PREVENT_THROTTLING = true;

	/**
	 * Worker installed by setUp in place of the engine's own calculation group worker. It does
	 * what the parent does, then signals the throttling guard once a snapshot has been processed.
	 */
	public class TestSdeThrottlingMultiSessionsBlockingQueue extends SimpleDistributionEngine.SdeThrottlingMultiSessionsBlockingQueue
	{
		public TestSdeThrottlingMultiSessionsBlockingQueue(final SimpleDistributionEngine sdet)
		{
			// The parent is an inner class of SimpleDistributionEngine, so this qualified super
			// call binds the new worker to the engine passed in, which must be the engine under
			// test.
			sdet.super();
		}

		@Override
		protected void process(final MarketDataSnapshot mds, final MarketDataGroup mdGroup) {
			// The guard is released only after the parent's processing has returned, so a waiting
			// sendSourceSnapshot resumes once the work is done. The null check covers sends made
			// without a guard.
			super.process(mds, mdGroup);
			if (SimpleDistributionEngineTest.this.throttlingGuard != null)
				SimpleDistributionEngineTest.this.throttlingGuard.countDown();
		}
	}
	/**
	 * Builds a fresh engine per test and wires it to this object, to the calculation group factory
	 * and registry defined below, and to the guard-signalling worker.
	 */
	@Override
	protected void setUp() throws Exception {
		// Logger named after the running test method, so each test's output is grouped under its
		// own name.
		log = LoggerFactory.getLogger(getName());
		log.info("------------------------------------------- " + getName() + " -------------------------------------------");
		// Set before anything here calls UID.next, which supplies the MDReqIDs and snapshot IDs
		// used by the tests.
		UID.setMethod("ALPHA");
		// All collaborators, including the custom worker, are handed to the engine before start is
		// called.
		tested = new SimpleDistributionEngine();
		tested.setBaseInvokationService(this);
		tested.setMarketDataGroupFactory(new MarketDataGroupFactoryTest());
		tested.setIBusRegistry(new IBusRegistryTest());
		final TestSdeThrottlingMultiSessionsBlockingQueue queue = new TestSdeThrottlingMultiSessionsBlockingQueue(tested);
		tested.setCalculationGroupMultiSessionWorker(queue);
		tested.start();
		// Restating both sources as users of the Sources group makes them known to the engine
		// before any test subscribes. The second argument is the gateway restate, left null here
		// and given for real in testSourceRestate.
		tested.onUserRestate(createSourceUser(source1), null);
		tested.onUserRestate(createSourceUser(source2), null);
		// Static table read by CalculationGroupTest: group 1 uses source1, group 2 uses source2,
		// and group 12 uses both, so a group 12 request yields two outgoing requests. Being
		// static, it is shared by all tests, and setUp makes these puts again before each one.
		CalculationGroupTest.sourcesByGroup.put(1, source1);
		CalculationGroupTest.sourcesByGroup.put(2, source2);
		CalculationGroupTest.sourcesByGroup.put(12, source1);
		CalculationGroupTest.sourcesByGroup.put(12, source2);//double + corresponding customOutgoingRequest mimics the case where the same user is authorized to view multiple eurUSD and eurGBP security from the same counterparty
	}

	/**
	 * Builds a source user whose display name is LP- followed by the ID, placed under the Sources
	 * parent group.
	 */
	private User createSourceUser(final UserID source) {
		final User user = STMessageFactory.newUser(source, "LP-"+source.getValue());
		user.setParentID(sourceGroup);
		return user;
	}

	/**
	 * JUnit 3 runs this after every test, pass or fail, so the engine started in setUp is always
	 * stopped.
	 */
	protected void tearDown() throws Exception {
		tested.stop();
		log.info("-----------------------------------------------------------------------------------------------------------------");
	}

	/**
	 * With a hash-based filter, identical consecutive snapshots are expected to collapse. After
	 * the subscription step, four guarded fixed-price sends and one random-price send must yield
	 * two deliveries. The guard makes each send wait for the worker, so any reduction comes from
	 * the filter rather than from engine throttling.
	 */
	public void testSend2SameRatesFromSameSourcesFilter() {
		filter = new ConflatedMarketDatasFilter();
		filter.setMarketDataHashCodeCalculator(new ConflatedMarketDatasFilter.DefaultHashCodeCalculator());
		filter.start();

		prepare(1);
		subscribe(eurUSD, peter, 1);
		waitForMessages();

		prepare(2);
		//Identical rates after the first one must be filtered
		//The last identical rate must still be sent for correct SimpleDistributionEngine functioning
		for (int i=0 ;i < 4 ; i++) {
			sendSourceSnapshot(eurUSD, source1, false, 3, PREVENT_THROTTLING);

		}
		sendSourceSnapshot(eurUSD, source1, true, 3);
		waitForMessages();
		checkReceivedMessagesCount();
		checkReceivedSequence();
		filter.stop();

	}

	/**
	 * With no hash calculator, the filter is expected to pass everything. Four guarded sends and
	 * one unguarded send, all with random prices (the three-argument overload always generates
	 * prices), give five deliveries.
	 */
	public void testSend2SameRatesFromSameSourcesDoNotFilter() {
		filter = new ConflatedMarketDatasFilter();
		filter.setMarketDataHashCodeCalculator(null);
		filter.start();

		prepare(1);
		subscribe(eurUSD, peter, 1);
		waitForMessages();

		prepare(5);
		for (int i = 0; i < 4; i++) {
			sendSourceSnapshot(eurUSD, source1, true);
		}
		sendSourceSnapshot(eurUSD, source1);
		waitForMessages();
		checkReceivedMessagesCount();
		checkReceivedSequence();
	}

	/**
	 * prepare runs after subscribe and clears the subscription's report and empty snapshot,
	 * leaving one expected message for the single source snapshot.
	 */
	public void testSimpleReceive() {
		subscribe(eurUSD, peter, 1);
		prepare(1);

		sendSourceSnapshot(eurUSD, source1);
		waitForMessages();
		checkReceivedMessagesCount();
		checkReceivedSequence();

	}

	/**
	 * Peter holds group 1 on eurUSD and group 2 on eurGBP: two user subscriptions, two securities
	 * and two source subscriptions. A stream session appears with each delivered stream, and
	 * disconnecting the user must bring every count back to zero.
	 */
	public void testUserDisconnection() {

		assertEquals(0, tested.getUserSubscriptionCount());
		assertEquals(0, tested.getCurrentSecurityCount());
		assertEquals(0, tested.getSourceSubscriptionCount());

		subscribe(eurUSD, peter, 1);
		subscribe(eurGBP, peter, 2);

		assertEquals(2, tested.getUserSubscriptionCount());
		assertEquals(2, tested.getCurrentSecurityCount());
		assertEquals(2, tested.getSourceSubscriptionCount());

		prepare(1);
		sendSourceSnapshot(eurUSD, source1);
		waitForMessages();
		assertEquals(1, tested.getUserMDSStreamSessionCount());
		checkReceivedMessagesCount();
		checkReceivedSequence();

		prepare(1);
		sendSourceSnapshot(eurGBP, source2);
		waitForMessages();
		assertEquals(2, tested.getUserMDSStreamSessionCount());
		checkReceivedMessagesCount();
		checkReceivedSequence();

		final User user = STMessageFactory.newUser(peter, "User-"+peter.getValue());
		tested.onUserDisconnection(user);

		assertEquals(0, tested.getUserSubscriptionCount());
		assertEquals(0, tested.getUserMDSStreamSessionCount());
		assertEquals(0, tested.getCurrentSecurityCount());
		assertEquals(0, tested.getSourceSubscriptionCount());
	}

	/**
	 * Peter's group 1 subscribes only source1, so the source2 snapshot must produce nothing and
	 * the expected total stays at one.
	 */
	public void testSendFromTwoSources() {
		subscribe(eurUSD, peter, 1);
		prepare(1);

		sendSourceSnapshot(eurUSD, source1);
		sendSourceSnapshot(eurUSD, source2);
		waitForMessages();
		checkReceivedMessagesCount();
		checkReceivedSequence();

	}

	/**
	 * 500 rounds over three securities, all in group 1 and all from source1, give 1500 deliveries.
	 * The sequence check then confirms their order.
	 */
	public void testMultiSubscribe() {
		subscribe(eurUSD, peter, 1);
		subscribe(eurGBP, peter, 1);
		subscribe(eurNOK, peter, 1);

		final int max = 500;
		prepare(max*3);
		for (int i=0 ; i!=max ; i++) {
			sendSourceSnapshot(eurUSD, source1);
			sendSourceSnapshot(eurGBP, source1);
			sendSourceSnapshot(eurNOK, source1);
		}

		waitForMessages();
		checkReceivedMessagesCount();
		checkReceivedSequence();

	}

	/**
	 * Two users share one MDReqID on the same security. Each of the ten guarded snapshots reaches
	 * both, giving twenty deliveries.
	 */
	public void testMultiSubscribeSameMDReqID() {
		subscribe(eurUSD, peter, MDReqID.createMDReqID(getName()), false, 1);
		subscribe(eurUSD, petra, MDReqID.createMDReqID(getName()), false, 1);

		final int max = 10;
		prepare(max*2);
		for (int i=0 ; i!=max ; i++) {
			sendSourceSnapshot(eurUSD, source1, PREVENT_THROTTLING);
		}

		waitForMessages();
		checkReceivedMessagesCount();
		checkReceivedSequence();
	}

	/**
	 * Three requests on eurUSD: peter in groups 1 and 2, and petra in group 1. That makes one
	 * security and two source subscriptions, source1 for group 1 and source2 for group 2.
	 */
	public void testSubscribeUnsubscribe() {

		assertEquals(0, tested.getUserSubscriptionCount());
		assertEquals(0, tested.getCurrentSecurityCount());
		assertEquals(0, tested.getSourceSubscriptionCount());

		final MarketDataRequest mdr1 = subscribe(eurUSD, peter, 1);
		final MarketDataRequest mdr2 = subscribe(eurUSD, peter, 2);
		final MarketDataRequest mdr3 = subscribe(eurUSD, petra, 1);

		//check that isSubscribed methods are working as expected
		assertTrue(tested.isSubscribed(mdr1));
		// A copy stripped of its MDReqID, and then of its sender, still counts as subscribed, so
		// isSubscribed matches it through the remaining fields. It stays true until the last
		// eurUSD request is cancelled.
		final MarketDataRequest mdrLess = (MarketDataRequest) mdr1.clone();
		assertTrue(tested.isSubscribed(mdrLess));
		mdrLess.setMDReqID(null);
		assertTrue(tested.isSubscribed(mdrLess));
		mdrLess.getMessageRouting().setSenderSubID(null);
		assertTrue(tested.isSubscribed(mdrLess));// I don't change the UserID when finding the incoming request from the MDReqID!
		assertTrue(tested.isSubscribed(mdr2));
		assertTrue(tested.isSubscribed(mdr3));

		assertEquals(3, tested.getUserSubscriptionCount());
		assertEquals(1, tested.getCurrentSecurityCount());
		assertEquals(2, tested.getSourceSubscriptionCount());

		Collection<MarketDataRequest> mdrs = tested.getAllMarketDataRequests();
		assertEquals(3, mdrs.size());
		assertTrue(mdrs.contains(mdr1));
		assertTrue(mdrs.contains(mdr2));
		assertTrue(mdrs.contains(mdr3));

		// source2 serves only group 2, so there is one delivery (mdr2), one calculation group
		// session and one stream session. source1 then reaches mdr1 and mdr3: two deliveries, two
		// group sessions and three stream sessions.
		prepare(1);
		sendSourceSnapshot(eurUSD, source2);
		waitForMessages();
		assertEquals(1, tested.getCalculationGroupQueueSessionCount());
		assertEquals(1, tested.getUserMDSStreamSessionCount());
		checkReceivedMessagesCount();
		checkReceivedSequence();
		prepare(2);
		sendSourceSnapshot(eurUSD, source1);
		waitForMessages();
		assertEquals(2, tested.getCalculationGroupQueueSessionCount());
		assertEquals(3, tested.getUserMDSStreamSessionCount());
		checkReceivedMessagesCount();
		checkReceivedSequence();

		// Cancelling mdr1 yields one report with status character 0. Petra keeps group 1 alive, so
		// source subscriptions stay at two while stream sessions drop to two.
		prepare(1);
		unsubscribe(mdr1.getMDReqID(), eurUSD, peter);
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDP.size());
		MarketDataReport mdp = receivedMDP.poll();
		assertEquals(mdr1.getMDReqID(), mdp.getMDReqID());
		assertEquals('0', mdp.getStatus().getValue());

		assertFalse(tested.isSubscribed(mdr1));
		assertTrue(tested.isSubscribed(mdrLess));
		assertEquals(2, tested.getUserSubscriptionCount());
		assertEquals(1, tested.getCurrentSecurityCount());
		assertEquals(2, tested.getSourceSubscriptionCount());
		assertEquals(2, tested.getUserMDSStreamSessionCount());

		mdrs = tested.getAllMarketDataRequests();
		assertEquals(2, mdrs.size());
		assertFalse(mdrs.contains(mdr1));
		assertTrue(mdrs.contains(mdr2));
		assertTrue(mdrs.contains(mdr3));


		// These sends are checked without a latch wait. The half-second pause inside
		// checkReceivedMessagesCount is what gives each delivery time to arrive.
		prepare(1);
		sendSourceSnapshot(eurUSD, source1);
		checkReceivedMessagesCount();
		prepare(1);
		sendSourceSnapshot(eurUSD, source2);
		checkReceivedMessagesCount();
		prepare(1);
		// Cancelling mdr2 removes the only group 2 request, so source subscriptions drop to one.
		unsubscribe(mdr2.getMDReqID(), eurUSD, peter);
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDP.size());
		mdp = receivedMDP.poll();
		assertEquals(mdr2.getMDReqID(), mdp.getMDReqID());
		assertEquals('0', mdp.getStatus().getValue());

		assertFalse(tested.isSubscribed(mdr2));
		assertTrue(tested.isSubscribed(mdrLess));
		assertEquals(1, tested.getUserSubscriptionCount());
		assertEquals(1, tested.getCurrentSecurityCount());
		assertEquals(1, tested.getSourceSubscriptionCount());
		assertEquals(1, tested.getUserMDSStreamSessionCount());


		prepare(1);
		sendSourceSnapshot(eurUSD, source1);
		checkReceivedMessagesCount();

		prepare(1);
		// Cancelling the last request clears every count, and a later source1 snapshot must then
		// produce no message at all.
		unsubscribe(mdr3.getMDReqID(), eurUSD, petra);
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDP.size());
		mdp = receivedMDP.poll();
		assertEquals(mdr3.getMDReqID(), mdp.getMDReqID());
		assertEquals('0', mdp.getStatus().getValue());

		assertFalse(tested.isSubscribed(mdr3));
		assertFalse(tested.isSubscribed(mdrLess));
		assertEquals(0, tested.getUserSubscriptionCount());
		assertEquals(0, tested.getCurrentSecurityCount());
		assertEquals(0, tested.getSourceSubscriptionCount());

		prepare(0);
		sendSourceSnapshot(eurUSD, source1);
		checkReceivedMessagesCount();

		mdrs = tested.getAllMarketDataRequests();
		assertEquals(0, mdrs.size());
		assertEquals(0, tested.getCalculationGroupQueueSessionCount());
		assertEquals(0, tested.getUserMDSStreamSessionCount());
	}

	/**
	 * A new subscription with no source data yet gets its report and an empty snapshot: two
	 * messages.
	 */
	public void testEmptySnapshotAtSubscription() {
		prepare(2);
		subscribe(eurUSD, peter, 1);
		waitForMessages();
		checkReceivedMessagesCount();
		final MarketDataSnapshot mds = receivedMDS.iterator().next();
		assertTrue(isEmpty(mds));
	}

	public void testLastvalueCache() {
		//assert that the lastValue cache only applies to new subscriptions  against the same snapshots composition
		sendSourceSnapshot(eurUSD, source1);

		prepare(2);
		subscribe(eurUSD, petra, 1);
		waitForMessages();
		checkReceivedMessagesCount();
		MarketDataSnapshot mds = receivedMDS.iterator().next();
		assertTrue(isEmpty(mds));//the lastValue cache was not yet updated

		// Peter subscribes to group 2 and source2 sends. The expected messages are one report, one
		// empty initial snapshot and one priced snapshot, and the queue must hold the empty one
		// first.
		prepare(3);
		subscribe(eurUSD, peter, 2);
		sendSourceSnapshot(eurUSD, source2);

		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDP.size());	//One MDP for the new subscription
		assertEquals(2, receivedMDS.size());
		assertTrue(isEmpty(receivedMDS.poll()));
		assertFalse(isEmpty(receivedMDS.poll()));
	}

	/**
	 * After petra received data and then unsubscribed, a new subscriber's initial snapshot is
	 * still expected to be empty.
	 */
	public void testLastvalueCacheWithUnsubscribe() {
		prepare(2);
		final MDReqID petraID = subscribe(eurUSD, petra, 1).getMDReqID();
		waitForMessages();
		checkReceivedMessagesCount();
		MarketDataSnapshot mds = receivedMDS.poll();
		assertTrue(isEmpty(mds));// Lastvalue not set

		prepare(1);
		sendSourceSnapshot(eurUSD, source1);
		waitForMessages();
		checkReceivedMessagesCount();
		mds = receivedMDS.poll();
		assertFalse(isEmpty(mds));// Lastvalue set

		unsubscribe(petraID, eurUSD, petra);// This should  NOT delete the lastvalue cache for the newly-modified MDS structure

		prepare(2);
		subscribe(eurUSD, peter, 1);
		waitForMessages();
		checkReceivedMessagesCount();
		mds = receivedMDS.iterator().next();
		assertTrue(isEmpty(mds));//the lastValue cache was not yet updated
	}

	/**
	 * Subscribing, cancelling and subscribing again each give one report and one empty snapshot,
	 * even though source1 sent data beforehand. The cancel's own report is cleared by the second
	 * prepare.
	 */
	public void testLastvalueCacheTwice() {
		sendSourceSnapshot(eurUSD, source1);

		prepare(2);
		MDReqID id = subscribe(eurUSD, peter, 1).getMDReqID();
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDS.size());
		MarketDataSnapshot mds = receivedMDS.poll();
		assertTrue(isEmpty(mds));
		assertEquals(1, receivedMDP.size());

		unsubscribe(id, eurUSD, peter);

		prepare(2);
		id = subscribe(eurUSD, peter, 1).getMDReqID();
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDP.size());
		assertEquals(1, receivedMDS.size());
		mds = receivedMDS.poll();
		assertTrue(isEmpty(mds));
	}

	/**
	 * Expects a request to source1 on subscription, no request or report when that source logs off
	 * as a liquidity provider, and a new request to source1 once it is restated with a gateway
	 * restate.
	 */
	public void testSourceRestate() {
		assertEquals(0, tested.getSourceSubscriptionCount());

		prepare(2);
		subscribe(eurUSD, peter, 1);
		assertEquals(1, tested.getUserSubscriptionCount());
		assertEquals(1, tested.getSourceSubscriptionCount());
		waitForMessages();
		checkReceivedMessagesCount();
		MarketDataReport report = receivedMDP.poll();
		assertNotNull(report);
		MarketDataSnapshot firstEmptyMDS = receivedMDS.poll();
		assertEquals(0, firstEmptyMDS.getBidEntryCount());
		assertEquals(0, firstEmptyMDS.getOfferEntryCount());
		// Outgoing requests are queued in receivedMDR even though checkOutgoingMDR is off. They
		// just do not count toward the latch.
		MarketDataRequest initialMdr = receivedMDR.poll();
		assertEquals(source1, initialMdr.getMessageRouting().getTargetSubID());


		User source1User = createSourceUser(source1);
		source1User.setProfile(Profile.LIQUIDITY_PROVIDER());
		tested.onUserDisconnection(source1User);
		assertTrue(receivedMDR.isEmpty());
		assertTrue(receivedMDP.isEmpty());
		tested.onUserRestate(source1User, STMessageFactory.newGatewayRestate(false));
		initialMdr = receivedMDR.poll();
		assertEquals(source1, initialMdr.getMessageRouting().getTargetSubID());
	}

	/**
	 * Two group 1 subscriptions by the same user, each with its own generated MDReqID. One source
	 * snapshot is expected to reach both, for two messages.
	 */
	public void testDoubleSubscribe() {
		subscribe(eurUSD, peter, 1);
		subscribe(eurUSD, peter, 1);

		prepare(2);

		sendSourceSnapshot(eurUSD, source1);
		waitForMessages();
		checkReceivedMessagesCount();
		checkReceivedSequence();
	}

	/**
	 * An MDReqID that peter reuses for another security is refused with a KO report naming that
	 * ID. The same ID sent by petra is accepted, so a duplicate ID is only refused within one
	 * user.
	 */
	public void testSameMDReqID() {
		prepare(2);
		final MarketDataRequest first = subscribe(eurUSD, peter, 1);
		final  MDReqID firstMDReqID = first.getMDReqID();
		waitForMessages();
		checkReceivedMessagesCount();
		MarketDataSnapshot mds = receivedMDS.iterator().next();
		assertTrue(isEmpty(mds));
		final MarketDataReport mdp = receivedMDP.iterator().next();
		assertEquals(Status.OK(), mdp.getStatus());
		assertEquals(peter, mdp.getMessageRouting().getTargetSubID());

		prepare(1);
		subscribe(eurGBP, peter, firstMDReqID, false, 1);
		waitForMessages();
		checkReceivedMessagesCount();
		final MarketDataReport mdp1 = receivedMDP.iterator().next();
		assertEquals(Status.KO(), mdp1.getStatus());
		assertTrue(mdp1.getReason().contains(firstMDReqID.getValue()));
		assertEquals(peter, mdp1.getMessageRouting().getTargetSubID());

		prepare(2);
		subscribe(eurNOK, petra, firstMDReqID, false, 1);
		waitForMessages();
		checkReceivedMessagesCount();
		final MarketDataSnapshot mds1 = receivedMDS.iterator().next();
		assertTrue(isEmpty(mds1));
		assertEquals(petra, mds1.getMessageRouting().getTargetSubID());
		final MarketDataReport mdp2 = receivedMDP.iterator().next();
		assertEquals(Status.OK(), mdp2.getStatus());
		assertEquals(petra, mdp2.getMessageRouting().getTargetSubID());
	}

	/**
	 * Re-sending a request with the same MDReqID updates it. Here conflation is switched on, and
	 * the update yields two messages and a snapshot carrying the flag.
	 */
	public void testUpdateRequest() {
		final MarketDataRequest mdr = subscribe(eurUSD, peter, 1);

		prepare(1);
		sendSourceSnapshot(eurUSD, source1);
		waitForMessages();
		checkReceivedMessagesCount();
		checkReceivedSequence();

		MarketDataSnapshot last = receivedMDS.peek();
		// createMDR sets conflation only when it is true, so the first snapshot has the field
		// absent, not merely false.
		assertFalse(last.isSetConflationEnabled());

		//Update the request with conflation enabled
		prepare(2);
		subscribe(eurUSD, peter, mdr.getMDReqID(), true, 1);

		waitForMessages();
		checkReceivedMessagesCount();
		checkReceivedSequence();

		last = receivedMDS.peek();
		assertTrue(last.getConflationEnabled());//The updated request has conflation enabled
		// A second request from peter, in group 2 and without conflation. The loop below then
		// checks that only group 1 snapshots carry the flag.
		subscribe(eurUSD, peter, 2);

		// Now verify that only MDSs of calculation group 1 are sent with conflation enabled.
		prepare(2);
		sendSourceSnapshot(eurUSD, source1);
		sendSourceSnapshot(eurUSD, source2);
		waitForMessages();
		checkReceivedMessagesCount();
		for (final MarketDataSnapshot mds : receivedMDS) {
			// getCustomField returns an Object, so equals(1) compares it with a boxed Integer 1,
			// matching the int that createMDR stored.
			if (mds.getCustomField(CF_CALCULATION_GROUP).equals(1)) {
				assertTrue(mds.getConflationEnabled());
			} else {
				assertFalse(mds.getConflationEnabled());
			}
		}

	}
	
	/**
	 * With checkOutgoingMDR on, outgoing requests and cancels are part of each expected total. The
	 * first subscription therefore expects three: the report, the empty snapshot and the request
	 * to source1.
	 */
	public void testUpdateRequest2() {
		trace = false;
		checkOutgoingMDR = true;
		prepare(3);
		final MarketDataRequest kimMDR = subscribe(eurUSD, kim, 1);//will be used after to unsubscribe
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDR.size());
		MarketDataRequest mdr = receivedMDR.poll();
		assertEquals(source1, mdr.getMessageRouting().getTargetSubID());
		assertTrue(mdr.getVwapQuantities().isEmpty());

		prepare(1);
		sendSourceSnapshot(eurUSD, source1);
		waitForMessages();
		checkReceivedMessagesCount();

		// Peter joins group 1 with book depth. This gives two messages and no outgoing request,
		// because kim's group 1 request already subscribed source1.
		prepare(2);
		//subscribe with Book depth instead of vwap.
		MarketDataRequest mdr1 = createMDR(eurUSD, peter, MDReqID.createMDReqID("testUpdateRequest2"), false, 1);
		mdr1.setDepthType(DepthType.BOOK());
		tested.onMarketDataRequest(mdr1);
		waitForMessages();
		checkReceivedMessagesCount();
		checkReceivedSequence();
		MarketDataSnapshot last = receivedMDS.peek();
		assertEquals(Integer.valueOf(1), last.getCustomField(CF_CALCULATION_GROUP));
		assertEquals(0, receivedMDR.size());//no outgoing request because the calcGroup with id = 1 already has a source subscription

		// Re-sending the same MDReqID with group 2 and VWAP moves peter. Expected are a report, an
		// empty snapshot and one new request to source2, with no cancel since kim still uses
		// source1.
		prepare(3);
		//Update the request with vwap depth on calcGroup 2
		mdr1 = createMDR(eurUSD, peter, MDReqID.createMDReqID("testUpdateRequest2"), false, 2);
		mdr1.setDepthType(DepthType.VWAP());
		final List<Quantity> value = new ArrayList<Quantity>();
		value.add(Quantity.createQuantity("1M"));
		value.add(Quantity.createQuantity("2M"));
		value.add(Quantity.createQuantity("13M"));
		mdr1.setVwapQuantities(value);
		tested.onMarketDataRequest(mdr1);
		waitForMessages();
		checkReceivedMessagesCount();
		last = receivedMDS.peek();
		assertEquals(Integer.valueOf(2), last.getCustomField(CF_CALCULATION_GROUP));
		assertEquals(1, receivedMDS.size());	//Empty snapshot
		assertEquals(1, receivedMDR.size());	//Outgoing MDR
		assertEquals(0, receivedCMDR.size());
		final MarketDataRequest outmdr = receivedMDR.poll();
		assertEquals(source2, outmdr.getMessageRouting().getTargetSubID());

		// After the move, source1 reaches only kim and source2 reaches only peter, one delivery
		// each.
		prepare(1);
		sendSourceSnapshot(eurUSD, source1);
		waitForMessages();
		checkReceivedMessagesCount();

		prepare(1);
		sendSourceSnapshot(eurUSD, source2);
		waitForMessages();
		checkReceivedMessagesCount();

		// Cancelling kim drops the last group 1 user. Expected are kim's report and a cancel sent
		// to source1, with no snapshot.
		prepare(2);
		//Check that kim's source subscription is cancelled ( outgoing request )
		CancelMarketDataRequest outcmdr;
		unsubscribe(kimMDR.getMDReqID(), eurUSD, kim);
		waitForMessages();
		assertEquals(0, receivedMDS.size());	//No MDS is sent to user after unsubscribe
		assertEquals(1, receivedMDP.size());	//Unsubscribe report to user
		assertEquals(1, receivedCMDR.size());
		outcmdr = receivedCMDR.poll();
		assertEquals(source1, outcmdr.getMessageRouting().getTargetSubID());
	}

	/**
	 * Each security and source pair reaches exactly one user: eurUSD from source1 goes to peter,
	 * from source2 to kim; eurGBP from source1 goes to peter, from source2 to petra. 10000 rounds
	 * of four concurrent fixed-price, one-entry sends expect 40000 messages, with throttled items
	 * counted in place of undelivered ones.
	 */
	public void testMultithreaded() {
		subscribe(eurUSD, peter, 1);
		subscribe(eurGBP, peter, 1);
		subscribe(eurUSD, kim, 2);
		subscribe(eurGBP, petra, 2);

		final ExecutorService exec = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new STTPThreadFactory("testMultithreaded"));

		final int max = 10000;
		final int nbUsers = 4;
		prepare(max*nbUsers);
		final CountDownLatch count = new CountDownLatch(max*nbUsers);

		for (int i=0 ; i!=max ; i++) {
			exec.execute(new Runnable() {
				@Override
				public void run() {
					sendSourceSnapshot(eurUSD, source1, false, 1);
					count.countDown();

				}
			});
			exec.execute(new Runnable() {
				@Override
				public void run() {
					sendSourceSnapshot(eurUSD, source2, false, 1);
					count.countDown();
				}
			});
			exec.execute(new Runnable() {
				@Override
				public void run() {
					sendSourceSnapshot(eurGBP, source1, false, 1);
					count.countDown();
				}
			});
			exec.execute(new Runnable() {
				@Override
				public void run() {
					sendSourceSnapshot(eurGBP, source2, false, 1);
					count.countDown();
				}
			});
		}

		try
		{
			// Waits at most ten seconds for all sends to have been handed to the engine. The pause
			// inside checkReceivedMessagesCount then lets deliveries finish.
			count.await(10, TimeUnit.SECONDS);
		}
		catch(final InterruptedException exc) {
			log.error("Not all thread terminated: ", exc);
			exec.shutdownNow();
			fail();
		}

		exec.shutdownNow();

		// Check received message count.
		checkReceivedMessagesCount();

		// Output thread distribution statistics.
		outputThreadStatistics();
	}

	/**
	 * Runs sends, forced resends and snapshot reads concurrently and collects any Throwable.
	 * storeMDS is off, so only counts are kept. Each of 1000 rounds expects six messages: one each
	 * for eurUSD from source1, eurUSD from source2 and eurGBP from source1, two from the forced
	 * resends (both reach peter), and one for eurGBP from source2, 6000 in all.
	 */
	public void testMultithreaded2() {
		storeMDS = false;
		final MarketDataRequest mdrPeter = subscribe(eurUSD, peter, 1);
		subscribe(eurGBP, peter, 1);
		subscribe(eurUSD, kim, 2);
		subscribe(eurGBP, petra, 2);

		// Send a first snapshot to initialize everything.
		prepare(1);
		sendSourceSnapshot(eurUSD, source1);
		waitForMessages();

		// Start the actual multithreaded stuff.
		final ExecutorService exec = Executors.newFixedThreadPool(4, new STTPThreadFactory("testMultithreaded2"));

		final int max = 1000;
		prepare(max*6);
		final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());

		for (int i=0 ; i!=max ; i++) {
			exec.execute(new Runnable() {
				@Override
				public void run() {
					try
					{
						sendSourceSnapshot(eurUSD, source1, false, 1);
					}
					catch(Throwable th)
					{
						errors.add(th);
					}
				}
			});
			exec.execute(new Runnable() {
				@Override
				public void run() {
					try
					{
						sendSourceSnapshot(eurUSD, source2, false, 1);
					}
					catch(Throwable th)
					{
						errors.add(th);
					}
				}
			});
			exec.execute(new Runnable() {
				@Override
				public void run() {
					try
					{
						sendSourceSnapshot(eurGBP, source1, false, 1);
					}
					catch(Throwable th)
					{
						errors.add(th);
					}
				}
			});
			exec.execute(new Runnable() {
				@Override
				public void run() {
					try
					{
						// Execute a snapshotMarket operation that browses through all entries and computes some stuff.
						// We will check at the end that no concurrent modification exception
						// has been caught.
						final MarketDataSnapshot mds = tested.snapshotMarket(mdrPeter);
						if (mds != null)
						{
							// Compute sum of all bid/offer quantities.
							Quantity total = Quantity.ZERO;
							// Two passes, bids then offers, sum every quantity so that each entry
							// is touched while engine threads may be updating the snapshot. The
							// total itself is never checked.
							for(int b=0 ; b!=2 ; b++)
							{
								final List<MarketDataEntry> entries = (b == 0) ? mds.getBidEntries() : mds.getOfferEntries();
								for(final MarketDataEntry entry : entries)
								{
									if (entry != null)
									{
										total = total.addQuantity(entry.getQuantity());
									}
								}
							}
						}

						// Force resend of MDS for source1 and peter.
						tested.forceResendMarketDataSnapshot(eurUSD, source1);
						tested.forceResendMarketDataSnapshot(eurUSD, peter);
					}
					catch(Throwable th)
					{
						log.error("", th);
						errors.add(th);
					}
				}
			});
			exec.execute(new Runnable() {
				@Override
				public void run() {
					try
					{
						// Uses the default overload: three random-price entries per side and no
						// throttling guard.
						sendSourceSnapshot(eurGBP, source2);
					}
					catch(Throwable th)
					{
						errors.add(th);
					}
				}
			});
		}

		// Unlike testMultithreaded, this waits on the latch, which may end early without failing
		// when the remaining count equals the throttled items.
		waitForMessages();

		exec.shutdownNow();

		for(final Throwable th : errors)
		{
			log.error("Error in runnable: ", th);
		}

		assertTrue("No error must be caugh in runnables", errors.isEmpty());

		// Check received message count.
		checkReceivedMessagesCount();

		// Output thread distribution statistics.
		outputThreadStatistics();
	}

	/**
	 * Each of 10000 rounds subscribes one user per processor to eurUSD group 1, then disconnects
	 * them all at once from a pool of the same size. Engine logging is switched off to keep output
	 * small, and it is restored before each failure and at the end.
	 */
	public void testMultithreadedDisconnection() {
		final ch.qos.logback.classic.Logger loggerSDE = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("SimpleDistributionEngine");
		final Level origLevelSDE = loggerSDE.getLevel();
		loggerSDE.setLevel(Level.OFF);

		final ch.qos.logback.classic.Logger loggerMDS = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("SimpleDistributionEngine-MDSubscriptions");
		final Level origLevelMDS = loggerMDS.getLevel();
		loggerMDS.setLevel(Level.OFF);

		final int nbUser = Runtime.getRuntime().availableProcessors();
		final ExecutorService exec = Executors.newFixedThreadPool(nbUser);
		final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
		final List<User> users = new ArrayList<User>();
		for(int i=0 ; i<nbUser ; i++)
			users.add(STMessageFactory.newUser(UserID.createUserID("Test" + i), "Test" + i));

		for(int i=0 ; i<10000 ; i++) {

			final CountDownLatch count = new CountDownLatch(nbUser);
			for(int kkk=0 ; kkk<nbUser ; kkk++) {
				subscribe(eurUSD, users.get(kkk).getUserID(), 1);
			}

			for(int k=0 ; k<nbUser ; k++) {
				final int u = k;
				exec.execute(new Runnable() {
					@Override
					public void run() {
						try {
							tested.onUserDisconnection(users.get(u));
							count.countDown();
						} catch (final Throwable t) {
							errors.add(t);
						}
					}
				});
			}
			try
			{
				// Waits up to one second per round. A timeout is not treated as an error; only
				// caught Throwables are.
				count.await(1, TimeUnit.SECONDS);
			}
			catch(final InterruptedException exc) {
				log.error("Not all thread terminated: ", exc);
				loggerSDE.setLevel(origLevelSDE);
				loggerMDS.setLevel(origLevelMDS);
				exec.shutdownNow();
				fail();
			}
			// Any collected error restores the log levels, then fails the test through the
			// assertion.
			for(final Throwable th : errors)
			{
				log.error("Error in runnable: ", th);
				loggerSDE.setLevel(origLevelSDE);
				loggerMDS.setLevel(origLevelMDS);
				assertTrue("No error must be caugh in runnables", errors.isEmpty());
			}
		}

		loggerSDE.setLevel(origLevelSDE);
		loggerMDS.setLevel(origLevelMDS);
		exec.shutdownNow();
	}

	private void outputThreadStatistics() {
		log.info("Threads stats: " + distributionThreadStats);
	}

	/**
	 * 50 users each subscribe to 50 securities in group 1: 2500 subscriptions and 5000 messages,
	 * one report plus one empty snapshot each. source2 sends then reach nobody, since group 1 only
	 * subscribes source1, and nothing should be throttled.
	 */
	public void test50User50Sec1Group() {
		tested.onUserRestate(createSourceUser(source1), null);
		final int userCount = 50;
		final int secCount = 50;
		final List<UserID> users = new ArrayList<UserID>();
		for (int u=0 ; u!=userCount ; u++) {
			final UserID userID = UserID.createUserID("user" + (u + 1));
			users.add(userID);
		}
		final List<SecurityID> secs = new ArrayList<SecurityID>();
		for (int s=0 ; s!=secCount ; s++) {
			secs.add(SecurityID.createSecurityID("sec" + (s + 1)));
		}

		// One MDP and one empty MDS per subscription.
		int total = 2*userCount*secCount;
		prepare(total);

		final List<MarketDataRequest> mdrs = new ArrayList<MarketDataRequest>();
		for (int u=0 ; u!=userCount ; u++) {
			for (int s=0 ; s!=secCount ; s++) {
				final MarketDataRequest mdr = subscribe(secs.get(s), users.get(u), 1);
				mdrs.add(mdr);
			}
		}

		waitForMessages();
		checkReceivedMessagesCount();

		// 2500 reports and 2500 empty snapshots, one of each per subscription, make up the 5000
		// expected.
		assertEquals(2500, receivedMDP.size());
		for (int i=0 ; i!=2500 ; i++) {
			assertTrue(isEmpty(receivedMDS.poll()));
		}

		outputThreadStatistics();

		prepare(0);
		for (int s=0 ; s!=secCount ; s++) {
			sendSourceSnapshot(secs.get(s), source2);
		}

		waitForMessages();
		checkReceivedMessagesCount();

		assertEquals(0, receivedMDP.size());
		// No throttled calculation group items before the timed run, so the later count check
		// starts from zero.
		assertEquals(0L, tested.getCalculationGroupThrottledItemsNumber());

		// 100 rounds over 50 securities from source1, each reaching all 50 users: 100 × 50 × 50 =
		// 250000 expected deliveries.
		final int max = 100;
		total = max*userCount*secCount	;
		prepare(total);

		final long start = System.nanoTime();

		for (int i=0 ; i!=max ; i++) {
			for (int s=0 ; s!=secCount ; s++) {
				sendSourceSnapshot(secs.get(s), source1);
			}
		}

		waitForMessages(50);//divide by the # of users per calcul group, as the thread consuming the calculationGroupQueue decrements the count by the number of worker, then pushes to each of these workers'  workerMultiSessionQueue
		final double ellapsed = (System.nanoTime() - start)*1E-9;
		// Passing 50 counts each throttled calculation group item as 50 user messages, as the wait
		// above did.
		checkReceivedMessagesCount(50);
		assertEquals(0, receivedMDP.size());
		final int mdsReceived = receivedMDS.size();

		outputThreadStatistics();
		log.info("MDS / sec = " + mdsReceived/ellapsed);
		// Probes user26 on sec26. Their indices must rise strictly and end at 100, so the last
		// snapshot of that stream always reaches the user even when earlier ones are throttled.
		final UserID probeUser = users.get(users.size()/2);
		final SecurityID probeSecID = secs.get(secs.size()/2);
		int lastIndex = 0;
		for (final MarketDataSnapshot mds : receivedMDS) {
			if (probeUser.equals(mds.getMessageRouting().getTargetSubID())) {
				final int index = (Integer) mds.getCustomField(CF_MDS_INDEX);
				if (mds.getSecurityDefinition().getSecurityID().equals(probeSecID)) {
					assertTrue(index > lastIndex);
					lastIndex = index;
				}
			}
		}
		assertEquals(max, lastIndex);

		for (int i=0 ; i!=mdsReceived ; i++) {
			assertFalse(isEmpty(receivedMDS.poll()));
		}

		// Both engine queues must be drained once all deliveries are in.
		assertEquals(0, tested.getCalculationGroupQueueSize());
		assertEquals(0, tested.getUserMDSStreamQueueSize());

		for (final MarketDataRequest mdr : mdrs) {
			unsubscribe(mdr.getMDReqID(), mdr.getSecurityDefinition().getSecurityID(), mdr.getMessageRouting().getSenderSubID());
		}

	}

	/**
	 * 500 rounds of four sends, each reaching exactly one user, give 2000 deliveries in order.
	 */
	public void testLotOfMessages() {
		subscribe(eurUSD, peter, 1);
		subscribe(eurGBP, peter, 1);
		subscribe(eurUSD, kim, 2);
		subscribe(eurGBP, petra, 2);

		final int max = 500;
		prepare(max*4);

		for (int i=0 ; i!=max ; i++) {
			sendSourceSnapshot(eurUSD, source1);
			sendSourceSnapshot(eurUSD, source2);
			sendSourceSnapshot(eurGBP, source1);
			sendSourceSnapshot(eurGBP, source2);
		}

		waitForMessages();
		checkReceivedMessagesCount();
		checkReceivedSequence();
	}

	/**
	 * With no subscription, snapshotMarket returns an empty snapshot. After a subscription and one
	 * source snapshot, it must equal the last delivered snapshot except for an ADMIN trigger.
	 */
	public void testSnapshotMarket() {
		MarketDataRequest mdr = createMDR(eurUSD, peter, MDReqID.createMDReqID("bidon"), false, 0);
		assertTrue(isEmpty(tested.snapshotMarket(mdr)));

		prepare(2);
		mdr = subscribe(eurUSD, peter, 1);
		waitForMessages();
		checkReceivedMessagesCount();

		prepare(1);
		sendSourceSnapshot(eurUSD, source1);
		waitForMessages();
		checkReceivedMessagesCount();

		final MarketDataSnapshot lastReceived = receivedMDS.peek();
		final MarketDataSnapshot mds = tested.snapshotMarket(mdr);

		final MarketDataSnapshot expected = (MarketDataSnapshot) lastReceived.clone();
		expected.setTrigger(Trigger.ADMIN());
		assertEquals("Expected: " + expected + ", snapshot: " + mds, expected, mds);
	}

	/**
	 * Walks the rules for cancel reports. A first cancel gives OK with a reason containing
	 * "canceled". Cancelling again, or with a wrong security, an unknown ID or a wrong user, gives
	 * KO. Every report has type CMDR and echoes the cancel's custom field, and a wrong-user report
	 * is sent to that user.
	 */
	public void testMarketDataReport() {
		prepare(2);
		MarketDataRequest mdr = subscribe(eurUSD, peter, 1);

		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDP.size());
		assertEquals(1, receivedMDS.size());
		assertTrue(isEmpty(receivedMDS.peek()));

		prepare(1);
		unsubscribe(mdr.getMDReqID(), eurUSD, peter);			//Cancel at first time
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDP.size());
		MarketDataReport mdp = receivedMDP.iterator().next();
		assertEquals(Status.OK(), mdp.getStatus());
		assertTrue(mdp.getReason().toLowerCase().contains("canceled"));
		assertEquals(MDRequestType.CMDR(), mdp.getRequestType());
		assertEquals(peter, mdp.getMessageRouting().getTargetSubID());
		assertEquals(CF_VALUE_CMRequest, mdp.getCustomField(CF_KEY_CMRequest));

		prepare(1);
		unsubscribe(mdr.getMDReqID(), eurUSD, peter);			//Cancel at second time, unknown request
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDP.size());
		mdp = receivedMDP.iterator().next();
		assertEquals(Status.KO(), mdp.getStatus());
		assertEquals(MDRequestType.CMDR(), mdp.getRequestType());
		assertEquals(peter, mdp.getMessageRouting().getTargetSubID());
		assertEquals(CF_VALUE_CMRequest, mdp.getCustomField(CF_KEY_CMRequest));

		prepare(2);
		mdr = subscribe(eurUSD, peter, 1);	// Re-subscribe
		// Asserted before waiting, so the report for this subscription is expected to have arrived
		// by the time onMarketDataRequest returns.
		assertEquals(1, receivedMDP.size());
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDS.size());

		prepare(1);
		unsubscribe(mdr.getMDReqID(), eurGBP, peter);			//Cancel with bad security
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDP.size());
		mdp = receivedMDP.iterator().next();
		assertEquals(Status.KO(), mdp.getStatus());
		assertEquals(MDRequestType.CMDR(), mdp.getRequestType());
		assertEquals(CF_VALUE_CMRequest, mdp.getCustomField(CF_KEY_CMRequest));

		prepare(1);
		unsubscribe(MDReqID.createMDReqID("hyenne"), eurUSD, peter);			//Cancel with invalid MDReqID
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDP.size());
		mdp = receivedMDP.iterator().next();
		assertEquals(Status.KO(), mdp.getStatus());
		assertEquals(MDRequestType.CMDR(), mdp.getRequestType());
		assertEquals(CF_VALUE_CMRequest, mdp.getCustomField(CF_KEY_CMRequest));

		prepare(1);
		unsubscribe(mdr.getMDReqID(), eurUSD, kim);			//Cancel with bad UserID
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDP.size());
		mdp = receivedMDP.iterator().next();
		assertEquals(Status.KO(), mdp.getStatus());
		assertEquals(kim, mdp.getMessageRouting().getTargetSubID());
		assertEquals(CF_VALUE_CMRequest, mdp.getCustomField(CF_KEY_CMRequest));
		assertEquals(MDRequestType.CMDR(), mdp.getRequestType());

		prepare(1);
		unsubscribe(mdr.getMDReqID(), eurUSD, peter);
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDP.size());
		mdp = receivedMDP.iterator().next();
		assertEquals(Status.OK(), mdp.getStatus());
		assertEquals(MDRequestType.CMDR(), mdp.getRequestType());
		assertEquals(CF_VALUE_CMRequest, mdp.getCustomField(CF_KEY_CMRequest));
	}

	/**
	 * Peter has eurUSD and eurGBP in group 1; petra and kim have eurUSD in group 2. Forced resends
	 * then target a user (peter: one), a source (source1: peter, one; source2: petra and kim, two)
	 * or, with null, every eurUSD group (three). Each resent snapshot must carry its source's
	 * entries shifted by the group number.
	 */
	public void testForceResend() {
		// prepare.
		subscribe(eurUSD, peter, 1);
		subscribe(eurGBP, peter, 1);
		subscribe(eurUSD, petra, 2);
		subscribe(eurUSD, kim, 2);

		// send snapshots.
		prepare(4);
		final MarketDataSnapshot source1MdsEurUSD = sendSourceSnapshot(eurUSD, source1);
		final MarketDataSnapshot source2MdsEurUSD = sendSourceSnapshot(eurUSD, source2);
		sendSourceSnapshot(eurGBP, source1);
		waitForMessages();
		checkReceivedMessagesCount();
		checkReceivedSequence();

		// force resend for (eurUSD, peter).
		prepare(1);
		tested.forceResendMarketDataSnapshot(eurUSD, peter);
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDSCount.get());
		final MarketDataSnapshot mds = receivedMDS.poll();
		assertEquals(peter, mds.getMessageRouting().getTargetSubID());
		assertFalse(isEmpty(mds));
		checkTransformedMdsData(mds, source1MdsEurUSD, eurUSD, 1);

		// force resend for calculation group and source sessions of (eurUSD, source1).
		prepare(1);
		tested.forceResendMarketDataSnapshot(eurUSD, source1);
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDSCount.get());
		final MarketDataSnapshot mds1 = receivedMDS.poll();
		assertEquals(peter, mds1.getMessageRouting().getTargetSubID());
		assertFalse(isEmpty(mds1));
		checkTransformedMdsData(mds1, source1MdsEurUSD, eurUSD, 1);

		// force resend for (eurUSD, source2).
		prepare(2);
		tested.forceResendMarketDataSnapshot(eurUSD, source2);
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(2, receivedMDSCount.get());
		boolean mdsForPetra = false;
		boolean mdsForKim = false;
		for(int i=0 ; i<2 ; i++)
		{
			final MarketDataSnapshot mds2 = receivedMDS.poll();
			assertFalse(isEmpty(mds2));
			checkTransformedMdsData(mds2, source2MdsEurUSD, eurUSD, 2);

			if (petra.equals(mds2.getMessageRouting().getTargetSubID()))
			{
				mdsForPetra = true;
			}
			else if (kim.equals(mds2.getMessageRouting().getTargetSubID()))
			{
				mdsForKim = true;
			}
			else
			{
				fail("TargetSubID invalid");
			}
		}
		assertTrue("Mds not sent for all users", mdsForPetra && mdsForKim);

		// force resend for calculation group of (eurUSD, <all sources>).
		prepare(3);
		tested.forceResendMarketDataSnapshot(eurUSD, null);
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(3, receivedMDSCount.get());
		boolean mdsForPeter = false;
		boolean mdsForPetra1 = false;
		boolean mdsForKim1 = false;
		for(int i=0 ; i<3 ; i++)
		{
			final MarketDataSnapshot mds2 = receivedMDS.poll();
			assertFalse(isEmpty(mds2));

			if (peter.equals(mds2.getMessageRouting().getTargetSubID()))
			{
				checkTransformedMdsData(mds2, source1MdsEurUSD, eurUSD, 1);
				mdsForPeter = true;
			}
			else if (petra.equals(mds2.getMessageRouting().getTargetSubID()))
			{
				checkTransformedMdsData(mds2, source2MdsEurUSD, eurUSD, 2);
				mdsForPetra1 = true;
			}
			else if (kim.equals(mds2.getMessageRouting().getTargetSubID()))
			{
				checkTransformedMdsData(mds2, source2MdsEurUSD, eurUSD, 2);
				mdsForKim1 = true;
			}
			else
			{
				fail("TargetSubID invalid");
			}
		}
		assertTrue("Mds not sent for all users", mdsForPeter && mdsForPetra1 && mdsForKim1);
	}

	/**
	 * Feeds one hand-built snapshot with every optional field set, and checks that all of them
	 * survive CalculationGroupTest.transform. Bid flags are true and offer flags false, so the
	 * loop expects each flag to equal whether the side is the bid.
	 */
	public void testOtherData() {
		subscribe(eurUSD, peter, 1);

		prepare(1);
		final MarketDataSnapshot mds = STMessageFactory.newMarketDataSnapshot(STMessageFactory.newSecurityDefinition(eurUSD));
		mds.getMessageRouting().setSenderSubID(source1);
		mds.setMDReqID(createSourceMDReqID(source1, eurUSD));
		// Sets CF_MDS_ID and CF_MDS_INDEX the way sendSourceSnapshot does, so
		// checkReceivedSequence can find this snapshot.
		mds.forceCustomField(CF_MDS_ID, UID.next() + "-" + getName());
		mds.forceCustomField(CF_MDS_INDEX, incrementAndGetMdsIndex(eurUSD, source1));
		mds.forceCustomField("Omar", "Fred");
		mds.setClient(UserID.createUserID("Pipo"));
		mds.setLastContributor(source1);
		mds.setLocallyTradableMDS(true);
		mds.setText("Lazy dog");
		mds.setVol(Quantity.createQuantity("100M"));

		// Set bid entry.
		final MarketDataEntry bid = STMessageFactory.newMarketDataEntry(Quantity.createQuantity("10M"), Price.createPrice("1.33"), false);
		bid.setLocallyTradable(true);
		bid.setActivationReason("Activation Reason");
		bid.setClient(UserID.createUserID("Patin"));
		final long now = Calendar.getInstance().getTimeInMillis();
		bid.setDate(DateField.createDateField(now));
		bid.setIsActive(true);
		bid.setIsIndicative(true);
		bid.setMDEntryID(MDEntryID.createMDEntryID("Coufin"));
		bid.setMinQty(Quantity.createQuantity("100K"));
		bid.setOwner(source1);
		bid.setTimeStamp(DateField.createDateField(now));
		mds.addBidEntry(bid);

		// Set offer entry.
		final MarketDataEntry offer = (MarketDataEntry) bid.clone();
		offer.setLocallyTradable(false);
		offer.setIsActive(false);
		offer.setIsIndicative(false);
		mds.addOfferEntry(offer);

		//Send snapshot.
		tested.onMarketDataSnapshot(mds);
		// Mirrors sendSourceSnapshot so that the sequence check also sees this snapshot.
		if (storeMDS) {
			sentMDS.add(mds);
		}

		// Check.
		waitForMessages();
		checkReceivedMessagesCount();
		checkReceivedSequence();
		MarketDataSnapshot rec = receivedMDS.iterator().next();
		for(int bo=0 ; bo!=2 ; bo++)
		{
			final boolean bb = (bo == 0);
			final List<MarketDataEntry> entries = bb ? rec.getBidEntries() : rec.getOfferEntries();
			assertEquals(1, entries.size());
			final MarketDataEntry entry = entries.get(0);
			assertTrue(entry.isSetLocallyTradable());
			assertEquals(bb, entry.getLocallyTradable());
			assertEquals(UserID.createUserID("Patin"), entry.getClient());
			assertTrue(entry.isSetIsActive());
			assertEquals(bb, entry.getIsActive());
			assertTrue(entry.isSetIsIndicative());
			assertEquals(bb, entry.getIsIndicative());
			assertEquals(MDEntryID.createMDEntryID("Coufin"), entry.getMDEntryID());
			assertEquals(Quantity.createQuantity("100K"), entry.getMinQty());
			assertEquals(source1, entry.getOwner());
			assertEquals(now, entry.getTimeStamp().getValueAsLong());
			assertEquals(now, entry.getDate().getValueAsLong());
		}
		assertTrue(rec.isSetLocallyTradableMDS());
		assertTrue(rec.getLocallyTradableMDS());
		assertEquals(source1, rec.getLastContributor());
		assertEquals("Lazy dog", rec.getText());
		assertEquals(Quantity.createQuantity("100M"), rec.getVol());
		assertEquals("Fred", rec.getCustomField("Omar"));
	}

	/**
	 * Shows how request and source custom fields combine. The empty initial snapshot has no source
	 * fields. A source snapshot's fields reach the user, a later source snapshot without them
	 * drops them, and the request's own fields are added and replaced when the request is re-sent.
	 */
	public void testRequestCustomFields() {
		prepare(2);

		// First time no MDS in the system.
		MarketDataRequest mdr = createMDR(eurUSD, peter, createMDReqID(), false, 1);
		mdr.forceCustomField("Mode", "VFP");
		tested.onMarketDataRequest(mdr);
		waitForMessages();
		checkReceivedMessagesCount();
		MarketDataSnapshot rec = receivedMDS.poll();
		assertTrue("rec is not empty", isEmpty(rec));
		assertNull(rec.getCustomField("Chalet"));
		assertFalse(rec.getConflationEnabled());

		// Second time, MDS in the system exists.
		prepare(1);
		final MarketDataSnapshot mds = STMessageFactory.newMarketDataSnapshot(STMessageFactory.newSecurityDefinition(eurUSD));
		mds.getMessageRouting().setSenderSubID(source1);
		mds.setMDReqID(createSourceMDReqID(source1, eurUSD));
		mds.forceCustomField("Chalet", "suisse");
		final MarketDataEntry entry = STMessageFactory.newMarketDataEntry(Quantity.createQuantity("10M"), Price.createPrice("1.33"), false);
		mds.addBidEntry(entry);
		mds.addOfferEntry(entry);
		tested.onMarketDataSnapshot(mds);
		if (storeMDS) {
			sentMDS.add(mds);
		}
		waitForMessages();
		checkReceivedMessagesCount();
		rec = receivedMDS.poll();
		assertFalse("rec is empty", isEmpty(rec));
		assertEquals("suisse", rec.getCustomField("Chalet"));
		assertFalse(rec.getConflationEnabled());
		prepare(1);
		// Send a new event on security, it must be contains the custom field "Mode" set in MDR.
		sendSourceSnapshot(eurUSD, source1);
		waitForMessages();
		checkReceivedMessagesCount();
		MarketDataSnapshot last = receivedMDS.peek();
		assertEquals("VFP", last.getCustomField("Mode"));
		// Chalet is gone because transform clears the cached snapshot's custom fields before
		// copying those of the new source snapshot.
		assertNull(last.getCustomField("Chalet"));

		// If update last subscriber, the new MDR Custom field must be contains
		mdr.forceCustomField("Mode", "PFV");
		// Re-sending the same request object updates the subscription. The messages caused by this
		// update are cleared by the prepare that follows.
		mdr.forceCustomField("Type", "fou");
		mdr.setConflationEnabled(true);
		tested.onMarketDataRequest(mdr);
		prepare(1);
		sendSourceSnapshot(eurUSD, source1);
		waitForMessages();
		checkReceivedMessagesCount();
		last = receivedMDS.peek();
		assertEquals("PFV", last.getCustomField("Mode"));
		assertEquals("fou", last.getCustomField("Type"));
		assertNull(last.getCustomField("Chalet"));
		assertTrue(last.getConflationEnabled());
	}

	/**
	 * Group 666666 has no sources in CalculationGroupTest's table. The two expected messages are
	 * an empty snapshot and a report.
	 */
	public void testUserHasNoSourceOrNoCalculationGroup() {
		prepare(2);
		subscribe(eurUSD, papy, 666666); // Unauthorized calculation group id for papy.

		// Papy must receive an empty MDS then a MDP ko message
		waitForMessages();
		checkReceivedMessagesCount();
		MarketDataSnapshot mds = receivedMDS.poll();
		assertTrue(isEmpty(mds));
	}

	/**
	 * Group 12 maps to both sources, giving two outgoing requests that are recorded but not
	 * counted, since checkOutgoingMDR is off. Each source's snapshot then reaches papy alone, with
	 * prices shifted by 12.
	 */
	public void testMultipleSourcesForCalcGroup() {

		prepare(2);
		subscribe(eurUSD, papy, 12);// Authorized calculation group id for papy with 2 possible sources : source1 and source2

		// Papy must receive 2 outgoing MDR (to source 1 and source 2) and 1 empty MDS
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDP.size()); // get an MDP from distribution engine
		assertEquals(2, receivedMDR.size()); // get 2 outgoing MDRs from distribution engine
		MarketDataSnapshot mds = receivedMDS.poll(); // get an empty MDS from the queue
		assertTrue(isEmpty(mds));

		// New update will add ONLY to papy the eurUSD <source> best bid/offer
		prepare(1);
		MarketDataSnapshot sourceMds = sendSourceSnapshot(eurUSD, source1);
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDS.size());
		mds = receivedMDS.poll();
		assertFalse(isEmpty(mds));
		checkTransformedMdsData(mds, sourceMds, eurUSD, 12);

		// New update will add ONLY to papy the eurUSD source best bid/offer
		prepare(1);
		sourceMds = sendSourceSnapshot(eurUSD, source2);
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDS.size());
		mds = receivedMDS.poll();
		assertFalse(isEmpty(mds));
		checkTransformedMdsData(mds, sourceMds, eurUSD, 12);
	}

	/**
	 * Registers custom outgoing requests for group 12, so a eurGBP request subscribes eurUSD at
	 * source1 and usdGBP at source2. Snapshots for those pairs reach papy as eurGBP, and any other
	 * pair reaches nobody.
	 */
	public void testMultipleSourcesForCalcGroupDifferentSec() {

		// Register outgoing requests which will be NOT identical to the incoming request received from papy for eurGBP.
		CalculationGroupTest.customOutgoingRequest.put(12, createOutgoingRequest(source1, eurUSD));
		CalculationGroupTest.customOutgoingRequest.put(12, createOutgoingRequest(source2, usdGBP));

		prepare(2);
		MarketDataRequest papyMdr = subscribe(eurGBP, papy, 12);// Authorized calculation group id for papy with 2 possible sources : source1 and source2

		// Papy must receive 2 outgoing MDR (to source 1 and source 2) and 1 empty MDS
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDP.size()); // get an MDP from distribution engine
		assertEquals(2, receivedMDR.size()); // get 2 outgoing MDRs from distribution engine

		for (MarketDataRequest mdr : receivedMDR)
		{
			if (mdr.getMessageRouting().getTargetSubID().equals(source1))
			{
				assertEquals(eurUSD, mdr.getSecurityDefinition().getSecurityID());
			}
			else if (mdr.getMessageRouting().getTargetSubID().equals(source2))
			{
				assertEquals(usdGBP, mdr.getSecurityDefinition().getSecurityID());
			}
			else
			{
				fail("Outgoing request invalid");
			}
		}

		assertEquals(1, receivedMDS.size());
		MarketDataSnapshot mds = receivedMDS.poll(); // get an empty MDS from the queue
		assertTrue(isEmpty(mds));

		// New update will add ONLY to papy the eurGBP <source> best bid/offer
		prepare(1);
		// The snapshot's MDReqID, built from source ID and security ID, equals that of the custom
		// request to source1. The delivered copy must be for eurGBP with a shift of 12.
		MarketDataSnapshot sourceMds = sendSourceSnapshot(eurUSD, source1);
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDSCount.get());
		mds = receivedMDS.poll();
		assertFalse(isEmpty(mds));
		checkTransformedMdsData(mds, sourceMds, eurGBP, 12);

		// New update will add ONLY to papy the eurGBP source best bid/offer
		prepare(1);
		sourceMds = sendSourceSnapshot(usdGBP, source2);
		waitForMessages();
		checkReceivedMessagesCount();
		assertEquals(1, receivedMDSCount.get());
		mds = receivedMDS.poll();
		assertFalse(isEmpty(mds));
		checkTransformedMdsData(mds, sourceMds, eurGBP, 12);

		// Send other updates on eurUSD and eurGBP, papy must not receive updates.
		prepare(0);
		// Checked without a latch wait. The half-second pause in checkReceivedMessagesCount gives
		// any stray delivery time to show up against the zero expected.
		sendSourceSnapshot(usdGBP, source1);
		checkReceivedMessagesCount();
		prepare(0);
		sendSourceSnapshot(eurUSD, source2);
		checkReceivedMessagesCount();
		prepare(0);
		sendSourceSnapshot(eurGBP, source1);
		checkReceivedMessagesCount();
		prepare(0);
		sendSourceSnapshot(eurGBP, source2);
		checkReceivedMessagesCount();

		// Check innerstate (calcGroup queue, et source queue)
		assertEquals(1, tested.getCalculationGroupQueueSessionCount());
		// One calculation group session and one stream session, both for papy's single request.
		assertEquals(1, tested.getUserMDSStreamSessionCount());

		// Unsubscribe papy
		prepare(1);
		unsubscribe(papyMdr.getMDReqID(), eurGBP, papy);
		waitForMessages();
		assertEquals(1, receivedMDP.size());
		MarketDataReport report = receivedMDP.poll(); // get an MDP from distribution engine
		assertEquals(papyMdr.getMDReqID(), report.getMDReqID());
		assertEquals(eurGBP, report.getSecurityDefinition().getSecurityID());
		assertEquals(MDRequestType.CMDR(), report.getRequestType());
		assertEquals(Status.OK(), report.getStatus());
		assertEquals(0, receivedMDR.size());
		assertEquals(0, receivedMDSCount.get());//Counter was reset before last event sent to papy

		// Check innerstate (calcGroup queue, and source queue are empty)
		assertEquals(0, tested.getCalculationGroupQueueSessionCount());
		assertEquals(0, tested.getUserMDSStreamSessionCount());
	}

	/**
	 * Checks a delivered snapshot against the source snapshot it came from: same security as
	 * given, same entry counts, CALCULATION_GROUP set, and each bid raised and each offer lowered
	 * by the group number, matched entry by entry in order. For group 2, a source bid of 40 must
	 * arrive as 42 and an offer of 40 as 38.
	 */
	private void checkTransformedMdsData(final MarketDataSnapshot transformedMds, final MarketDataSnapshot sourceMds, final SecurityID securityID, final Integer calculationGroup) {
		assertEquals(securityID, transformedMds.getSecurityDefinition().getSecurityID());
		assertEquals(calculationGroup, transformedMds.getCustomField("CALCULATION_GROUP"));

		// Check that the number of entries remain the same in MDS sent to subscriber
		assertEquals(sourceMds.getBidEntryCount(), transformedMds.getBidEntryCount());
		assertEquals(sourceMds.getOfferEntryCount(), transformedMds.getOfferEntryCount());
		
		// Check price offset depending on system calculation code. (Worker)
		final Price offset = Price.createPrice(calculationGroup.toString());
		for (int i = 0; i < 2; i++) {
			final boolean isBid = (i%2 == 0);
			List<MarketDataEntry> sourceEntries = isBid ? sourceMds.getBidEntries() : sourceMds.getOfferEntries();
			List<MarketDataEntry> transformedEntries = isBid ? transformedMds.getBidEntries() : transformedMds.getOfferEntries();
			int entryIndex = 0;
			for (final MarketDataEntry sourceEntry : sourceEntries) {
				if (isBid) {
					assertEquals(sourceEntry.getPrice().addPrice(offset), transformedEntries.get(entryIndex++).getPrice());
				} else {
					assertEquals(sourceEntry.getPrice().substractPrice(offset), transformedEntries.get(entryIndex++).getPrice());
				}
			}
		}
	}

	/**
	 * Each eurUSD snapshot from source1 reaches peter (group 1) and papy (group 12, through its
	 * custom request). Each usdGBP snapshot from source2 reaches kim (group 2) and papy. So 10000
	 * rounds of two sends expect 40000 messages.
	 */
	public void testMultithreadedMultipleSourcesForCalcGroup() {

		// Register outgoing requests which will be NOT identical to those received from users. (eurUSD and usdGBP)
		CalculationGroupTest.customOutgoingRequest.put(12, createOutgoingRequest(source1, eurUSD));
		CalculationGroupTest.customOutgoingRequest.put(12, createOutgoingRequest(source2, usdGBP));

		// Send 3 requests on eurUSD, usdGBP and eurGBP
		subscribe(eurUSD, peter, 1);// Calculation group for peter with 1 possible source for eurUSD: source1
		subscribe(usdGBP, kim, 2);// Calculation group for kim with 1 possible source for usdGBP: source2
		subscribe(eurGBP, papy, 12);// Authorized calculation group id for papy with 2 possible sources for eurGBP: source1 && source2

		final ExecutorService exec = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new STTPThreadFactory("testMultithreadedMultipleSourcesForCalcGroup"));

		final int max = 10000;
		prepare(max*4);
		final CountDownLatch count = new CountDownLatch(max*4);

		for (int i=0 ; i!=max ; i++) {
			exec.execute(new Runnable() {
				@Override
				public void run() {
					sendSourceSnapshot(eurUSD, source1, false, 1);
					count.countDown();

				}
			});
			exec.execute(new Runnable() {
				@Override
				public void run() {
					sendSourceSnapshot(usdGBP, source2, false, 1);
					count.countDown();
				}
			});
		}

		try
		{
			count.await(10, TimeUnit.SECONDS);
		}
		catch(final InterruptedException exc) {
			log.error("Not all thread terminated: ", exc);
			exec.shutdownNow();
			fail();
		}

		exec.shutdownNow();

		// Check received message count.
		checkReceivedMessagesCount();

		// Output thread distribution statistics.
		outputThreadStatistics();
	}

	/**
	 * Subscribes with a freshly generated MDReqID and conflation off.
	 */
	private MarketDataRequest subscribe(final SecurityID secID, final UserID userID, final int calculationGroup) {
		return subscribe(secID, userID, createMDReqID(), false, calculationGroup);
	}

	private MDReqID createMDReqID()
	{
		// The test name plus a UID makes IDs differ across calls and across tests.
		return MDReqID.createMDReqID(getName() + "-" + UID.next());
	}

	private MarketDataRequest subscribe(final SecurityID secID, final UserID userID, final MDReqID mdReqID, final boolean conflationEnabled, final int calculationGroup) {
		final MarketDataRequest mdr = createMDR(secID, userID, mdReqID, conflationEnabled, calculationGroup);
		tested.onMarketDataRequest(mdr);
		return mdr;
	}

	/**
	 * Builds, without sending, a request routed from the user, with the group stored as an Integer
	 * custom field. Conflation is set only when true, so otherwise the field stays absent.
	 */
	private MarketDataRequest createMDR(final SecurityID secID, final UserID userID, final MDReqID mdReqID, final boolean conflationEnabled, final int calculationGroup) {
		final SecurityDefinition secDef = STMessageFactory.newSecurityDefinition(secID);
		final MarketDataRequest mdr = STMessageFactory.newMarketDataRequest(secDef);
		mdr.setMDReqID(mdReqID);
		mdr.getMessageRouting().setSenderSubID(userID);
		if (conflationEnabled) {
			mdr.setConflationEnabled(conflationEnabled);
		}
		mdr.forceCustomField(CF_CALCULATION_GROUP, calculationGroup);
		return mdr;
	}

	/**
	 * Request addressed to a source, carrying the same MDReqID form that sendSourceSnapshot puts
	 * on that source's snapshots for the security.
	 */
	protected static MarketDataRequest createOutgoingRequest(UserID source, SecurityID securityID) {
		final MarketDataRequest outgoingRequest = STMessageFactory.newMarketDataRequest(STMessageFactory.newSecurityDefinition(securityID));
		 outgoingRequest.getMessageRouting().setTargetSubID(source);
		 outgoingRequest.setMDReqID(createSourceMDReqID(source, securityID));
		 return outgoingRequest;
	}

	/**
	 * Sends a cancel from the user, carrying the marker custom field that reports are expected to
	 * echo. Security and ID are used as given, so tests can send mismatched ones.
	 */
	private void unsubscribe(final MDReqID mdReqID, final SecurityID secID, final UserID userID) {
		SecurityDefinition secDef = STMessageFactory.newSecurityDefinition(secID);
		CancelMarketDataRequest cmdr = STMessageFactory.newCancelMarketDataRequest(secDef);
		cmdr.setMDReqID(mdReqID);
		cmdr.getMessageRouting().setSenderSubID(userID);
		cmdr.setCustomField(CF_KEY_CMRequest, CF_VALUE_CMRequest);
		tested.onCancelMarketDataRequest(cmdr);
	}

	/**
	 * Default send: three random-price entries per side and no throttling guard.
	 */
	protected MarketDataSnapshot sendSourceSnapshot(final SecurityID secID, final UserID sourceID) {
		return sendSourceSnapshot(secID, sourceID, false);
	}

	/**
	 * Three random-price entries per side; the flag only controls the throttling guard.
	 */
	protected MarketDataSnapshot sendSourceSnapshot(final SecurityID secID, final UserID sourceID, final boolean preventThrottling) {
		return sendSourceSnapshot(secID, sourceID, true, 3, preventThrottling);
	}

	/**
	 * No throttling guard; nbEntries entries per side, priced randomly or all at 1.33.
	 */
	protected MarketDataSnapshot sendSourceSnapshot(final SecurityID secID, final UserID sourceID, final boolean generatePrice, final int nbEntries) {
		return sendSourceSnapshot(secID, sourceID, generatePrice, nbEntries, false);
	}

	/**
	 * Builds and feeds one source snapshot. The sender is the source, CF_MDS_ID is unique,
	 * CF_MDS_INDEX is the next number for this source and security, and both sides get nbEntries
	 * entries of 10M. The MDReqID follows createSourceMDReqID, so it matches the outgoing requests
	 * made for this source and security.
	 */
	protected MarketDataSnapshot sendSourceSnapshot(final SecurityID secID, final UserID sourceID, final boolean generatePrice, final int nbEntries, final boolean preventThrottling) {
		final MarketDataSnapshot mds = STMessageFactory.newMarketDataSnapshot(STMessageFactory.newSecurityDefinition(secID));
		mds.getMessageRouting().setSenderSubID(sourceID);
		mds.forceCustomField(CF_MDS_ID, UID.next() + "-" + getName());
		mds.forceCustomField(CF_MDS_INDEX, incrementAndGetMdsIndex(secID, sourceID));

		for (int i=0 ; i<2 ; i++) {
			final boolean isBid = (i%2 == 0);
			for (int j=0 ; j<nbEntries ; j++) {
				// Random prices are whole numbers from 0 to 100, so consecutive snapshots usually
				// differ. The fixed 1.33 makes them identical, which the filter and throttling
				// tests need.
				final Price price = generatePrice ? Price.createPrice(String.valueOf(Math.round(Math.random() * 100))) : Price.createPrice("1.33");
				final MarketDataEntry entry = STMessageFactory.newMarketDataEntry(Quantity.createQuantity("10M"), price, false);
				if (isBid) {
					mds.addBidEntry(entry);
				} else {
					mds.addOfferEntry(entry);
				}
			}
		}
		mds.setMDReqID(createSourceMDReqID(sourceID, secID));
		if (trace)
			log.info(" ==> Send Source Snap "+ MarketDataSnapshotUtil.toString(mds));

		// The guard must exist before the snapshot is handed over, or the worker could finish
		// processing before there is a latch to release.
		if (preventThrottling)
			throttlingGuard = new CountDownLatch(1);
		tested.onMarketDataSnapshot(mds);
		// Recorded after the hand-over. checkReceivedSequence runs only after the waits, so even a
		// very fast delivery is still matched.
		if (storeMDS)
			sentMDS.add(mds);
		if (preventThrottling) {
			try {
				// Waits at most one second. A timeout is only logged at debug level, and the guard
				// is then cleared so that later unguarded sends leave it alone.
				if (!throttlingGuard.await(1000, TimeUnit.MILLISECONDS))
					if (log.isDebugEnabled())
						log.debug("Throttling guard failed, message did not went through the TestSdeThrottlingMultiSessionsBlockingQueue.process");
			} catch (InterruptedException e) {

			}		
			throttlingGuard = null;
		}
		return mds;
	}

	/**
	 * Lock-free get-or-create on both map levels. If two threads race, putIfAbsent keeps the first
	 * entry and the other thread adopts it, so no increment is lost. The first call for a pair
	 * returns 1.
	 */
	private int incrementAndGetMdsIndex(final SecurityID secID, final UserID sourceID) {
		ConcurrentHashMap<SecurityID, AtomicInteger> forsource = mdsIndex.get(sourceID);
		if (forsource == null) {
			forsource = new ConcurrentHashMap<SecurityID, AtomicInteger>();
			final ConcurrentHashMap<SecurityID, AtomicInteger> previousMap = mdsIndex.putIfAbsent(sourceID, forsource);
			if (previousMap != null) {
				forsource = previousMap;
			}
		}
		AtomicInteger index = forsource.get(secID);
		if (index == null) {
			index = new AtomicInteger();
			final AtomicInteger previousIndex = forsource.putIfAbsent(secID, index);
			if (previousIndex != null) {
				index = previousIndex;
			}
		}
	 	return index.incrementAndGet();
	}

	private void checkReceivedMessagesCount() {
		checkReceivedMessagesCount(1);
	}
	
	/**
	 * Pauses half a second so late messages arrive. The expected total must then equal delivered
	 * snapshots plus reports, plus outgoing requests and cancels when checkOutgoingMDR is set,
	 * plus throttled items. Each throttled calculation group item counts as usersPerGroup
	 * messages. Example: 40000 expected, 39990 delivered and 10 throttled user items passes.
	 */
	private void checkReceivedMessagesCount(final int usersPerGroup) {
		long throttledItems = usersPerGroup * tested.getCalculationGroupThrottledItemsNumber() + tested.getUserMDSStreamThrottledItemsNumber();
		try {
	        Thread.sleep(500);
        } catch (InterruptedException e) {}
		// Outgoing MDRs and CMDRs are only counted when checkOutgoingMDR is set.
		assertEquals("Waited message count is invalid. receivedMDSCount="+receivedMDSCount.get() + ", receivedMDP=" + receivedMDP.size() +
				(checkOutgoingMDR ?
						", receivedMDR=" + receivedMDR.size() +
						", receivedCMDR=" + receivedCMDR.size() : "") +
				", throttledItems="+throttledItems, waitedMessageCount, receivedMDSCount.get()	+ receivedMDP.size() +
				(checkOutgoingMDR ? receivedMDR.size()										+ receivedCMDR.size() : 0)	+ 
				throttledItems
		);
	}

	private void waitForMessages() {
		waitForMessages(1);
	}
	
	
	/**
	 * Waits up to eight seconds. On timeout it fails unless the remaining count equals the
	 * throttled items, with calculation group items weighted by usersPerGroup. Example: 5 left,
	 * one throttled group item at 5 users per group and no user items is accepted. Interrupts are
	 * ignored.
	 */
	private void waitForMessages(final int usersPerGroup) {
		try {
			if (!messageLatch.await(8, TimeUnit.SECONDS)) {
			
				long throttledCalcItems = tested.getCalculationGroupThrottledItemsNumber();
				long throttledUsrItems = tested.getUserMDSStreamThrottledItemsNumber();
				if (throttledCalcItems * usersPerGroup + throttledUsrItems != messageLatch.getCount())
					fail("Timeout waiting for message. Remaining: " + messageLatch.getCount() + "/" + waitedMessageCount);
			}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Starts a step. It pauses 50 ms so messages from the last step can land before the counters
	 * and queues are cleared, then sets the expected total and a fresh latch of that size. sentMDS
	 * is left as it is.
	 */
	private void prepare(final int count) {
		try {
	        Thread.sleep(50);
        } catch (InterruptedException e) {
        }

		receivedMDSCount.set(0);
		receivedMDS.clear();
		distributionThreadStats.clear();
		receivedMDP.clear();
		receivedMDR.clear();
		receivedCMDR.clear();
		waitedMessageCount = count;
		messageLatch = new CountDownLatch(count);
	}

	/**
	 * A snapshot counts as empty when it has neither bid nor offer entries; its other fields are
	 * ignored.
	 */
	private boolean isEmpty(final MarketDataSnapshot mds) {
		if (mds.getBidEntryCount() > 0) {
			return false;
		}
		if (mds.getOfferEntryCount() > 0) {
			return false;
		}
		return true;
	}

	/**
	 * The engine's outgoing channel, dispatching on codec type. Snapshots go to the filter when
	 * one is set, otherwise to normalReceiveMDS. Reports are always counted. Outgoing requests and
	 * cancels are counted only when checkOutgoingMDR is set.
	 */
	@Override
	public void sendMessage(final Message message) {

		// 59: market data snapshot
		if (message.getCodecType() == 59) {
			final MarketDataSnapshot mds = (MarketDataSnapshot) message;
			if (filter != null)
			{
				filter.filterMessage(myPeer, mds);
				// Returns here because the filter decides delivery, and anything it passes arrives
				// through myPeer.
				return;
			}

			if (trace)
				log.info("<== Sending MDS " + MarketDataSnapshotUtil.toString(mds));
			normalReceiveMDS(mds);
		}

		// 60: market data report
		if (message.getCodecType() == 60) {
			final MarketDataReport mdp = (MarketDataReport) message;
			if (trace)
				log.info("<== Received MDP "+mdp);
			// Kept as a clone, separate from the object the engine passed in.
			receivedMDP.add((MarketDataReport)mdp.clone());
			messageLatch.countDown();
		}

		// 57: market data request
		if (message.getCodecType() == 57) {
			final MarketDataRequest mdr = (MarketDataRequest) message;
			if (trace)
				log.info("==> Outgoing MDR "+mdr);
			// Recorded for the tests that inspect outgoing requests, whether or not it is counted.
			receivedMDR.add((MarketDataRequest)mdr.clone());
			MarketDataSnapshot mds = null;
			for (final MarketDataSnapshot sent : sentMDS) {
				if (sent.getMessageRouting().getSenderSubID().equals(mdr.getMessageRouting().getTargetSubID())) {
					mds = (MarketDataSnapshot) sent.clone();
				}
			}
			if (mds == null) {
				mds = STMessageFactory.newMarketDataSnapshot(mdr.getSecurityDefinition());
				mds.getMessageRouting().setSenderSubID(mdr.getMessageRouting().getTargetSubID());
			}
			mds.getMessageRouting().setTargetSubID(mdr.getMessageRouting().getSenderSubID());
			mds.setMDReqID(mdr.getMDReqID());
			mds.copyCustomFieldsFrom(mdr);

			if (checkOutgoingMDR)
				messageLatch.countDown();
		}

		// 58: cancel market data request
		if (message.getCodecType() == 58) {
			final CancelMarketDataRequest cmdr = (CancelMarketDataRequest) message;
			if (trace)
				log.info("==> Outgoing CMDR " + cmdr);
			receivedCMDR.add((CancelMarketDataRequest)cmdr.clone());
			if (checkOutgoingMDR)
				messageLatch.countDown();
		}
	}

	/**
	 * Records one delivered snapshot: a clone when storeMDS is set, the per-thread tally, the
	 * total and one latch count.
	 */
	protected void normalReceiveMDS(final MarketDataSnapshot mds)
	{
		if (storeMDS) {
			receivedMDS.add((MarketDataSnapshot) mds.clone());
		}
		final String threadName = Thread.currentThread().getName();
		AtomicInteger count = distributionThreadStats.get(threadName);
		if (count == null) {
			// Double-checked creation under a lock, so two callers with the same thread name never
			// both install a counter. The later get and incrementAndGet need no lock.
			synchronized (distributionThreadStats) {
				count = distributionThreadStats.get(threadName);
				if (count == null) {
					count = new AtomicInteger(0);
					distributionThreadStats.put(threadName, count);
				}
			}
		}
		count.incrementAndGet();
		receivedMDSCount.incrementAndGet();
		messageLatch.countDown();
	}

	// Find received mds whose CF_MDS_ID equals mdsID
	private List<MarketDataSnapshot> findReceivedMDS(Object mdsID) {
		final List<MarketDataSnapshot> ret = new ArrayList<MarketDataSnapshot>();
		// One source snapshot delivered to two users gives two matches here, since transform
		// copies the source's custom fields, CF_MDS_ID included, onto each delivered copy.
		for (final MarketDataSnapshot mds : receivedMDS) {
			if (mdsID.equals(mds.getCustomField(CF_MDS_ID))) {
				ret.add(mds);
			}
		}
		return ret;
	}

	// Check that received message sequence is coherent for clients
	private void checkReceivedSequence() {
		checkReceivedSequence(1);
	}
	
	/**
	 * Walks sentMDS in send order and requires the CF_MDS_INDEX of matched deliveries never to
	 * decrease. It then requires the expected total to equal matches plus throttled items plus
	 * reports. Example: three securities sent in rounds carry indices 1,1,1,2,2,2, which never
	 * decrease.
	 */
	private void checkReceivedSequence(final int usersPerGroup) {
		long throttledItems = usersPerGroup * tested.getCalculationGroupThrottledItemsNumber() + tested.getUserMDSStreamThrottledItemsNumber();
		int lastIndex = -1;
		int found = 0;
		for (final MarketDataSnapshot mds : sentMDS) {
			final List<MarketDataSnapshot> received = findReceivedMDS(mds.getCustomField(CF_MDS_ID));
			if (!received.isEmpty()) {
				found+=received.size();
				for (final MarketDataSnapshot rcv : received) {
					final int index = (Integer) rcv.getCustomField(CF_MDS_INDEX);
					assertTrue("Sequence check: next index must be > lastIndex: " + index + " < " + lastIndex, index >= lastIndex);
					lastIndex = index;
				}
			}
		}
		assertEquals(waitedMessageCount, found + throttledItems +receivedMDP.size());
	}

	/**
	 * Source ID, '#', security ID. Used both for outgoing requests and for source snapshots, so
	 * the two correspond.
	 */
	protected static MDReqID createSourceMDReqID(final UserID source, final SecurityID securityID) {
		return MDReqID.createMDReqID(source.getValue() + "#" + securityID.getValue());
	}

	//
	// Fake objects.
	//

	class MyMarketDataDistributionProvider implements MarketDataDistributionProvider {

		/**
		 * Two views of the same assignments: by security, then source, to users; and by user, then
		 * security, to sources.
		 */
		private final Map<SecurityID, Map<UserID, Collection<UserID>>> sourcesBySecID = new ConcurrentHashMap<SecurityID, Map<UserID,Collection<UserID>>>();
		private final Map<UserID, Map<SecurityID, Collection<UserID>>> sourcesByUser = new ConcurrentHashMap<UserID, Map<SecurityID,Collection<UserID>>>();

		/**
		 * Fixed assignments: peter takes eurUSD, eurGBP and eurNOK from source1; kim takes eurUSD
		 * and eurGBP from source2; petra takes eurUSD and eurGBP from source1; david takes eurUSD
		 * from source1.
		 */
		MyMarketDataDistributionProvider() {
			addAssignment(peter, eurUSD, source1);
			addAssignment(peter, eurGBP, source1);
			addAssignment(peter, eurNOK, source1);
			addAssignment(kim, eurUSD, source2);
			addAssignment(kim, eurGBP, source2);
			addAssignment(petra, eurUSD, source1);
			addAssignment(petra, eurGBP, source1);
			addAssignment(david, eurUSD, source1);
		}

		public void clean() {
			sourcesBySecID.clear();
			sourcesByUser.clear();
		}

		/**
		 * Adds one user, security and source assignment to both maps, creating inner maps and
		 * collections on first use. Users per source are kept in a list, so a repeated assignment
		 * repeats the user, while sources per user and security are a set.
		 */
		public void addAssignment(UserID userID, SecurityID secID, UserID sourceID) {
			Map<UserID, Collection<UserID>> usersByLp = sourcesBySecID.get(secID);
			Collection<UserID> users = null;
			if (usersByLp == null) {
				usersByLp = new ConcurrentHashMap<UserID, Collection<UserID>>();
				sourcesBySecID.put(secID, usersByLp);
				users = new ArrayList<UserID>();
				usersByLp.put(sourceID, users);
			} else {
				users = usersByLp.get(sourceID);
				if (users == null) {
					users = new ArrayList<UserID>();
					usersByLp.put(sourceID, users);
				}
			}
			users.add(userID);

			Map<SecurityID, Collection<UserID>> lpsBySecID = sourcesByUser.get(userID);
			if (lpsBySecID == null) {
				lpsBySecID = new ConcurrentHashMap<SecurityID, Collection<UserID>>();
				sourcesByUser.put(userID, lpsBySecID);
			}
			Collection<UserID> lps = lpsBySecID.get(secID);
			if (lps == null) {
				lps = new HashSet<UserID>();
				lpsBySecID.put(secID, lps);
			}
			lps.add(sourceID);
		}

		/**
		 * Returns, as a new set, the users assigned to the snapshot's sender for its security,
		 * without looking at the subscribers passed in. When routing is missing or the sender has
		 * no users, it returns an empty list.
		 */
		@Override
		public Collection<UserID> getDistribution(final MarketDataSnapshot mds, final Collection<UserID> subscribers) {
			final HashSet<UserID> ret = new HashSet<UserID>();
			final Map<UserID, Collection<UserID>> usersBySource = sourcesBySecID.get(mds.getSecurityDefinition().getSecurityID());
			if (mds.getMessageRouting() != null) {
				Collection<UserID> collection = usersBySource.get(mds.getMessageRouting().getSenderSubID());
				if (collection != null) {
					for (final UserID userID : collection) {
						ret.add(userID);
					}
					return ret;
				}
			}
			return Collections.emptyList();
		}

		/**
		 * Sources assigned to the request's sender for its security, or null when the sender or
		 * its entry is missing.
		 */
		@Override
        public Collection<UserID> getSources(MarketDataRequest mdr) {
			final UserID userID = mdr.getMessageRouting().getSenderSubID();
			final SecurityID secID = mdr.getSecurityDefinition().getSecurityID();
			if (userID == null) {
				return null;
			}
			final Map<SecurityID, Collection<UserID>> forUser = sourcesByUser.get(userID);
			if (forUser == null) {
				return null;
			}
			return forUser.get(secID);
        }
	}

	/**
	 * Calculation group used by the engine here. A request's CALCULATION_GROUP value is the
	 * group's identity, and both its outgoing requests and its price transform derive from that
	 * value.
	 */
	private static class CalculationGroupTest extends MarketDataGroup {
		final Integer id;
		final List<MarketDataRequest> outgoingRequests = new ArrayList<MarketDataRequest>();
		/**
		 * Static tables shared by every group and every test: sources per group ID, filled by
		 * setUp, and optional outgoing requests per group ID that take the place of the default
		 * ones.
		 */
		static final ConcurrentHashListSet<Integer, UserID> sourcesByGroup = new ConcurrentHashListSet<Integer, UserID>();
		static final ConcurrentHashListSet<Integer, MarketDataRequest> customOutgoingRequest = new ConcurrentHashListSet<Integer, MarketDataRequest>();

		/**
		 * Reads the group ID, which must be an Integer custom field, and builds one outgoing
		 * request per source listed for it, each for this group's security.
		 */
		public CalculationGroupTest(final MarketDataRequest mdr) {
			super(mdr);
			id = (Integer) mdr.getCustomField(CF_CALCULATION_GROUP);
			for (UserID source : sourcesByGroup.getAsList(id)) {
				MarketDataRequest outgoingRequest = createOutgoingRequest(source, getSecurityID());
				outgoingRequests.add(outgoingRequest);
			}
		}

		/**
		 * A request belongs to this group when its group ID is equal; security and user are not
		 * compared here.
		 */
		@Override
		public boolean corresponds(final MarketDataRequest mdrToCompare) {
			final Integer idFromMdrToCompare = (Integer) mdrToCompare.getCustomField(CF_CALCULATION_GROUP);
			return id.equals(idFromMdrToCompare);
		}

		/**
		 * Registered custom requests take precedence over the ones built in the constructor,
		 * checked on each call.
		 */
		@Override
		public List<MarketDataRequest> getOutgoingMarketDataRequests() {
			if (customOutgoingRequest.containsKey(id)) {
				return customOutgoingRequest.getAsList(id);
			}
			return outgoingRequests;
		}

		/**
		 * Writes into the group's cachedMds and returns it. Custom fields are cleared, entries are
		 * copied with bids raised and offers lowered by the group number, then the source's custom
		 * fields and other fields are copied. Example: group 12 turns a bid of 1.33 into 13.33 and
		 * an offer of 1.33 into -10.67.
		 */
		@Override
		public MarketDataSnapshot transform(final MarketDataSnapshot mds) {
			final Price offset = Price.createPrice(id.toString());
			cachedMds.clearCustomFields();
			transformEntries(mds.getBidEntries(), true, offset);
			transformEntries(mds.getOfferEntries(), false, offset);
			cachedMds.copyCustomFieldsFrom(mds);
			cachedMds.setClient(mds.getClient());
			cachedMds.setLocallyTradableMDS(mds.getLocallyTradableMDS());
			cachedMds.setLastContributor(mds.getLastContributor());
			cachedMds.setVol(mds.getVol());
			cachedMds.setText(mds.getText());
			// A null source trigger leaves the cached snapshot's trigger as it was.
			if (mds.getTrigger() != null)
			{
				cachedMds.setTrigger(mds.getTrigger());
			}
			return cachedMds;
		}

		/**
		 * Clones each entry before changing its price, so the source snapshot's entries keep their
		 * own prices. The new list then replaces that side on cachedMds.
		 */
		private void transformEntries(final List<MarketDataEntry> entries, final boolean isBid, final Price offset) {
			final List<MarketDataEntry> entriesCopy = new ArrayList<MarketDataEntry>(entries.size());
			for(int i=0 ; i<entries.size() ; i++)
			{
				final MarketDataEntry entry = entries.get(i);
				final MarketDataEntry entryCopy = (MarketDataEntry) entry.clone();
				if (isBid)
				{
					entryCopy.setPrice(entry.getPrice().addPrice(offset));
				}
				else
				{
					entryCopy.setPrice(entry.getPrice().substractPrice(offset));
				}
				entriesCopy.add(entryCopy);
			}

			if (isBid)
			{
				cachedMds.setBidEntries(entriesCopy);
			}
			else
			{
				cachedMds.setOfferEntries(entriesCopy);
			}
		}

		@Override
		public void notifyDiscarded() {
		}
	}

	/**
	 * Creates a new CalculationGroupTest on every call; the listener argument is not used.
	 */
	protected static class MarketDataGroupFactoryTest implements MarketDataGroupFactory {

		Map<Integer, MarketDataGroup> calcGroups = new HashMap<Integer, MarketDataGroup>();

		@Override
		public MarketDataGroup newMarketDataGroup(final MarketDataGroupListener listener, final MarketDataRequest mdr) {
			return new CalculationGroupTest(mdr);
		}
	}

	/**
	 * Registry that also acts as its own peering and node controller. Every provider and
	 * controller getter returns null except those two. Users always count as connected, and the
	 * node reports itself synchronized and active.
	 */
	protected static class IBusRegistryTest implements IBusRegistry, PeeringController, NodeController {

        public AggregationController getAggregationController() {
	        return null;
        }

        public AuthenticationProvider getAuthenticationProvider() {
	        return null;
        }

		@Override
        public DirectoryProvider getDirectoryProvider() {
	        return null;
        }

		@Override
        public DistributionProvider getDistributionProvider() {
	        return null;
        }

        public ExecutionController getExecutionController() {
	        return null;
        }

        public ExecutionProvider getExecutionProvider() {
	        return null;
        }

        public FeedProvider getFeedProvider() {
	        return null;
        }

        public HolidayProvider getHolidayProvider() {
	        return null;
        }

		@Override
        public InstrumentProvider getInstrumentProvider() {
	        return null;
        }

        public MatchingProvider getMatchingProvider() {
	        return null;
        }

        public MessageCheckingProvider getMessageCheckingProvider() {
	        return null;
        }

        public OrderBlotterProvider getOrderBlotterProvider() {
	        return null;
        }

        public OrderController getOrderController() {
	        return null;
        }

        public OrderOrchestrationController getOrderOrchestrationController() {
	        return null;
        }

        public OrderOrchestrationHandler getOrderOrchestrationHandler() {
	        return null;
        }

		@Override
        public PeeringController getPeeringController() {
	        return this;
        }

        public PeggingController getPeggingController() {
	        return null;
        }

		@Override
        public RFQController getRFQController() {
	        return null;
        }

        public RFQExpirationProvider getRFQExpirationProvider() {
	        return null;
        }

        public RFQOrchestrationController getRFQOrchestrationController() {
	        return null;
        }

        public RFQOrchestrationHandler getRFQOrchestrationHandler() {
	        return null;
        }

        public RemotingController getRemotingController() {
	        return null;
        }

        public SpreadProvider getSpreadProvider() {
	        return null;
        }

        public StpController getStpController() {
	        return null;
        }

        public TradeBlotterProvider getTradeBlotterProvider() {
	        return null;
        }

        public UserCompatibilityProvider getUserCompatibilityProvider() {
	        return null;
        }

        public void disconnectPeer(PeerID peerID, UserID administratorID) {
        }

        public void disconnectUsers(List<UserID> users, UserID administratorID) {
        }

        public List<PeerID> getPeerIds() {
	        return null;
        }

        public List<UserID> getUserIdsForPeer(PeerID peerID) {
	        return null;
        }

		/**
		 * Always true, so the engine treats every user, source users included, as connected.
		 */
		@Override
        public boolean isUserConnected(UserID userID) {
	        return true;
        }

        public void sendMessage(Message message) {
        }

		@Override
		public NodeController getNodeController() {
			return this;
		}

		@Override
		public boolean isSynchronized() {
			return true;
		}

		@Override
		public boolean isActive() {
			return true;
		}

		public String getName() {
			return "stubNodeController";
		}

		public UserStatusList getUserStatus(UserStatusListRequest userStatusListRequest) {
			return null;
		}

        public TxnController getTxnController() {
	        return null;
        }

        public boolean isAutoDetectActive() {
	        return false;
        }

		public MarketDataDestinationProvider getMarketDataDestinationProvider() {
			return null;
		}

		public MarketDataWorkflowController getMarketDataWorkflowController() {
			return null;
		}

		public MessageEnricher getMessageEnricher() {
			return null;
		}

		public RFQWorkflowController getRfqWorkflowController() {
			return null;
		}

		public OrderWorkflowController getOrderWorkflowController() {
			return null;
		}

        public boolean isGuaranteedDeliveryEnabled() {
	        return false;
        }

        public boolean isBackupStorageEnabled() {
	        return false;
        }

        public PeerDesc getPeerDesc(PeerID peerID) {
	        return null;
        }

        public RequestForQuoteBlotterProvider getRequestForQuoteBlotterProvider() {
	        return null;
        }

        public StrategyBlotterProvider getStrategyBlotterProvider() {
	        return null;
        }

        public StrategyOrchestrationController getStrategyOrchestrationController() {
			return null;
        }

        public ConversationBlotterProvider getConversationBlotterProvider() {
			return null;
        }
		
		public TradingSessionProvider getTradingSessionProvider() {
			return null;
		}
	}

	/**
	 * Peer built with no connection, handed to the filter. A snapshot it receives is recorded like
	 * a direct delivery, then passed on to the base Peer.
	 */
	private class MyPeer extends Peer {

	    public MyPeer() {
			super(null, null, null, false);
		}

		@Override
	    public void sendMessage(Message message) {

			if (message instanceof MarketDataSnapshot)
			{
				normalReceiveMDS((MarketDataSnapshot) message);
			}

			super.sendMessage(message);
	    }
	}
}
