/*
 * Exercises DefaultDistributorEngine end to end by standing in for everything around it. The test
 * class is the engine's BaseInvokationService, so every report, snapshot and source request the
 * engine emits arrives in sendMessage. Source snapshots go in through sendSourceSnapshot, each
 * stamped with a unique id and a per source and security counter; user requests come from
 * subscribe and unsubscribe. When the engine asks a source for data, sendMessage answers at once
 * by feeding that source's latest sent snapshot, or an empty one, back into the engine. Each step
 * runs prepare, an action, waitForMessages, then the count and sequence checks, which compare
 * delivered messages plus throttled items with the expected count.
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
import com.ixvalio.ibus.distribution.CalculationGroup;
import com.ixvalio.ibus.distribution.CalculationGroupListener;
import com.ixvalio.ibus.distribution.CalculationGroupProvider;
import com.ixvalio.ibus.distribution.MarketDataCalculationTransformer;
import com.ixvalio.ibus.distribution.MarketDataDistributionProvider;
import com.ixvalio.ibus.enriching.MessageEnricher;
import com.ixvalio.ibus.execution.ExecutionController;
import com.ixvalio.ibus.execution.ExecutionProvider;
import com.ixvalio.ibus.feed.FeedProvider;
import com.ixvalio.ibus.holiday.HolidayProvider;
import com.ixvalio.ibus.instruments.InstrumentProvider;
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
import com.ixvalio.messages.fields.MDEntryID;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.MDRequestType;
import com.ixvalio.messages.fields.PeerID;
import com.ixvalio.messages.fields.Price;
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
import com.ixvalio.util.STTPThreadFactory;
import com.ixvalio.util.UID;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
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
 * JUnit 3 builds a new instance for each test method, so every queue, counter and index below
 * starts empty per test. The fixed stub assignments in MyMarketDataDistributionProvider determine
 * how many deliveries each source snapshot fans out to, and most expected counts in the tests
 * derive from them.
 */
@SuppressWarnings("boxing")
public class DefaultDistributorEngineTest extends TestCase implements BaseInvokationService {
    /**
     * Named after the running test in setUp, so log lines group by test.
     */
    protected Logger log;

    /**
     * Recreated and started in setUp and stopped in tearDown; assertions also read its perSecData
     * map directly to check per source cache sizes.
     */
    protected DefaultDistributorEngine tested;

    private MyMarketDataDistributionProvider distributionProvider;
    private MyCalculationGroupProvider calculationGroupProvider;
    private MyMarketDataCalculationTransformer marketDataCalculationTransformer;

    /**
     * Parent group that marks a user as a source: its value goes to setSourceGroupIDs and
     * createSourceUser sets it as each source user's parent.
     */
    private final UserGroupID sourceGroup = UserGroupID.createUserGroupID("Sources");

    /**
     * Custom field keys on every source snapshot: a unique id used to match deliveries back to
     * what was sent, and a per source and security counter used for ordering checks.
     */
    private static final String CF_MDS_ID = "ID";
    private static final String CF_MDS_INDEX = "IX";
    protected final UserID peter = UserID.createUserID("PTK");
    protected final UserID kim = UserID.createUserID("KDV");
    protected final UserID petra = UserID.createUserID("PMU");
    protected final UserID david = UserID.createUserID("DAV");
    protected final UserID papy = UserID.createUserID("PAP");

    protected final SecurityID eurUSD = SecurityID.createSecurityID("EURUSDSP");
    protected final SecurityID eurGBP = SecurityID.createSecurityID("EURGBPSP");
    protected final SecurityID eurNOK = SecurityID.createSecurityID("EURNOKSP");

    /**
     * source1 and source2 are registered in setUp; source3 only joins in testSourceRestate.
     */
    protected final UserID source1 = UserID.createUserID("SRC1");
    protected final UserID source2 = UserID.createUserID("SRC2");
    protected final UserID source3 = UserID.createUserID("SRC3");

    /**
     * Marker put on every cancel request; the report tests expect the engine to echo it on the
     * resulting report.
     */
    private static final String CF_KEY_CMRequest = "CustomField_KEY_CancelMarketDataRequest";
    private static final String CF_VALUE_CMRequest = "CustomField_VALUE_CancelMarketDataRequest";

    /**
     * Carries the group number from each request to MyCalculationGroupProvider, which turns it
     * into the calculation group.
     */
    private static final String CF_CALCULATION_GROUP = "CALCULATION_GROUP";

    /**
     * Per source, per security counters behind CF_MDS_INDEX; concurrent maps because
     * testMultithreaded sends from a thread pool.
     */
    private final ConcurrentHashMap<UserID, ConcurrentHashMap<SecurityID, AtomicInteger>> mdsIndex = new ConcurrentHashMap<UserID, ConcurrentHashMap<SecurityID, AtomicInteger>>();

    /**
     * Expected message total for the current step, set by prepare and compared by both check
     * methods.
     */
    private int waitedMessageCount;
    /**
     * Starts at zero so a wait before the first prepare returns at once; prepare replaces it, and
     * sendMessage reads this field afresh on each call.
     */
    protected CountDownLatch messageLatch = new CountDownLatch(0);

    /**
     * Every snapshot handed to the engine, in send order; never cleared, so the sequence check and
     * the request replay in sendMessage see the whole test's history.
     */
    private final Queue<MarketDataSnapshot> sentMDS = new ConcurrentLinkedQueue<MarketDataSnapshot>();
    /**
     * Clones of delivered snapshots, cleared by prepare; tests poll and peek it, so
     * receivedMDSCount keeps the total separately.
     */
    private final Queue<MarketDataSnapshot> receivedMDS = new ConcurrentLinkedQueue<MarketDataSnapshot>();
    /**
     * Delivery count per thread name, only logged by outputThreadStatistics.
     */
    private final Map<String, AtomicInteger> distributionThreadStats = new ConcurrentHashMap<String, AtomicInteger>();
    private final boolean storeMDS = true;
    private final AtomicInteger receivedMDSCount = new AtomicInteger();

    /**
     * Reports are cleared by prepare; requests sent to sources are not, so testSourceRestate can
     * poll them in arrival order across steps.
     */
    private final Queue<MarketDataReport> receivedMDP = new ConcurrentLinkedQueue<MarketDataReport>();
    private final Queue<MarketDataRequest> receivedMDR = new ConcurrentLinkedQueue<MarketDataRequest>();

    /**
     * Null in most tests; once set, sendMessage passes snapshots through it and deliveries then
     * reach normalReceiveMDS via myPeer.
     */
    private ConflatedMarketDatasFilter filter;

    /**
     * Destination handed to the filter so that snapshots it lets through are recorded like direct
     * deliveries.
     */
    private final Peer myPeer = new MyPeer();

    /**
     * Wires every collaborator before start, and only registers the sources after start, so each
     * test begins with two known sources and no subscriptions.
     */
    @Override
    protected void setUp() throws Exception {
        log = LoggerFactory.getLogger(getName());
        log.info("------------------------------------------- " + getName() + " -------------------------------------------");

        // Set before anything calls UID.next(), which createMDReqID and every snapshot id depend
        // on.
        UID.setMethod("ALPHA");

        tested = new DefaultDistributorEngine();
        // Routes all engine output into sendMessage below.
        tested.setBaseInvokationService(this);
        distributionProvider = new MyMarketDataDistributionProvider();
        tested.setDistributionProvider(distributionProvider);
        calculationGroupProvider = new MyCalculationGroupProvider();
        tested.setCalculationGroupProvider(calculationGroupProvider);
        marketDataCalculationTransformer = new MyMarketDataCalculationTransformer();
        tested.setMarketDataCalculationTransformer(marketDataCalculationTransformer);
        tested.setIBusRegistry(new MyIBusRegistry());
        final String[] sourceGroupIDs = { sourceGroup.getValue() };
        tested.setSourceGroupIDs(sourceGroupIDs);
        tested.setThrottlingThreshold(-1);
        tested.start();

        // Restating a user whose parent is the source group registers it as a source; later
        // subscriptions then send one request to each of the two.
        tested.onUserRestate(createSourceUser(source1), null);
        tested.onUserRestate(createSourceUser(source2), null);
    }

    /**
     * Builds a user that the engine treats as a source because its parent is sourceGroup.
     */
    private User createSourceUser(final UserID source) {
        final User user = STMessageFactory.newUser(source, "LP-" + source.getValue());
        user.setParentID(sourceGroup);
        return user;
    }

    @Override
    protected void tearDown() throws Exception {
        tested.stop();
        log.info("-----------------------------------------------------------------------------------------------------------------");
    }

    /**
     * Sends four identical fixed price snapshots and then a random priced one through a filter
     * with a hash calculator, expecting two of them to be delivered.
     */
    @SuppressWarnings("boxing")
    public void _testSend2SameRatesFromSameSourcesFilter() throws InterruptedException {
        // BASIC TEST : receive 2 sames last values from same sources
        filter = new ConflatedMarketDatasFilter();
        // With a hash code calculator the filter can compare snapshot content, unlike the null
        // calculator in the next test.
        filter.setMarketDataHashCodeCalculator(new ConflatedMarketDatasFilter.DefaultHashCodeCalculator());
        filter.start();

        prepare(1);
        subscribe(eurUSD, peter);
        waitForMessages();

        prepare(2);
        for (int i = 0; i < 4; i++) {
            sendSourceSnapshot(eurUSD, source1, false);
            Thread.sleep(10);
        }
        sendSourceSnapshot(eurUSD, source1, true);

        waitForMessages();
        checkReceivedMessagesCount();
        checkReceivedSequence();
        filter.stop();
    }

    /**
     * Same sequence as the filtering variant, but the filter has no hash calculator, so all five
     * snapshots are expected through.
     */
    public void testSend2SameRatesFromSameSourcesDoNotFilter() throws InterruptedException {
        // BASIC TEST : receive 2 sames last values from same sources
        filter = new ConflatedMarketDatasFilter();
        filter.setMarketDataHashCodeCalculator(null);
        filter.start();

        prepare(1);
        subscribe(eurUSD, peter);
        waitForMessages();

        // Four fixed price snapshots plus one random priced one, each delivered once to the single
        // subscriber.
        prepare(5);

        for (int i = 0; i < 4; i++) {
            sendSourceSnapshot(eurUSD, source1, false);
            Thread.sleep(10);
        }
        sendSourceSnapshot(eurUSD, source1, true);

        waitForMessages();
        checkReceivedMessagesCount();
        checkReceivedSequence();
    }

    /**
     * One subscriber assigned to source1 for eurUSD, so one source snapshot gives exactly one
     * delivery.
     */
    public void testSimpleReceive() {
        subscribe(eurUSD, peter);
        prepare(1);

        // When
        sendSourceSnapshot(eurUSD, source1);

        waitForMessages();
        checkReceivedMessagesCount();
        checkReceivedSequence();
    }

    /**
     * Checks that a user disconnection removes every subscription of that user and the source
     * subscriptions behind them.
     */
    public void testUserDisconnection() {
        assertEquals(0, tested.getUserSubscriptionCount());
        assertEquals(0, tested.getCurrentSecurityCount());
        assertEquals(0, tested.getSourceSubscriptionCount());

        subscribe(eurUSD, peter);
        subscribe(eurGBP, peter);
        assertEquals(2, tested.getUserSubscriptionCount());
        assertEquals(2, tested.getCurrentSecurityCount());
        // Two securities times the two registered sources gives four source subscriptions.
        assertEquals(4, tested.getSourceSubscriptionCount());

        prepare(1);

        // When
        sendSourceSnapshot(eurUSD, source1);

        waitForMessages();
        checkReceivedMessagesCount();
        checkReceivedSequence();

        final User user = STMessageFactory.newUser(peter, "User-" + peter.getValue());
        // A fresh User object with the same id is enough for the engine to find and drop that
        // user's subscriptions.
        tested.onUserDisconnection(user);
        assertEquals(0, tested.getUserSubscriptionCount());
        assertEquals(0, tested.getCurrentSecurityCount());
        assertEquals(0, tested.getSourceSubscriptionCount());
    }

    /**
     * The subscriber is assigned only source1 for eurUSD, so the source2 snapshot reaches nobody
     * and one message is expected.
     */
    public void testSendFromTwoSources() {
        subscribe(eurUSD, peter);
        prepare(1);

        // When
        sendSourceSnapshot(eurUSD, source1);
        sendSourceSnapshot(eurUSD, source2);

        waitForMessages();
        checkReceivedMessagesCount();
        checkReceivedSequence();
    }

    /**
     * The subscriber is assigned source1 for all three securities, so each loop round yields three
     * deliveries.
     */
    public void testMultiSubscribe() {
        subscribe(eurUSD, peter);
        subscribe(eurGBP, peter);
        subscribe(eurNOK, peter);

        final int max = 200;
        // 200 rounds times 3 securities gives 600 expected deliveries.
        prepare(3 * max);

        // When
        for (int i = 0; i != max; i++) {
            sendSourceSnapshot(eurUSD, source1);
            sendSourceSnapshot(eurGBP, source1);
            sendSourceSnapshot(eurNOK, source1);
        }

        waitForMessages();
        // Throttled items are added to the received total, so snapshots the engine held back still
        // balance the count.
        checkReceivedMessagesCount(tested.getCalculationGroupThrottledItemsNumber());
        checkReceivedSequence(tested.getCalculationGroupThrottledItemsNumber());
    }

    /**
     * Walks a security from no subscribers to three and back to none, checking counters and per
     * source caches at each step.
     */
    public void testSubscribeUnsubscribe() {
        // BASIC TEST : no sub, no source ask/report etc ...
        assertEquals(0, tested.getUserSubscriptionCount());
        assertEquals(0, tested.getCurrentSecurityCount());
        assertEquals(0, tested.getSourceSubscriptionCount());

        // BASIC TEST : subscribe, pass through, unsubscribe, pass through, no unneeded
        // ask/report etc ...
        MarketDataRequest mdr1 = subscribe(eurUSD, peter, 1);
        final MarketDataRequest mdr2 = subscribe(eurUSD, peter, 2);
        final MarketDataRequest mdr3 = subscribe(eurUSD, petra, 3);

        assertTrue(tested.isSubscribed(mdr1));
        // The stripped clone shows the lookup still matches with neither request id nor sender; it
        // stays true until the last eurUSD request is cancelled.
        final MarketDataRequest mdrLess = mdr1.clone();
        assertTrue(tested.isSubscribed(mdrLess));
        mdrLess.setMDReqID(null);
        assertTrue(tested.isSubscribed(mdrLess)); // should also work without MDReqID
        mdrLess.getMessageRouting().setSenderSubID(null);
        assertTrue(tested.isSubscribed(mdrLess)); // should also work without sender
        assertTrue(tested.isSubscribed(mdr2));
        assertTrue(tested.isSubscribed(mdr3));

        assertEquals(3, tested.getUserSubscriptionCount());
        assertEquals(1, tested.getCurrentSecurityCount());
        // Three user requests share one security, and the two registered sources give two source
        // subscriptions.
        assertEquals(2, tested.getSourceSubscriptionCount());

        Collection<MarketDataRequest> mdrs = tested.getAllMarketDataRequests();
        assertEquals(3, mdrs.size());
        assertTrue(mdrs.contains(mdr1));
        assertTrue(mdrs.contains(mdr2));
        assertTrue(mdrs.contains(mdr3));

        prepare(3);

        // When
        sendSourceSnapshot(eurUSD, source1);
        // One calculated snapshot and one group counter per calculation group for source1: three
        // groups, three entries.
        assertEquals(3, tested.perSecData.get(eurUSD).calculatedMds.get(source1).size());
        assertEquals(3, tested.perSecData.get(eurUSD).calculationGroupCounter.get(source1).size());
        waitForMessages();
        checkReceivedMessagesCount();
        checkReceivedSequence();

        // When
        unsubscribe(mdr1.getMDReqID(), eurUSD, peter);
        assertFalse(tested.isSubscribed(mdr1));
        assertTrue(tested.isSubscribed(mdrLess));
        assertEquals(2, tested.getUserSubscriptionCount());
        assertEquals(1, tested.getCurrentSecurityCount());
        assertEquals(2, tested.getSourceSubscriptionCount());
        assertEquals(2, tested.perSecData.get(eurUSD).calculatedMds.get(source1).size());
        assertEquals(2, tested.perSecData.get(eurUSD).calculationGroupCounter.get(source1).size());

        mdrs = tested.getAllMarketDataRequests();
        assertEquals(2, mdrs.size());
        assertFalse(mdrs.contains(mdr1));
        assertTrue(mdrs.contains(mdr2));
        assertTrue(mdrs.contains(mdr3));
        prepare(2);

        sendSourceSnapshot(eurUSD, source1);

        // No waitForMessages here; the 500 ms sleep inside the count check gives the two
        // deliveries time to arrive.
        checkReceivedMessagesCount();

        // when
        unsubscribe(mdr2.getMDReqID(), eurUSD, peter);

        assertFalse(tested.isSubscribed(mdr2));
        assertTrue(tested.isSubscribed(mdrLess));
        assertEquals(1, tested.getUserSubscriptionCount());
        assertEquals(1, tested.getCurrentSecurityCount());
        assertEquals(2, tested.getSourceSubscriptionCount());
        assertEquals(1, tested.perSecData.get(eurUSD).calculatedMds.get(source1).size());
        assertEquals(1, tested.perSecData.get(eurUSD).calculationGroupCounter.get(source1).size());

        prepare(1);

        sendSourceSnapshot(eurUSD, source1);
        checkReceivedMessagesCount();

        // When
        unsubscribe(mdr3.getMDReqID(), eurUSD, petra);

        assertFalse(tested.isSubscribed(mdr3));
        assertFalse(tested.isSubscribed(mdrLess));
        assertEquals(0, tested.getUserSubscriptionCount());
        assertEquals(0, tested.getCurrentSecurityCount());
        assertEquals(0, tested.getSourceSubscriptionCount());
        // Cancelling the last request removes the whole per security entry, which also drops the
        // cached calculated snapshots.
        assertNull(tested.perSecData.get(eurUSD));

        // With no subscriber left, the following source snapshot must produce no message at all.
        prepare(0);

        sendSourceSnapshot(eurUSD, source1);

        checkReceivedMessagesCount();
        mdrs = tested.getAllMarketDataRequests();
        assertEquals(0, mdrs.size());
    }

    /**
     * The subscription yields a report and a snapshot; with nothing sent yet, the request replay
     * in sendMessage returns an empty snapshot.
     */
    public void testEmptySnapshotAtSubscription() {
        prepare(2);

        // When
        subscribe(eurUSD, peter);

        waitForMessages();
        checkReceivedMessagesCount();

        final MarketDataSnapshot mds = receivedMDS.iterator().next();
        assertTrue(isEmpty(mds));
        assertEquals(Trigger.LP(), mds.getTrigger());
    }

    /**
     * A snapshot sent before any subscription is replayed when the engine asks source1, so the
     * first subscriber receives real prices with the source trigger.
     */
    public void testLastvalueCache() {
        sendSourceSnapshot(eurUSD, source1);
        prepare(2);

        // When
        subscribe(eurUSD, petra);

        waitForMessages();
        checkReceivedMessagesCount();
        final MarketDataSnapshot mds = receivedMDS.iterator().next();
        assertFalse(isEmpty(mds));
        assertEquals(Trigger.LP(), mds.getTrigger());

        prepare(2);

        // When
        subscribe(eurUSD, peter);

        waitForMessages();
        checkReceivedMessagesCount();
        final MarketDataSnapshot mds2 = receivedMDS.iterator().next();
        assertFalse(isEmpty(mds2));
        // The second subscriber is served by the engine from its own state, which the admin
        // trigger distinguishes from a source update.
        assertEquals(Trigger.ADMIN(), mds2.getTrigger());
    }

    /**
     * Checks that a subscriber joining after the cache was cleared still gets the last prices,
     * through the source replay in sendMessage.
     */
    public void testLastvalueCacheWithUnsubscribe() {
        prepare(2);
        final MDReqID petraID = subscribe(eurUSD, petra).getMDReqID();
        waitForMessages();
        checkReceivedMessagesCount();
        MarketDataSnapshot mds = receivedMDS.poll();
        assertTrue(isEmpty(mds));

        prepare(1);

        sendSourceSnapshot(eurUSD, source1);
        assertEquals(1, tested.perSecData.get(eurUSD).calculatedMds.get(source1).size());
        assertEquals(1, tested.perSecData.get(eurUSD).calculationGroupCounter.get(source1).size());
        waitForMessages();
        checkReceivedMessagesCount();
        mds = receivedMDS.poll();
        assertFalse(isEmpty(mds));
        assertEquals(Trigger.LP(), mds.getTrigger());

        // unsubscribe cleans the cache, because calculatedMds is cleaned when reference count goes
        // to 0
        unsubscribe(petraID, eurUSD, petra);
        assertNull(tested.perSecData.get(eurUSD));

        // Expects one report and one non empty snapshot, rebuilt from the latest source1 snapshot
        // in sentMDS.
        prepare(2);

        // When
        subscribe(eurUSD, peter);

        waitForMessages();
        checkReceivedMessagesCount();
        mds = receivedMDS.iterator().next();
        assertFalse(isEmpty(mds));
        assertEquals(Trigger.LP(), mds.getTrigger());
    }

    /**
     * Subscribing, cancelling and subscribing again must give non empty snapshots both times.
     */
    public void testLastvalueCacheTwice() {
        sendSourceSnapshot(eurUSD, source1);
        prepare(2);

        // When
        MDReqID id = subscribe(eurUSD, peter).getMDReqID();

        waitForMessages();
        checkReceivedMessagesCount();
        MarketDataSnapshot mds = receivedMDS.poll();
        assertFalse(isEmpty(mds));

        unsubscribe(id, eurUSD, peter);

        prepare(2);

        id = subscribe(eurUSD, peter).getMDReqID();

        waitForMessages();
        checkReceivedMessagesCount();
        mds = receivedMDS.poll();
        assertFalse(isEmpty(mds));

    }

    /**
     * prepare(0) with a send and no subscriber checks that nothing is delivered.
     */
    public void testLastvalueCacheWithoutSubscribe() {
        prepare(0);

        // send a lp without subscribing
        sendSourceSnapshot(eurUSD, source1);

        waitForMessages();
        checkReceivedMessagesCount();
        prepare(2);

        // when we subscribe we should get the value sent previously
        subscribe(eurUSD, peter);

        waitForMessages();
        checkReceivedMessagesCount();
        final MarketDataSnapshot mds = receivedMDS.iterator().next();
        assertFalse(isEmpty(mds));
        assertEquals(Trigger.LP(), mds.getTrigger());
    }

    /**
     * Tests that a restated source receives the current subscriptions.
     */
    public void testSourceRestate() {
        assertEquals(0, tested.getSourceSubscriptionCount());
        subscribe(eurUSD, peter);
        assertEquals(1, tested.getUserSubscriptionCount());
        assertEquals(2, tested.getSourceSubscriptionCount());

        // both registered sources receive an MDR
        assertEquals(source1, receivedMDR.poll().getMessageRouting().getTargetSubID());
        assertEquals(source2, receivedMDR.poll().getMessageRouting().getTargetSubID());

        final User source3User = createSourceUser(source3);
        tested.onUserRestate(source3User, null);
        assertEquals(3, tested.getSourceSubscriptionCount());
        assertEquals(source3, receivedMDR.poll().getMessageRouting().getTargetSubID());

        tested.onUserDisconnection(source3User);
        assertEquals(2, tested.getSourceSubscriptionCount());

        // The parent is set again before the second restate so the user is still in the source
        // group when it rejoins.
        source3User.setParentID(sourceGroup);
        tested.onUserRestate(source3User, null);
        assertEquals(3, tested.getSourceSubscriptionCount());
        assertEquals(source3, receivedMDR.poll().getMessageRouting().getTargetSubID());
    }

    /**
     * Tests double subscription of the same user: user sends two MDR which are exactly the same
     */
    public void testDoubleSubscribe() {
        // Two identical requests from one user are kept as two subscriptions, so one source update
        // gives two deliveries.
        subscribe(eurUSD, peter);
        subscribe(eurUSD, peter);
        prepare(2);

        sendSourceSnapshot(eurUSD, source1);

        waitForMessages();
        checkReceivedMessagesCount();
        checkReceivedSequence();
    }

    /**
     * Follows the conflation flag through an update that reuses the request id, a request with no
     * id, and a brand new request.
     */
    public void testUpdateRequest() {
        final MarketDataRequest mdr = subscribe(eurUSD, peter);
        prepare(1);
        sendSourceSnapshot(eurUSD, source1);

        waitForMessages();
        checkReceivedMessagesCount();
        checkReceivedSequence();
        MarketDataSnapshot last = receivedMDS.peek();
        // createMDR leaves the flag unset when conflation is false, so the first delivery carries
        // no flag at all.
        assertFalse(last.isSetConflationEnabled());

        // Reusing the original request id updates that subscription instead of adding one, so one
        // delivery is still expected.
        subscribe(eurUSD, peter, mdr.getMDReqID(), true);
        prepare(1);
        sendSourceSnapshot(eurUSD, source1);

        waitForMessages();
        checkReceivedMessagesCount();
        checkReceivedSequence();
        last = receivedMDS.peek();
        assertTrue(last.getConflationEnabled());

        subscribe(eurUSD, peter, null, false);
        prepare(1);
        sendSourceSnapshot(eurUSD, source1);

        waitForMessages();
        checkReceivedMessagesCount();
        checkReceivedSequence();
        last = receivedMDS.peek();
        assertFalse(last.getConflationEnabled());

        // test on update request did not impact the mds that are sent when the mdr
        // is received
        subscribe(eurUSD, peter);
        prepare(2);
        sendSourceSnapshot(eurUSD, source1);

        waitForMessages();
        checkReceivedMessagesCount();
        checkReceivedSequence();
        final MarketDataSnapshot mds = receivedMDS.peek();
        assertFalse(mds.getConflationEnabled());
        assertFalse(mds.getConflationEnabled());
    }

    /**
     * Tests visibility and correct flush of MarketDataDistributorEngine
     */
    public void testMultithreaded() {
        // Group numbers 1 and 2 keep the two eurGBP subscribers in separate calculation groups.
        subscribe(eurUSD, peter, 1);
        subscribe(eurGBP, peter, 1);
        subscribe(eurUSD, kim, 1);
        subscribe(eurGBP, petra, 2);
        final ExecutorService exec = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new STTPThreadFactory("testMultithreaded"));

        final int max = 10000;
        // Per round: eurUSD from source1 reaches one subscriber, eurUSD from source2 one, eurGBP
        // from source1 two, eurGBP from source2 none, so four.
        prepare(4 * max);
        final CountDownLatch count = new CountDownLatch(4 * max);

        // When
        for (int i = 0; i != max; i++) {
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    sendSourceSnapshot(eurUSD, source1);
                    count.countDown();
                }
            });
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    sendSourceSnapshot(eurUSD, source2);
                    count.countDown();
                }
            });
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    sendSourceSnapshot(eurGBP, source1);
                    count.countDown();
                }
            });
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    sendSourceSnapshot(eurGBP, source2);
                    count.countDown();
                }
            });
        }

        try {
            // Waits for the sends to finish, not the deliveries; the count check sleeps 500 ms for
            // those.
            count.await(10, TimeUnit.SECONDS);
        } catch (final InterruptedException exc) {
            log.error("Not all thread terminated: ", exc);
            exec.shutdownNow();
            fail();
        }

        exec.shutdownNow();
        checkReceivedMessagesCount(tested.getCalculationGroupThrottledItemsNumber());
        outputThreadStatistics();
    }

    /**
     * Tests disconnection of multiple users at the same time
     */
    public void testMultithreadedDisconnection() {
        // Switch off logger : message to much verbose
        final ch.qos.logback.classic.Logger logger2 = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("DefaultDistributorEngine");
        // The level is restored on every exit path below so later tests keep normal logging.
        final Level origLevel = logger2.getLevel();
        logger2.setLevel(Level.OFF);

        final int nbUser = Runtime.getRuntime().availableProcessors();
        final ExecutorService exec = Executors.newFixedThreadPool(nbUser);

        final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
        final List<User> users = new ArrayList<User>();
        for (int i = 0; i < nbUser; i++) {
            users.add(STMessageFactory.newUser(UserID.createUserID("Test" + i), "Test" + i));
        }

        // Each of 5000 rounds subscribes every test user to eurUSD, then disconnects all of them
        // at once on the pool.
        for (int j = 0; j < 5000; j++) {
            final CountDownLatch count = new CountDownLatch(nbUser);

            for (int i = 0; i < nbUser; i++) {
                subscribe(eurUSD, users.get(i).getUserID());
            }

            for (int i = 0; i < nbUser; i++) {
                final int u = i;
                exec.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tested.onUserDisconnection(users.get(u));
                            // Counted only on success, so a thrown error leaves the latch short
                            // and ends in the errors list.
                            count.countDown();
                        } catch (final Throwable th) {
                            errors.add(th);
                        }
                    }
                });
            }

            try {
                // A one second wait per round; an incomplete round is not failed here, only errors
                // recorded by the runnables are.
                count.await(1, TimeUnit.SECONDS);
            } catch (final InterruptedException exc) {
                log.error("Not all thread terminated: ", exc);
                logger2.setLevel(origLevel);
                exec.shutdownNow();
                fail();
            }

            // Logs the first recorded error, then fails on it.
            for (final Throwable th : errors) {
                log.error("Error in runnable: ", th);
                logger2.setLevel(origLevel);
                assertTrue("No error must be caugh in runnables", errors.isEmpty());
            }
        }
        logger2.setLevel(origLevel);
        exec.shutdownNow();
    }

    private void outputThreadStatistics() {
        log.info("Threads stats: " + distributionThreadStats);
    }

    /**
     * Load test: 40 users, 40 securities and one source, with a distinct calculation group per
     * subscription.
     */
    @SuppressWarnings("boxing")
    public void test40User40Sec1Source() {
        // Clears the default assignments so only the ones added below route snapshots.
        distributionProvider.clean();
        tested.onUserRestate(createSourceUser(source1), null);

        int userCount = 40;
        int secCount = 40;
        final List<UserID> users = new ArrayList<UserID>();
        for (int u = 0; u != userCount; u++) {
            final UserID userID = UserID.createUserID("user" + (u + 1));
            users.add(userID);
        }
        final List<SecurityID> secs = new ArrayList<SecurityID>();
        for (int s = 0; s != secCount; s++) {
            secs.add(SecurityID.createSecurityID("sec" + (s + 1)));
        }

        // one report and one empty snapshot per subscription
        int total = 2 * userCount * secCount;
        // 40 users times 40 securities gives 1600 subscriptions, each answered with a report and
        // an empty snapshot, so 3200 messages.
        prepare(total);

        // When
        final List<MarketDataRequest> mdrs = new ArrayList<MarketDataRequest>();
        int calcGroup = 0;
        for (int u = 0; u != userCount; u++) {
            for (int s = 0; s != secCount; s++) {
                distributionProvider.addAssignment(users.get(u), secs.get(s), source1);
                // calcGroup runs from 1 to 1600, one group per subscription.
                final MarketDataRequest mdr = subscribe(secs.get(s), users.get(u), ++calcGroup);
                mdrs.add(mdr);
            }
        }

        waitForMessages();
        checkReceivedMessagesCount();
        assertEquals(userCount * secCount, receivedMDP.size());
        for (int i = 0; i != userCount * secCount; i++) {
            assertTrue(isEmpty(receivedMDS.poll()));
        }
        outputThreadStatistics();

        prepare(0);
        for (int s = 0; s != secCount; s++) {
            // source2 has no assignments after clean, so these sends must produce no message.
            sendSourceSnapshot(secs.get(s), source2, true);
        }
        waitForMessages();
        checkReceivedMessagesCount();
        assertEquals(0, receivedMDP.size());
        assertEquals(0, tested.getCalculationGroupThrottledItemsNumber());

        final int max = 60;
        // 60 rounds over 40 securities, each source1 snapshot fanning out to 40 users: 60 times
        // 1600 gives 96000 deliveries.
        total = max * userCount * secCount;
        prepare(total);

        final long start = System.nanoTime();

        for (int i = 0; i != max; i++) {
            for (int s = 0; s != secCount; s++) {
                sendSourceSnapshot(secs.get(s), source1, true);
            }
        }

        waitForMessages();
        // nanoseconds to seconds
        final double ellapsed = (System.nanoTime() - start) * 1e-09;
        checkReceivedMessagesCount(tested.getCalculationGroupThrottledItemsNumber());

        assertEquals(0, receivedMDP.size());
        final int mdsReceived = receivedMDS.size();
        outputThreadStatistics();

        log.info("MDS / sec = " + (mdsReceived / ellapsed));

        // Picks one user and one security near the middle to check ordering among that user's
        // deliveries.
        final UserID probeUser = users.get(users.size() / 2);
        final SecurityID probeSecID = secs.get(secs.size() / 2);
        int lastIndex = 0;

        for (final MarketDataSnapshot mds : receivedMDS) {
            if (!probeUser.equals(mds.getMessageRouting().getTargetSubID())) {
                continue;
            }

            // The index counts source1 sends per security, 1 up to 60, since source2's sends use
            // their own counter.
            final int index = (Integer) mds.getCustomField(CF_MDS_INDEX);

            if (mds.getSecurityDefinition().getSecurityID().equals(probeSecID)) {
                assertTrue(index > lastIndex);
                lastIndex = index;
            }
        }

        // The last index seen for the probe must be 60, showing its final update was delivered.
        assertEquals(max, lastIndex);

        for (int i = 0; i != mdsReceived; i++) {
            assertFalse(isEmpty(receivedMDS.poll()));
        }
        // Both internal queues must be drained once every delivery has arrived.
        assertEquals(0, tested.getCalculationGroupQueueSize());
        assertEquals(0, tested.getUserMDSStreamQueueSize());

        // --- reset unused data
        for (final MarketDataRequest mdr : mdrs) {
            unsubscribe(mdr.getMDReqID(), mdr.getSecurityDefinition().getSecurityID(), mdr.getMessageRouting().getSenderSubID());
        }
    }

    /**
     * Tests visibility problems.
     */
    public void testLotOfMessages() {
        // Same four subscriptions and four deliveries per round as testMultithreaded, sent from
        // the test thread only.
        subscribe(eurUSD, peter, 1);
        subscribe(eurGBP, peter, 1);
        subscribe(eurUSD, kim, 1);
        subscribe(eurGBP, petra, 2);

        final int max = 500;
        // 500 rounds times four deliveries each gives 2000.
        prepare(4 * max);

        // When
        for (int i = 0; i != max; i++) {
            sendSourceSnapshot(eurUSD, source1);
            sendSourceSnapshot(eurUSD, source2);
            sendSourceSnapshot(eurGBP, source1);
            sendSourceSnapshot(eurGBP, source2);
        }

        waitForMessages();
        checkReceivedMessagesCount(tested.getCalculationGroupThrottledItemsNumber());
        checkReceivedSequence(tested.getCalculationGroupThrottledItemsNumber());
    }

    /**
     * snapshotMarket returns null for a request that was never subscribed.
     */
    public void testSnapshotMarket() {
        MarketDataRequest mdr = createMDR(eurUSD, peter, MDReqID.createMDReqID("bidon"), false, 0);
        assertNull(tested.snapshotMarket(mdr));

        prepare(2);
        mdr = subscribe(eurUSD, peter);

        waitForMessages();
        checkReceivedMessagesCount();

        prepare(1);
        sendSourceSnapshot(eurUSD, source1);

        waitForMessages();
        checkReceivedMessagesCount();

        final MarketDataSnapshot lastReceived = receivedMDS.peek();
        assertEquals(Trigger.LP(), lastReceived.getTrigger());
        // The on demand snapshot must equal the last delivery except for its admin trigger.
        final MarketDataSnapshot mds = tested.snapshotMarket(mdr);
        final MarketDataSnapshot expected = lastReceived.clone();
        expected.setTrigger(Trigger.ADMIN());
        assertEquals("Expected: " + expected + ", snapshot: " + mds, expected, mds);
    }

    /**
     * Halting one user's market data sends that user a failed report and an empty admin snapshot,
     * while other subscribers keep receiving.
     */
    public void testHaltMarketData() {
        subscribe(eurUSD, petra);
        subscribe(eurUSD, peter);
        prepare(2);

        sendSourceSnapshot(eurUSD, source1);
        waitForMessages();
        checkReceivedMessagesCount();
        checkReceivedSequence();

        prepare(2);
        // The test name is passed as the reason so the report can be checked against it.
        tested.haltMarketData(peter, eurUSD, getName());
        waitForMessages();
        assertEquals(1, receivedMDP.size());
        assertEquals(1, receivedMDS.size());

        MarketDataReport mdp = receivedMDP.peek();
        assertEquals(Status.KO(), mdp.getStatus());
        assertEquals(getName(), mdp.getReason());
        assertEquals(peter, mdp.getMessageRouting().getTargetSubID());

        MarketDataSnapshot mds = receivedMDS.peek();
        assertTrue(isEmpty(mds));
        assertEquals(peter, mds.getMessageRouting().getTargetSubID());
        assertEquals(Trigger.ADMIN(), mds.getTrigger());

        prepare(1);
        sendSourceSnapshot(eurUSD, source1);
        waitForMessages();
        checkReceivedMessagesCount();

        mds = receivedMDS.peek();
        assertEquals(petra, mds.getMessageRouting().getTargetSubID());

        // Four messages: the report and replayed snapshot for the new subscription, plus the
        // source update delivered to both users; the three snapshots must be non empty.
        prepare(4);
        subscribe(eurUSD, peter);
        sendSourceSnapshot(eurUSD, source1);
        waitForMessages();
        checkReceivedMessagesCount();

        for (int i = 0; i != 3; i++) {
            mds = receivedMDS.poll();
            assertFalse(isEmpty(mds));
        }
    }

    /**
     * Walks the cancel report through success, repeat, wrong security, unknown id, wrong user and
     * finally a valid cancel.
     */
    public void testMarketDataReport() {
        prepare(2);

        // Basic use case
        MarketDataRequest mdr = subscribe(eurUSD, peter);

        waitForMessages();
        checkReceivedMessagesCount();
        assertEquals(1, receivedMDP.size());
        assertEquals(1, receivedMDS.size());
        assertTrue(isEmpty(receivedMDS.peek()));

        prepare(1);
        // A valid cancel answers with one successful report of cancel type, addressed to the
        // requester and echoing the marker field.
        unsubscribe(mdr.getMDReqID(), eurUSD, peter);
        waitForMessages();
        checkReceivedMessagesCount();
        assertEquals(1, receivedMDP.size());

        MarketDataReport mdp = receivedMDP.iterator().next();
        assertEquals(Status.OK(), mdp.getStatus());
        assertTrue(mdp.getReason().toLowerCase().contains("canceled"));
        assertEquals(MDRequestType.CMDR(), mdp.getRequestType());
        assertEquals(peter, mdp.getMessageRouting().getTargetSubID());
        assertEquals(CF_VALUE_CMRequest, mdp.getCustomField(CF_KEY_CMRequest));

        // No prior request
        prepare(1);
        // Cancelling the same id again finds no subscription and gets a failed report.
        unsubscribe(mdr.getMDReqID(), eurUSD, peter);
        waitForMessages();
        checkReceivedMessagesCount();

        assertEquals(1, receivedMDP.size());
        mdp = receivedMDP.iterator().next();
        assertEquals(Status.KO(), mdp.getStatus());
        assertEquals(MDRequestType.CMDR(), mdp.getRequestType());
        assertEquals(peter, mdp.getMessageRouting().getTargetSubID());
        assertEquals(CF_VALUE_CMRequest, mdp.getCustomField(CF_KEY_CMRequest));

        // Secid change
        prepare(2);
        mdr = subscribe(eurUSD, peter);
        // Checked before waiting, so the report is expected while onMarketDataRequest is still
        // running.
        assertEquals(1, receivedMDP.size());
        waitForMessages();
        checkReceivedMessagesCount();
        assertEquals(1, receivedMDS.size());

        prepare(1);
        // The right id with a different security is refused.
        unsubscribe(mdr.getMDReqID(), eurGBP, peter);
        waitForMessages();
        checkReceivedMessagesCount();

        assertEquals(1, receivedMDP.size());
        mdp = receivedMDP.iterator().next();
        assertEquals(Status.KO(), mdp.getStatus());
        assertEquals(MDRequestType.CMDR(), mdp.getRequestType());
        assertEquals(CF_VALUE_CMRequest, mdp.getCustomField(CF_KEY_CMRequest));

        // No registered MDR
        prepare(1);
        unsubscribe(MDReqID.createMDReqID("hyenne"), eurUSD, peter);
        waitForMessages();
        checkReceivedMessagesCount();

        assertEquals(1, receivedMDP.size());
        mdp = receivedMDP.iterator().next();
        assertEquals(Status.KO(), mdp.getStatus());
        assertEquals(MDRequestType.CMDR(), mdp.getRequestType());
        assertEquals(CF_VALUE_CMRequest, mdp.getCustomField(CF_KEY_CMRequest));

        // Different user
        prepare(1);
        // Another user cancelling this id is refused, and the report goes to that user.
        unsubscribe(mdr.getMDReqID(), eurUSD, kim);
        waitForMessages();
        checkReceivedMessagesCount();

        assertEquals(1, receivedMDP.size());
        mdp = receivedMDP.iterator().next();
        assertEquals(Status.KO(), mdp.getStatus());
        assertEquals(kim, mdp.getMessageRouting().getTargetSubID());
        assertEquals(CF_VALUE_CMRequest, mdp.getCustomField(CF_KEY_CMRequest));
        assertEquals(MDRequestType.CMDR(), mdp.getRequestType());

        prepare(1);
        // The refusals above left the subscription in place, so this cancel succeeds.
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
     * Four subscriptions; three source snapshots give four deliveries: eurUSD from source1 to two
     * users, eurGBP from source1 to one, eurUSD from source2 to one.
     */
    public void testForceResend() {
        subscribe(eurUSD, peter);
        subscribe(eurGBP, peter);
        subscribe(eurUSD, petra);
        subscribe(eurUSD, kim);

        prepare(4);

        sendSourceSnapshot(eurUSD, source1);
        sendSourceSnapshot(eurGBP, source1);
        sendSourceSnapshot(eurUSD, source2);

        waitForMessages();
        checkReceivedMessagesCount();
        checkReceivedSequence();

        // specific user / specific security
        prepare(1);
        // One user and one security: one resend.
        tested.forceResendMarketDataSnapshot(eurUSD, peter);
        waitForMessages();
        checkReceivedMessagesCount();

        // specific source / specific security
        prepare(2);
        // Passing a source resends to the two eurUSD subscribers fed by source1.
        tested.forceResendMarketDataSnapshot(eurUSD, source1);
        waitForMessages();
        checkReceivedMessagesCount();

        // specific security
        prepare(3);
        // A security alone resends to all three eurUSD subscribers.
        tested.forceResendMarketDataSnapshot(eurUSD, null);
        waitForMessages();
        checkReceivedMessagesCount();

        // all active subscriptions
        prepare(4);
        // No filter resends every active subscription, four in all.
        tested.forceResendMarketDataSnapshot(null, null);
        waitForMessages();
        checkReceivedMessagesCount();
    }

    /**
     * Sets every optional snapshot and entry field on a source snapshot and checks each survives
     * distribution unchanged.
     */
    public void testOtherData() {
        subscribe(eurUSD, peter);

        prepare(1);
        final MarketDataSnapshot mds = STMessageFactory.newMarketDataSnapshot(STMessageFactory.newSecurityDefinition(eurUSD));
        mds.getMessageRouting().setSenderSubID(source1);
        mds.forceCustomField(CF_MDS_ID, UID.next() + "-" + getName());
        mds.forceCustomField(CF_MDS_INDEX, incrementAndGetMdsIndex(eurUSD, source1));
        // Any custom field ...
        mds.forceCustomField("Omar", "Fred");
        mds.setClient(UserID.createUserID("Pipo"));
        mds.setLastContributor(source1);
        mds.setLocallyTradableMDS(true);
        mds.setText("Lazy dog");
        mds.setVol(Quantity.createQuantity("100M"));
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

        // The offer is a clone with the three flags turned off, so the checks below expect true on
        // the bid and false on the offer.
        final MarketDataEntry offer = bid.clone();
        offer.setLocallyTradable(false);
        offer.setIsActive(false);
        offer.setIsIndicative(false);
        mds.addOfferEntry(offer);
        tested.onMarketDataSnapshot(mds);
        sentMDS.add(mds);

        waitForMessages();
        checkReceivedMessagesCount();
        checkReceivedSequence();

        // now check
        final MarketDataSnapshot rec = receivedMDS.iterator().next();

        // bo 0 checks bids, expecting the flags true; bo 1 checks offers, expecting them false.
        for (int bo = 0; bo != 2; bo++) {

            final boolean bb = bo == 0;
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
        assertEquals(UserID.createUserID("Pipo"), rec.getClient());
        assertEquals(source1, rec.getLastContributor());
        assertEquals("Lazy dog", rec.getText());
        assertEquals(Quantity.createQuantity("100M"), rec.getVol());
        assertEquals("Fred", rec.getCustomField("Omar"));
    }

    /**
     * Checks that request custom fields appear on every delivery, while a source snapshot's own
     * custom field appears only on that snapshot's delivery.
     */
    public void testRequestCustomFields() {
        prepare(2);
        final MarketDataRequest mdr = createMDR(eurUSD, peter, createMDReqID(), false, 0);
        mdr.forceCustomField("Mode", "VFP");
        tested.onMarketDataRequest(mdr);

        waitForMessages();
        checkReceivedMessagesCount();
        MarketDataSnapshot rec = receivedMDS.poll();
        assertTrue("rec is not empty", isEmpty(rec));
        // The request's own custom fields are copied onto the replayed empty snapshot by
        // sendMessage.
        assertNull(rec.getCustomField("Chalet"));
        assertEquals(Trigger.LP(), rec.getTrigger());
        assertFalse(rec.getConflationEnabled());

        // resend source mds, one more time must receive the custom field
        prepare(1);
        final MarketDataSnapshot mds = STMessageFactory.newMarketDataSnapshot(STMessageFactory.newSecurityDefinition(eurUSD));
        mds.getMessageRouting().setSenderSubID(source1);
        mds.forceCustomField("Chalet", "suisse");
        final MarketDataEntry entry = STMessageFactory.newMarketDataEntry(Quantity.createQuantity("10M"), Price.createPrice("1.33"), false);
        mds.addBidEntry(entry);
        mds.addOfferEntry(entry);
        tested.onMarketDataSnapshot(mds);
        sentMDS.add(mds);

        waitForMessages();
        checkReceivedMessagesCount();
        rec = receivedMDS.poll();
        assertFalse("rec is empty", isEmpty(rec));
        assertEquals("suisse", rec.getCustomField("Chalet"));
        assertEquals(Trigger.LP(), rec.getTrigger());
        assertFalse(rec.getConflationEnabled());

        // now, resend another one, is should still have the same custom fields
        prepare(1);
        sendSourceSnapshot(eurUSD, source1);
        waitForMessages();
        checkReceivedMessagesCount();
        MarketDataSnapshot last = receivedMDS.peek();
        assertEquals("VFP", last.getCustomField("Mode"));
        // This update comes from sendSourceSnapshot and carries no such field, so the field is not
        // carried over from the earlier snapshot.
        assertNull(last.getCustomField("Chalet"));

        // update
        mdr.forceCustomField("Mode", "PFV");
        mdr.forceCustomField("Type", "fou");
        mdr.setConflationEnabled(true);
        // Resending the same request id updates its custom fields and conflation flag in place.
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
     * This user has no assignment, so getSources returns null and the subscriber gets an empty
     * admin snapshot besides the report.
     */
    public void testUserHasNoSourceOrNoCalculationGroup() {
        prepare(2);

        // When
        subscribe(eurUSD, papy);

        waitForMessages();
        checkReceivedMessagesCount();

        final MarketDataSnapshot mds = receivedMDS.poll();
        assertTrue(isEmpty(mds));
        assertEquals(Trigger.ADMIN(), mds.getTrigger());

        prepare(1);
    }

    /**
     * A snapshot sent before subscribing is delivered to the first subscriber with the source
     * trigger.
     */
    public void testCombineSnapshots() {

        sendSourceSnapshot(eurUSD, source1);
        prepare(2);

        // When
        subscribe(eurUSD, peter);

        waitForMessages();
        checkReceivedMessagesCount();
        final MarketDataSnapshot mds = receivedMDS.poll();
        assertFalse(isEmpty(mds));
        assertEquals(Trigger.LP(), mds.getTrigger());
    }

    /**
     * Uses a random calculation group from 0 to 9: for example Math.random() of 0.73 times 10
     * casts to 7.
     */
    private MarketDataRequest subscribe(final SecurityID secID, final UserID userID) {
        return subscribe(secID, userID, createMDReqID(), false, Integer.valueOf((int) (Math.random() * 10)));
    }

    private MarketDataRequest subscribe(final SecurityID secID, final UserID userID, final int calculationGroup) {
        return subscribe(secID, userID, createMDReqID(), false, calculationGroup);
    }

    /**
     * The test name prefix plus a fresh UID keeps request ids unique across and within tests.
     */
    private MDReqID createMDReqID() {
        return MDReqID.createMDReqID(getName() + "-" + UID.next());
    }

    private MarketDataRequest subscribe(final SecurityID secID, final UserID userID, final MDReqID mdReqID, final boolean conflationEnabled) {
        return subscribe(secID, userID, mdReqID, conflationEnabled, Integer.valueOf((int) (Math.random() * 10)));
    }

    /**
     * Builds the request and hands it straight to the engine; reports and replayed snapshots may
     * arrive before this returns.
     */
    private MarketDataRequest subscribe(final SecurityID secID, final UserID userID, final MDReqID mdReqID, final boolean conflationEnabled,
            final int calculationGroup) {
        final MarketDataRequest mdr = createMDR(secID, userID, mdReqID, conflationEnabled, calculationGroup);
        tested.onMarketDataRequest(mdr);
        return mdr;
    }

    private MarketDataRequest createMDR(final SecurityID secID, final UserID userID, final MDReqID mdReqID, final boolean conflationEnabled, final int calculationGroup) {
        final SecurityDefinition secDef = STMessageFactory.newSecurityDefinition(secID);
        final MarketDataRequest mdr = STMessageFactory.newMarketDataRequest(secDef);
        mdr.setMDReqID(mdReqID);
        mdr.getMessageRouting().setSenderSubID(userID);
        // The flag is set only when true, leaving it unset otherwise, as testUpdateRequest relies
        // on.
        if (conflationEnabled) {
            mdr.setConflationEnabled(conflationEnabled);
        }
        // Stored as an Integer, which MyCalculationGroupProvider casts back.
        mdr.forceCustomField(CF_CALCULATION_GROUP, calculationGroup);
        return mdr;
    }

    /**
     * Builds a cancel request addressed by request id, security and sender; tests vary each to hit
     * the engine's refusal paths.
     */
    private void unsubscribe(final MDReqID mdReqID, final SecurityID secID, final UserID userID) {
        final SecurityDefinition secDef = STMessageFactory.newSecurityDefinition(secID);
        final CancelMarketDataRequest cmdr = STMessageFactory.newCancelMarketDataRequest(secDef);
        cmdr.setMDReqID(mdReqID);
        cmdr.getMessageRouting().setSenderSubID(userID);
        cmdr.setCustomField(CF_KEY_CMRequest, CF_VALUE_CMRequest);
        tested.onCancelMarketDataRequest(cmdr);
    }

    /**
     * Uses a random price so consecutive snapshots differ.
     */
    protected MarketDataSnapshot sendSourceSnapshot(final SecurityID secID, final UserID sourceID) {
        return sendSourceSnapshot(secID, sourceID, true);
    }

    /**
     * Sends a one level snapshot from a source and records it in sentMDS, the history used by the
     * sequence check and the request replay.
     */
    protected MarketDataSnapshot sendSourceSnapshot(final SecurityID secID, final UserID sourceID, final boolean generatePrice) {
        final MarketDataSnapshot mds = STMessageFactory.newMarketDataSnapshot(STMessageFactory.newSecurityDefinition(secID));
        mds.getMessageRouting().setSenderSubID(sourceID);
        mds.forceCustomField(CF_MDS_ID, UID.next() + "-" + getName());
        mds.forceCustomField(CF_MDS_INDEX, incrementAndGetMdsIndex(secID, sourceID));
        // false gives a fixed price so repeated snapshots are identical, which the filter tests
        // need.
        final Price price = generatePrice ? Price.createPrice(String.valueOf(Math.random())) : Price.createPrice("1.33");
        final MarketDataEntry entry = STMessageFactory.newMarketDataEntry(Quantity.createQuantity("10M"), price, false);
        // The same entry object is used for both sides.
        mds.addBidEntry(entry);
        mds.addOfferEntry(entry);
        tested.onMarketDataSnapshot(mds);
        // Recorded after the engine call, so a replay triggered during that call cannot see this
        // snapshot.
        sentMDS.add(mds);
        return mds;
    }

    /**
     * Returns the next counter for a source and security, 1 on the first call.
     */
    private int incrementAndGetMdsIndex(final SecurityID secID, final UserID sourceID) {
        ConcurrentHashMap<SecurityID, AtomicInteger> forsource = mdsIndex.get(sourceID);

        if (forsource == null) {
            forsource = new ConcurrentHashMap<SecurityID, AtomicInteger>();
            // putIfAbsent keeps one map per source when several threads race; the loser adopts the
            // winner's map.
            final ConcurrentHashMap<SecurityID, AtomicInteger> previousMap = mdsIndex.putIfAbsent(sourceID, forsource);
            if (previousMap != null) {
                forsource = previousMap;
            }
        }

        AtomicInteger index = forsource.get(secID);

        if (index == null) {
            index = new AtomicInteger();
            // Same race handling for the counter, so no increment is lost to a discarded
            // AtomicInteger.
            final AtomicInteger previousIndex = forsource.putIfAbsent(secID, index);
            if (previousIndex != null) {
                index = previousIndex;
            }
        }

        return index.incrementAndGet();
    }

    /**
     * Asserts waited count equals delivered snapshots plus reports plus throttled items: for
     * example 600 expected, 590 snapshots, 0 reports and 10 throttled passes.
     */
    private void checkReceivedMessagesCount(final long throttledItems) {
        try {
            // Lets late or extra messages arrive so that surplus deliveries also fail the check.
            Thread.sleep(500);
        } catch (final InterruptedException ex) {
            // whatever
        }
        assertEquals("Waited message count is invalid. receivedMDSCount=" + receivedMDSCount.get() + ", receivedMDP=" + receivedMDP.size() + ", throttledItems=" + throttledItems,
                waitedMessageCount, receivedMDSCount.get() + receivedMDP.size() + throttledItems);
    }

    private void checkReceivedMessagesCount() {
        checkReceivedMessagesCount(tested.getCalculationGroupThrottledItemsNumber());
    }

    private void waitForMessages() {
        waitForMessages(8000);
    }

    /**
     * On timeout the step still passes when the remaining latch count equals the throttled item
     * number, since those messages are held back, not lost.
     */
    private void waitForMessages(final long timeout) {
        try {
            if (!messageLatch.await(timeout, TimeUnit.MILLISECONDS)) {
                if (tested.getCalculationGroupThrottledItemsNumber() != messageLatch.getCount()) {
                    fail("Timeout waiting for message. Remaining: " + messageLatch.getCount() + "/" + waitedMessageCount);
                }
            }
        } catch (final InterruptedException ex) {
            // Do nothing
        }
    }

    /**
     * Starts a step expecting count messages; it must come before the action so nothing counted is
     * lost.
     */
    private void prepare(final int count) {
        try {
            // Gives messages from the previous step time to arrive before the counters are reset.
            Thread.sleep(50);
        } catch (final InterruptedException ex) {
            // whatever
        }
        receivedMDSCount.set(0);
        receivedMDS.clear();
        distributionThreadStats.clear();
        receivedMDP.clear();
        waitedMessageCount = count;
        // A new latch each step, since a CountDownLatch cannot be reset.
        messageLatch = new CountDownLatch(count);
    }

    /**
     * Empty means no bid and no offer entries.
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
     * Receives everything the engine emits and dispatches on codec type: snapshots are recorded,
     * reports stored, and source requests answered at once.
     */
    @SuppressWarnings("boxing")
    @Override
    public void sendMessage(final Message message) {
        // market data snapshot
        if (message.getCodecType() == 59) {
            final MarketDataSnapshot mds = (MarketDataSnapshot) message;

            // Filtered snapshots are recorded only when the filter passes them to myPeer.
            if (filter != null) {
                filter.filterMessage(myPeer, mds);
                return;
            }

            normalReceiveMDS(mds);
        }

        // market data report
        if (message.getCodecType() == 60) {
            final MarketDataReport mdp = (MarketDataReport) message;
            // Stored as a clone so later changes to the engine's object cannot alter what is
            // asserted.
            receivedMDP.add(mdp.clone());
            messageLatch.countDown();
        }
        // market data request
        if (message.getCodecType() == 57) {

            final MarketDataRequest mdr = (MarketDataRequest) message;
            receivedMDR.add(mdr.clone());

            MarketDataSnapshot mds = null;
            // No break, so the last match wins: the most recent snapshot in sentMDS whose sender
            // is the targeted source.
            for (MarketDataSnapshot sent : sentMDS) {
                if (sent.getMessageRouting().getSenderSubID().equals(mdr.getMessageRouting().getTargetSubID())) {
                    mds = sent.clone();
                }
            }

            if (mds == null) {
                // send an empty mds
                mds = STMessageFactory.newMarketDataSnapshot(mdr.getSecurityDefinition());
                mds.getMessageRouting().setSenderSubID(mdr.getMessageRouting().getTargetSubID());
            }

            // Routing is reversed so the reply looks like it comes from the source for the
            // requesting side.
            mds.getMessageRouting().setTargetSubID(mdr.getMessageRouting().getSenderSubID());
            mds.setMDReqID(mdr.getMDReqID());
            // Copies the request's custom fields, including the calculation group, onto the reply.
            mds.copyCustomFieldsFrom(mdr);

            // Fed back synchronously, so the engine processes the reply before its own request
            // call returns.
            tested.onMarketDataSnapshot(mds);
            return;
        }
    }

    /**
     * Records a delivered snapshot and counts it once in the thread stats, the total and the
     * latch.
     */
    protected void normalReceiveMDS(final MarketDataSnapshot mds) {
        receivedMDS.add(mds.clone());

        final String threadName = Thread.currentThread().getName();
        AtomicInteger count = distributionThreadStats.get(threadName);
        // Double check under the lock so concurrent deliveries on a new thread create only one
        // counter.
        if (count == null) {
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

    /**
     * One sent snapshot can fan out to several users, so all deliveries carrying its id are
     * returned.
     */
    private List<MarketDataSnapshot> findReceivedMDS(final Object mdsID) {
        final List<MarketDataSnapshot> ret = new ArrayList<MarketDataSnapshot>();
        for (final MarketDataSnapshot mds : receivedMDS) {
            if (mdsID.equals(mds.getCustomField(CF_MDS_ID))) {
                ret.add(mds);
            }
        }
        return ret;
    }

    private void checkReceivedSequence() {
        checkReceivedSequence(tested.getCalculationGroupThrottledItemsNumber());
    }

    /**
     * Walks sent snapshots in send order and requires their delivered indexes never to decrease,
     * then matches the number found plus throttled items against the expected count.
     */
    private void checkReceivedSequence(final long throttledItems) {
        int lastIndex = -1;

        int found = 0;
        for (final MarketDataSnapshot mds : sentMDS) {
            final List<MarketDataSnapshot> received = findReceivedMDS(mds.getCustomField(CF_MDS_ID));

            if (!received.isEmpty()) {
                found += received.size();

                for (final MarketDataSnapshot rcv : received) {
                    final Object iObj = rcv.getCustomField(CF_MDS_INDEX);
                    final int index = (Integer) iObj;
                    // Equal indexes pass, since one snapshot delivered to several users repeats
                    // its index.
                    assertTrue("Sequence check: next index must be > lastIndex: " + index + " < " + lastIndex, index >= lastIndex);
                    lastIndex = index;
                }
            }
        }

        assertEquals(waitedMessageCount, found + throttledItems);
    }

    /**
     * Fixed routing table: which sources feed which users for which security.
     */
    class MyMarketDataDistributionProvider implements MarketDataDistributionProvider {
        /**
         * Security to source to users; a list, so adding the same user twice stores it twice.
         */
        private final Map<SecurityID, Map<UserID, Collection<UserID>>> sourcesBySecID = new ConcurrentHashMap<SecurityID, Map<UserID, Collection<UserID>>>();
        /**
         * User to security to sources; a set, so repeated sources collapse.
         */
        private final Map<UserID, Map<SecurityID, Collection<UserID>>> sourcesByUser = new ConcurrentHashMap<UserID, Map<SecurityID, Collection<UserID>>>();

        /**
         * peter gets source1 on all three securities, kim source2 on two, petra source1 on two,
         * david source1 on eurUSD only.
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

        /**
         * Clears both indexes; later addAssignment calls rebuild them.
         */
        public void clean() {
            sourcesBySecID.clear();
            sourcesByUser.clear();
        }

        /**
         * Records one assignment in both indexes so that getDistribution and getSources stay
         * consistent.
         */
        public void addAssignment(final UserID userID, final SecurityID secID, final UserID sourceID) {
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
         * Returns the users assigned to the sending source for that security, ignoring the
         * subscribers passed in; an empty list when routing or assignment is absent.
         */
        @Override
        public Collection<UserID> getDistribution(final MarketDataSnapshot mds, final Collection<UserID> subscribers) {
            final HashSet<UserID> ret = new HashSet<UserID>();
            final Map<UserID, Collection<UserID>> usersBySource = sourcesBySecID.get(mds.getSecurityDefinition().getSecurityID());

            if (mds.getMessageRouting() != null) {
                final Collection<UserID> collection = usersBySource.get(mds.getMessageRouting().getSenderSubID());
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
         * Returns the sources assigned to the requester for that security; null when the request
         * has no sender or the user or security has no assignment.
         */
        @Override
        public Collection<UserID> getSources(final MarketDataRequest mdr) {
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
     * A calculation group identified by number, security and first source.
     */
    class MyCalculationGroup implements CalculationGroup {
        final Integer id;
        final SecurityID secID;
        final UserID source;

        public MyCalculationGroup(final Integer id, final SecurityID secID, final UserID source) {
            this.id = id;
            this.secID = secID;
            this.source = source;
        }

        @Override
        public String toString() {
            return "MyCalculationGroup-" + id + ", secID=" + secID + ", source=" + source;
        }

        /**
         * Includes the outer test instance as well as the three fields, matching equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            result = prime * result + ((secID == null) ? 0 : secID.hashCode());
            result = prime * result + ((source == null) ? 0 : source.hashCode());
            return result;
        }

        /**
         * Two groups are equal only when they belong to the same test instance and have the same
         * id, security and source.
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final MyCalculationGroup other = (MyCalculationGroup) obj;
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            if (id == null) {
                if (other.id != null) {
                    return false;
                }
            } else if (!id.equals(other.id)) {
                return false;
            }
            if (secID == null) {
                if (other.secID != null) {
                    return false;
                }
            } else if (!secID.equals(other.secID)) {
                return false;
            }
            if (source == null) {
                if (other.source != null) {
                    return false;
                }
            } else if (!source.equals(other.source)) {
                return false;
            }
            return true;
        }

        private DefaultDistributorEngineTest getOuterType() {
            return DefaultDistributorEngineTest.this;
        }

    }

    /**
     * Builds the calculation group from the request's custom field, defaulting to group 0 when
     * absent, and always uses the first source listed; the other callbacks do nothing.
     */
    class MyCalculationGroupProvider implements CalculationGroupProvider {
        @Override
        public CalculationGroup assignCalculationGroup(final MarketDataRequest mdr, final Collection<UserID> sources) {
            final Integer calcGroup = (Integer) mdr.getCustomField(CF_CALCULATION_GROUP);

            return calcGroup != null ? new MyCalculationGroup(calcGroup, mdr.getSecurityDefinition().getSecurityID(), sources.iterator().next())
                    : new MyCalculationGroup(0, mdr.getSecurityDefinition().getSecurityID(), sources.iterator().next());
        }

        @Override
        public void unassignCalculationGroup(final CancelMarketDataRequest cmdr) {
        }

        @Override
        public void addCalculationGroupListener(final CalculationGroupListener listener) {
        }

        @Override
        public void onUserDisconnection(final UserID userID) {
        }

        @Override
        public void onUserConnection(final UserID userID) {
        }
    }

    /**
     * Offsets every bid and offer price by the group id so snapshots differ per calculation group;
     * the snapshot is changed in place and returned.
     */
    class MyMarketDataCalculationTransformer implements MarketDataCalculationTransformer {
        @Override
        public MarketDataSnapshot transform(final MarketDataSnapshot mds, final CalculationGroup calculationGroup) {
            final MyCalculationGroup group = (MyCalculationGroup) calculationGroup;
            final String offset = group.id.toString();

            for (final MarketDataEntry entry : mds.getBidEntries()) {
                entry.setPrice(entry.getPrice().addPrice(Price.createPrice(offset)));
            }
            for (final MarketDataEntry entry : mds.getOfferEntries()) {
                entry.setPrice(entry.getPrice().addPrice(Price.createPrice(offset)));
            }
            return mds;
        }
    }

    /**
     * Registry stub: most getters return null, while it serves as its own PeeringController and
     * NodeController and reports every user connected and the node active and synchronized.
     */
    protected static class MyIBusRegistry implements IBusRegistry, PeeringController, NodeController {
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

        public RequestForQuoteBlotterProvider getRequestForQuoteBlotterProvider() {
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

        public void disconnectPeer(final PeerID peerID, final UserID administratorID) {
        }

        public void disconnectUsers(final List<UserID> users, final UserID administratorID) {
        }

        public List<PeerID> getPeerIds() {
            return null;
        }

        public List<UserID> getUserIdsForPeer(final PeerID peerID) {
            return null;
        }

        @Override
        public boolean isUserConnected(final UserID userID) {
            return true;
        }

        public void sendMessage(final Message message) {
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

        public UserStatusList getUserStatus(final UserStatusListRequest userStatusListRequest) {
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
     * Peer whose sendMessage records snapshots as deliveries, so filter output reaches
     * normalReceiveMDS.
     */
    private class MyPeer extends Peer {

        public MyPeer() {
            super(null, null, null, false);
        }

        @Override
        public void sendMessage(final Message message) {
            if (message instanceof MarketDataSnapshot) {
                // Recorded before the base call, so the count does not depend on what Peer does
                // next.
                normalReceiveMDS((MarketDataSnapshot) message);
            }
            super.sendMessage(message);
        }
    }

}
