/*
 * Drives an AggregationEngine, supplied by a subclass through createAggregationEngine, with
 * hand-built market data requests, cancels and source snapshots, then checks what the engine sends
 * back out. The fixture registers itself as the engine's outbound service, so every message the
 * engine emits lands in sendMessage, which sorts snapshots, reports, requests and cancels into
 * separate synchronized lists and counts down a latch. Each check follows the same order:
 * prepare(n) resets the lists and arms a latch for n messages, the scenario runs, waitForMessages
 * blocks on the latch, and checkReceivedMessagesCount asserts that no extra message arrived. The
 * nested classes are small in-memory directory, instrument, distribution, registry and node
 * services that the engine reaches through the registry.
 */
package com.ixvalio.st.aggregation;

import com.ixvalio.ibus.IBusRegistry;
import com.ixvalio.ibus.IBusRegistryAware;
import com.ixvalio.ibus.aggregation.Aggregation;
import com.ixvalio.ibus.aggregation.AggregationController;
import com.ixvalio.ibus.aggregation.AggregationEngine;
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
import com.ixvalio.messages.fields.DepthType;
import com.ixvalio.messages.fields.EndPointType;
import com.ixvalio.messages.fields.Login;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.MDRequestType;
import com.ixvalio.messages.fields.MarketDepth;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.PeerID;
import com.ixvalio.messages.fields.PostTradeID;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.PriceType;
import com.ixvalio.messages.fields.Profile;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.SecurityClassID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.fields.SubscriptionType;
import com.ixvalio.messages.fields.TradeInformationID;
import com.ixvalio.messages.fields.TradeSequenceID;
import com.ixvalio.messages.fields.Trend;
import com.ixvalio.messages.fields.UpdateAction;
import com.ixvalio.messages.fields.UserGroupID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.ChangeUserSettingsReport;
import com.ixvalio.messages.structures.ChangeUserSettingsRequest;
import com.ixvalio.messages.structures.Distrib;
import com.ixvalio.messages.structures.DistribEndPoint;
import com.ixvalio.messages.structures.InstrumentStats;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.SecurityClassDefinition;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.TradeInformation;
import com.ixvalio.messages.structures.User;
import com.ixvalio.messages.structures.UserGroup;
import com.ixvalio.messages.structures.UserStatusList;
import com.ixvalio.messages.structures.UserStatusListRequest;
import com.ixvalio.services.BaseInvokationService;
import com.ixvalio.services.ServiceException;
import com.ixvalio.st.common.data.PeerDesc;
import com.ixvalio.st.config.clustering.ClusterConfiguration;
import com.ixvalio.st.usermgt.ChannelDistributionServices;
import com.ixvalio.st.usermgt.ChannelDistributionValidator;
import com.ixvalio.st.usermgt.UsersManager;
import com.ixvalio.system.license.LicenseManager;
import com.ixvalio.util.UID;
import com.ixvalio.util.concurrent.ConcurrentHashList;
import com.ixvalio.util.concurrent.SafeIterator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import junit.framework.TestCase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses only supply the engine; every scenario below is inherited. Implementing
 * BaseInvokationService lets this fixture be the sink for whatever the engine sends.
 */
public abstract class AbstractAggregationEngineTest extends TestCase implements BaseInvokationService {
    protected Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Created afresh for each test in setUp and stopped in tearDown, so no subscription or cached
     * book carries over between tests.
     */
    protected AggregationEngine tested;

    /**
     * Custom field keys put on every source snapshot that has a book: ID holds a unique string per
     * snapshot, and IX holds the sequence index that extractMDSID reads back.
     */
    private static final String CF_MDS_ID = "ID";
    private static final String CF_MDS_INDEX = "IX";

    /**
     * Trader users registered in setUp and used as subscribers.
     */
    protected final UserID peter = UserID.createUserID("PTK");
    protected final UserID kim = UserID.createUserID("KDV");
    protected final UserID petra = UserID.createUserID("PMU");

    /**
     * Not registered in the directory; it is only written as last contributor on every sent
     * snapshot, and the tests expect received snapshots to name the sending source instead.
     */
    protected final UserID dave = UserID.createUserID("DAV");

    /**
     * Registered in setUp, so the instrument provider never has to create them on the fly.
     */
    protected final SecurityID eurUSD = SecurityID.createSecurityID("EURUSDSP");
    protected final SecurityID eurGBP = SecurityID.createSecurityID("EURGBPSP");
    protected final SecurityID eurNOK = SecurityID.createSecurityID("EURNOKSP");

    /**
     * Liquidity-provider users. A request without a distribution makes the engine send an upstream
     * request to each of them, so expected counts such as 3 * getSourceCount() depend on all five
     * being registered.
     */
    protected final UserID source1 = UserID.createUserID("SRC1");
    protected final UserID source2 = UserID.createUserID("SRC2");
    protected final UserID source3 = UserID.createUserID("SRC3");
    protected final UserID source4 = UserID.createUserID("SRC4");
    protected final UserID source5 = UserID.createUserID("SRC5");

    /**
     * Shared across threads. Each snapshot with a book takes the next value, so indices rise in
     * sending order, which is what checkReceivedSequence relies on.
     */
    protected AtomicInteger mdsIndex = new AtomicInteger();
    /**
     * Number of messages the current step expects. Only prepare sets it, and both the latch and
     * the final count check use it.
     */
    private int waitedMessageCount;
    /**
     * Starts at zero, so messages emitted before the first prepare block nothing; countDown on a
     * zero latch has no effect. prepare replaces it.
     */
    CountDownLatch messageLatch = new CountDownLatch(0);

    /**
     * Snapshots handed to the engine since the last prepare, in sending order;
     * checkReceivedSequence walks this list. All these lists are synchronized because the
     * multithreaded tests append to them from pool threads.
     */
    private final List<MarketDataSnapshot> sentMDS = Collections.synchronizedList(
            new ArrayList<MarketDataSnapshot>());
    private final List<MarketDataSnapshot> receivedMDS = Collections.synchronizedList(
            new ArrayList<MarketDataSnapshot>());
    /**
     * Reports are always recorded, but they count toward expectations only while countReports is
     * true.
     */
    private final List<MarketDataReport> receivedMDP = Collections.synchronizedList(
            new ArrayList<MarketDataReport>());
    /**
     * Upstream requests and cancels the engine sends to sources. prepare does not clear these two
     * lists, so tests clear them by hand before counting.
     */
    private final List<MarketDataRequest> receivedMDR = Collections.synchronizedList(
            new ArrayList<MarketDataRequest>());
    private final List<CancelMarketDataRequest> receivedCMDR = Collections.synchronizedList(
            new ArrayList<CancelMarketDataRequest>());
    /**
     * Only the node name is set on it, once per test in setUp.
     */
    protected ClusterConfiguration clusterConfiguration = new ClusterConfiguration();
    /**
     * Shared by setUp and the tests. After a test swaps the distribution provider, it calls
     * setIBusRegistry on the engine again.
     */
    final MyIBusRegistry registry = new MyIBusRegistry();
    /**
     * When true, each MarketDataReport counts down the latch and adds to the received count. Tests
     * that assert on reports set it before calling prepare.
     */
    private boolean countReports;
    /**
     * Next trade sequence number. Each snapshot with trade information consumes three; for
     * example, the first such call uses 1, 2 and 3 and leaves the counter at 4.
     */
    private int tradeSequenceID = 1;
    /**
     * Put on every sent snapshot and expected back unchanged by checkFieldsOntoReceivedMDS.
     */
    private final Quantity lastSize = Quantity.createQuantity("10");
    private final Quantity volume = Quantity.createQuantity("1M");

    /**
     * Called once per test by setUp. checkAggregationsBySecID expects the returned class's direct
     * superclass to declare a field named aggregationsBySecID.
     */
    protected abstract AggregationEngine createAggregationEngine();

    /**
     * Order of steps: the UID method is set before the engine is built, the engine gets this
     * fixture as output and the registry, users and instruments are registered, and the
     * UsersManager is put into three static fields. Only then is start called, as the last step.
     */
    @Override
    protected void setUp() throws Exception {
        UID.setMethod("ALPHA");
        tested = createAggregationEngine();
        tested.setBaseInvokationService(this);
        ((IBusRegistryAware) tested).setIBusRegistry(registry);

        // Three traders and five liquidity providers; the boolean picks the profile in addUser.
        MyDirectoryProvider dp = (MyDirectoryProvider) registry.getDirectoryProvider();
        dp.addUser(peter, false);
        dp.addUser(kim, false);
        dp.addUser(petra, false);
        dp.addUser(source1, true);
        dp.addUser(source2, true);
        dp.addUser(source3, true);
        dp.addUser(source4, true);
        dp.addUser(source5, true);

        MyInstrumentProvider ip = (MyInstrumentProvider) registry.getInstrumentProvider();
        ip.addSecurity(eurUSD);
        ip.addSecurity(eurGBP);
        ip.addSecurity(eurNOK);
        // The node name includes the test name, so each test gets its own. The same name is handed
        // to UsersManager below.
        clusterConfiguration.setNodeName("Node_" + getName());

        // The authentication and user compatibility providers passed here are null, because the
        // registry returns null for both.
        UsersManager usersManager = new UsersManager(LicenseManager.getInstance(), dp,
                registry.getUserCompatibilityProvider(), registry.getAuthenticationProvider(), null, null, null, null);
        usersManager.setNodeName(clusterConfiguration.getNodeName());
        // These static fields are shared by every instance of the three classes, so each setUp
        // overwrites whatever the previous test left in them.
        ChannelDistributionValidator.usersManager = usersManager;
        ChannelDistributionServices.usersManager = usersManager;
        AbstractAggregationEngine.usersManager = usersManager;
        tested.start();
    }

    /**
     * Stops the engine built in setUp, so the next setUp starts from a new one.
     */
    @Override
    protected void tearDown() throws Exception {
        tested.stop();
    }

    /**
     * Asserts on the first received snapshot only. It checks last size, last contributor, volume,
     * the counts of bids, offers, trade information and instrument stats, and the
     * withTradeInformation flag. Callers must prepare for exactly the snapshot they mean to
     * inspect.
     */
    private void checkFieldsOntoReceivedMDS(final Quantity pLastSize, final UserID lastContributor,
            final Quantity pVol, final int expectedBids, final int expectedOffers, final int expectedTradeInfos,
            final int expectedInstruStats, final boolean withTradeInformation) {
        assertEquals(pLastSize, receivedMDS.get(0).getLastSize());
        assertEquals(lastContributor, receivedMDS.get(0).getLastContributor());
        assertEquals(pVol, receivedMDS.get(0).getVol());
        assertEquals(expectedBids, receivedMDS.get(0).getBidEntryCount());
        assertEquals(expectedOffers, receivedMDS.get(0).getOfferEntryCount());
        assertEquals(expectedTradeInfos, receivedMDS.get(0).getTradeInformationCount());
        assertEquals(expectedInstruStats, receivedMDS.get(0).getInstrumentStatsCount());
        assertEquals(withTradeInformation, receivedMDS.get(0).getWithTradeInformation());
    }

    /**
     * Each InstrumentStats entry must carry the custom fields and volume of the snapshot its
     * source sent, which ties a stats entry back to one source.
     */
    private void checkInstrumentStats(final MarketDataSnapshot mdsSent, final InstrumentStats instrumentStats) {
        assertEquals(mdsSent.getCustomFields(), instrumentStats.getCustomFields());
        assertEquals(mdsSent.getVol(), instrumentStats.getVol());
    }

    /**
     * Subscribing yields an empty snapshot with no last contributor, and the source snapshot
     * yields a filled one naming source1, hence prepare(2). A second source's snapshot then yields
     * one snapshot naming source2.
     */
    public void testSimpleReceive() {
        // Armed before subscribing, so the empty subscription snapshot is among the two counted.
        prepare(2);
        subscribe(eurUSD, peter, null, DepthType.BOOK());
        sendSourceSnapshot(eurUSD, source1);
        waitForMessages();
        checkReceivedMessagesCount();
        // One empty snapshot without an index plus one copy matching the sent index make the
        // awaited 2.
        checkReceivedSequence();
        assertTrue(isEmpty(receivedMDS.get(0)));
        assertNull(receivedMDS.get(0).getLastContributor());

        assertFalse(isEmpty(receivedMDS.get(1)));
        assertEquals(source1, receivedMDS.get(1).getLastContributor());

        prepare(1);
        sendSourceSnapshot(eurUSD, source2);

        waitForMessages();
        checkReceivedMessagesCount();

        assertFalse(isEmpty(receivedMDS.get(0)));
        assertEquals(source2, receivedMDS.get(0).getLastContributor());
    }

    /**
     * Three traders subscribe to eurUSD, and each source contribution gives one snapshot per
     * subscriber. Each cancel lowers that count by one, down to zero. The steps after a cancel
     * rely on the 250 ms pause inside checkReceivedMessagesCount rather than on waitForMessages.
     */
    public void testSubscribeUnsubscribe() {
        MarketDataRequest mdr1 = subscribe(eurUSD, kim, null, DepthType.BOOK());
        MarketDataRequest mdr2 = subscribe(eurUSD, peter, null, DepthType.BOOK());
        MarketDataRequest mdr3 = subscribe(eurUSD, petra, null, DepthType.BOOK());

        assertTrue(tested.isSubscribed(mdr1));
        // a copy of the registered mdr must also be found.
        MarketDataRequest mdrLess = mdr1.clone();
        assertTrue(tested.isSubscribed(mdrLess));
        // mdr without the mdrReqID must also be found, even it is the original mdr that is registered.
        mdrLess.setMDReqID(null);
        assertTrue(tested.isSubscribed(mdrLess));
        // mdr without the senderID must also be found.
        mdrLess.getMessageRouting().setSenderSubID(null);
        assertTrue(tested.isSubscribed(mdrLess));

        assertTrue(tested.isSubscribed(mdr2));
        assertTrue(tested.isSubscribed(mdr3));

        // Three subscribers and one contribution give one copy each.
        prepare(3);
        sendSourceSnapshot(eurUSD, source1);
        waitForMessages();
        checkReceivedMessagesCount();
        checkReceivedSequence();

        // Only kim's subscription goes; peter and petra still receive, hence 2.
        unsubscribe(mdr1.getMDReqID(), eurUSD, kim);

        prepare(2);
        sendSourceSnapshot(eurUSD, source1);

        checkReceivedMessagesCount();

        unsubscribe(mdr2.getMDReqID(), eurUSD, peter);
        assertFalse(tested.isSubscribed(mdr2));

        // mdrLess has neither request ID nor sender, so it still matches petra's remaining eurUSD
        // subscription even though both requests it relates to are now canceled.
        assertTrue(tested.isSubscribed(mdrLess));

        prepare(1);
        sendSourceSnapshot(eurUSD, source1);

        checkReceivedMessagesCount();

        unsubscribe(mdr3.getMDReqID(), eurUSD, petra);

        // No eurUSD subscriber is left, so a contribution must produce nothing.
        prepare(0);
        sendSourceSnapshot(eurUSD, source1);

        checkReceivedMessagesCount();

        // peter keeps eurNOK subscribed throughout. Every kim request in the loop gets the same
        // MDReqID, since buildMDR derives it from test, user and instrument, and each of the 10000
        // subscribe/cancel pairs must still take effect. The final contribution reaches peter
        // only.
        subscribe(eurNOK, peter, null, DepthType.BOOK());
        for (int i = 0; i != 10000; ++i) {
            MarketDataRequest mdr = subscribe(eurNOK, kim, null, DepthType.BOOK());
            assertTrue(tested.isSubscribed(mdr));
            unsubscribe(mdr.getMDReqID(), eurNOK, kim);
            assertFalse(tested.isSubscribed(mdr));
        }
        prepare(1);
        sendSourceSnapshot(eurNOK, source1);
        checkReceivedMessagesCount();
    }

    /**
     * Runs ten rounds. A subscription restricted to source1 must receive exactly three snapshots
     * for three sends and none after its cancel. A failure is logged with its round number and
     * rethrown.
     */
    public void testSubscribeUnsubscribe2() {
        for (int itry = 0; itry != 10; ++itry) {
            try {
                MarketDataRequest mdr1 = subscribe(eurUSD, kim, source1, DepthType.BOOK());
                assertTrue(tested.isSubscribed(mdr1));

                prepare(3);
                for (int i = 0; i != 3; ++i) {
                    sendSourceSnapshot(eurUSD, source1);
                }
                waitForMessages();

                checkReceivedMessagesCount();

                unsubscribe(mdr1.getMDReqID(), eurUSD, kim);
                assertFalse(tested.isSubscribed(mdr1));
                prepare(0);
                for (int i = 0; i != 3; ++i) {
                    sendSourceSnapshot(eurUSD, source1);
                }
                waitForMessages();

                checkReceivedMessagesCount();
            } catch (AssertionError ae) {
                log.error("try=" + itry, ae);
                throw ae;
            }
        }
    }

    /**
     * Test that multiple MarketDataRequest and MarketDataSnapshot can be sent with the same MdrID.
     */
    public void testMultiSubscribe() {
        final MarketDataRequest mdrPeter1 = buildMDR("1", eurUSD, peter, Arrays.asList(source1), false, false,
                DepthType.BOOK(), null);
        // The same custom field key also tags requests. Each received snapshot must carry the tag
        // of the subscription it answers, as the loops below check.
        final String cfID = CF_MDS_ID;
        mdrPeter1.forceCustomField(cfID, "mdrPeter1");
        subscribe(mdrPeter1);

        assertTrue(tested.isSubscribed(mdrPeter1));

        prepare(1);
        sendSourceSnapshot(eurUSD, source1);
        waitForMessages();
        MarketDataSnapshot mdsReceived = receivedMDS.iterator().next();
        assertEquals(MDReqID.createMDReqID("1"), mdsReceived.getMDReqID());
        assertEquals(peter, mdsReceived.getMessageRouting().getTargetSubID());

        final MarketDataRequest mdrPetra = buildMDR("1", eurUSD, petra, Arrays.asList(source1), false, false,
                DepthType.BOOK(), null);
        mdrPetra.forceCustomField(cfID, "mdrPetra");
        subscribe(mdrPetra);

        assertTrue(tested.isSubscribed(mdrPetra));

        prepare(2);
        sendSourceSnapshot(eurUSD, source1);
        waitForMessages();
        // A snapshot for peter adds 1 and one for petra adds 2. With two awaited messages, a total
        // of 3 proves there is exactly one of each; two copies for the same user would give 2 or
        // 4.
        int checkReceived = 0;
        for (MarketDataSnapshot mds : receivedMDS) {
            if (mds.getCustomField(cfID).equals("mdrPeter1")) {
                checkReceived += 1;
            } else if (mds.getCustomField(cfID).equals("mdrPetra")) {
                checkReceived += 2;
            } else {
                fail("Unrecognized ID in MDS=" + mds);
            }
        }
        assertEquals("Must receive 1 MDS for peter and 1 MDS for petra", 3, checkReceived);

        // Same user with the same MDReqID "1": peter's subscription is expected to be updated,
        // with a report whose reason says updated and one snapshot. The report is recorded even
        // though countReports is off, so only the snapshot is awaited.
        prepare(1);
        final MarketDataRequest mdrPeter2 = buildMDR("1", eurUSD, peter, Arrays.asList(source1), false, false,
                DepthType.BOOK(), null);
        mdrPeter2.forceCustomField(cfID, "mdrPeter2");
        subscribe(mdrPeter2);

        waitForMessages();
        assertTrue(tested.isSubscribed(mdrPeter2));
        assertTrue(tested.isSubscribed(mdrPetra));
        MarketDataReport mdp = receivedMDP.iterator().next();
        assertTrue(mdp.getReason().toLowerCase().contains("updated"));

        // After the update peter's snapshots carry mdrPeter2's tag, and a leftover mdrPeter1 tag
        // would hit the fail branch. So the new request replaces the old one rather than being
        // added beside it.
        prepare(2);
        sendSourceSnapshot(eurUSD, source1);
        waitForMessages();
        checkReceived = 0;
        for (MarketDataSnapshot mds : receivedMDS) {
            if (mds.getCustomField(cfID).equals("mdrPeter2")) {
                checkReceived += 1;
            } else if (mds.getCustomField(cfID).equals("mdrPetra")) {
                checkReceived += 2;
            } else {
                fail("Unrecognized ID in MDS=" + mds);
            }
        }
        assertEquals("Must receive 1 MDS for peter and 1 MDS for petra", 3, checkReceived);
    }

    /**
     * A snapshot sent before anyone subscribes produces no output. A later subscriber still
     * receives its book at once, with the same price, quantity and indicative flag per entry on
     * each side, and every entry gets an MDEntryID and an owner.
     */
    public void testLastValueCache() {
        prepare(0);
        final MarketDataSnapshot lastSource3MDS = sendSourceSnapshot(eurGBP, source3);
        waitForMessages();
        checkReceivedMessagesCount();

        prepare(1);
        subscribe(eurGBP, peter, null, DepthType.BOOK());
        waitForMessages();
        checkReceivedMessagesCount();

        MarketDataSnapshot lastReceived = receivedMDS.get(receivedMDS.size() - 1);

        // Pass 0 checks bids and pass 1 checks offers, sharing one comparison body.
        for (int bo = 0; bo != 2; ++bo) {
            final boolean bid = (bo == 0);
            List<MarketDataEntry> expected = bid ? lastSource3MDS.getBidEntries() : lastSource3MDS.getOfferEntries();
            List<MarketDataEntry> actual = bid ? lastReceived.getBidEntries() : lastReceived.getOfferEntries();
            assertEquals(expected.size(), actual.size());
            for (int i = 0; i != expected.size(); ++i) {
                MarketDataEntry e = expected.get(i);
                MarketDataEntry a = actual.get(i);
                assertEquals("bid=" + bid, e.getPrice(), a.getPrice());
                assertEquals("bid=" + bid, e.getQuantity(), a.getQuantity());
                assertEquals("bid=" + bid, e.getIsIndicative(), a.getIsIndicative());
                assertNotNull(a.getMDEntryID());
                assertNotNull(a.getOwner());
            }
        }
    }

    /**
     * An unrestricted subscription sends upstream requests in the order source1, source2, source3;
     * only the first three are checked. Disconnecting source3 after it contributed yields an empty
     * snapshot. Restating source3 then sends exactly one new request, to source3 alone.
     */
    public void testSourceRestate1() {
        subscribe(eurUSD, peter, null, DepthType.BOOK());

        assertEquals(source1, receivedMDR.get(0).getMessageRouting().getTargetSubID());
        assertEquals(source2, receivedMDR.get(1).getMessageRouting().getTargetSubID());
        assertEquals(source3, receivedMDR.get(2).getMessageRouting().getTargetSubID());

        prepare(1);
        sendSourceSnapshot(eurUSD, source3);
        waitForMessages();
        checkReceivedMessagesCount();

        assertFalse(isEmpty(receivedMDS.get(receivedMDS.size() - 1)));

        prepare(1);
        {
            User source3User = registry.getDirectoryProvider().getUser(source3);
            tested.onUserDisconnection(source3User);
            waitForMessages();
            checkReceivedMessagesCount();
            MarketDataSnapshot lastMDS = receivedMDS.get(receivedMDS.size() - 1);
            assertTrue("Empty MDS must be sent after LP disconnection: " + receivedMDS, isEmpty(lastMDS));

            prepare(1);
            // Cleared so the request caused by the restate is the only one counted.
            receivedMDR.clear();
            tested.onUserRestate(source3User, STMessageFactory.newGatewayRestate(false));
            assertEquals(1, receivedMDR.size());
            assertEquals(source3, receivedMDR.get(0).getMessageRouting().getTargetSubID());
        }
    }

    /**
     * source3's last contribution was already empty, so its disconnection changes no book and no
     * snapshot is expected, hence prepare(0).
     */
    public void testSourceRestate2() {
        subscribe(eurUSD, peter, null, DepthType.BOOK());

        assertEquals(source1, receivedMDR.get(0).getMessageRouting().getTargetSubID());
        assertEquals(source2, receivedMDR.get(1).getMessageRouting().getTargetSubID());
        assertEquals(source3, receivedMDR.get(2).getMessageRouting().getTargetSubID());

        prepare(1);
        sendEmptySnapshot(eurUSD, source3);
        waitForMessages();
        checkReceivedMessagesCount();

        assertTrue(isEmpty(receivedMDS.get(receivedMDS.size() - 1)));

        prepare(0);
        User source3User = registry.getDirectoryProvider().getUser(source3);
        tested.onUserDisconnection(source3User);
        waitForMessages();
        checkReceivedMessagesCount();
    }

    /**
     * After the subscribing trader disconnects, a later eurUSD contribution produces nothing, so
     * all of that user's subscriptions are gone.
     */
    public void testUserDisconnection() {
        subscribe(eurUSD, peter, null, DepthType.BOOK());
        subscribe(eurGBP, peter, null, DepthType.BOOK());
        prepare(1);
        sendSourceSnapshot(eurUSD, source1);
        waitForMessages();
        checkReceivedMessagesCount();
        checkReceivedSequence();

        User user = registry.getDirectoryProvider().getUser(peter);
        tested.onUserDisconnection(user);

        prepare(0);
        sendSourceSnapshot(eurUSD, source1);
        waitForMessages();
        checkReceivedMessagesCount();
    }

    /**
     * How 5500 is reached: each of the 1000 rounds sends eurUSD from source1 (to peter and kim, 2
     * snapshots) and from source2 (peter, 1), plus eurGBP from both sources (peter, 1 each). That
     * is 5 per round, or 5000. The eurNOK toggle subscribes kim on every other run, 500 times,
     * each giving one empty snapshot, which makes 5500. Restates of source3 add no snapshot, and
     * reports are not counted.
     */
    public void testMultithreadedContributionAndSubscriptionAndRestate() {
        subscribe(eurUSD, peter, null, DepthType.BOOK());
        subscribe(eurGBP, peter, null, DepthType.BOOK());
        subscribe(eurUSD, kim, source1, DepthType.BOOK());
        subscribe(eurNOK, peter, null, DepthType.BOOK());

        final User source3User = registry.getDirectoryProvider().getUser(source3);

        ExecutorService exec = Executors.newFixedThreadPool(4);
        final int max = 1000;

        // Armed before any task is submitted, so no snapshot produced by the pool can slip past
        // the latch.
        prepare(5500);

        // Holds kim's current eurNOK request ID. Locking on it makes each toggle read and change
        // it in one step, so subscribes and cancels strictly alternate.
        final AtomicReference<MDReqID> reqID = new AtomicReference<>();
        // Throwables raised on pool threads would otherwise be lost. They are collected, logged
        // and asserted to be absent at the end.
        final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());

        for (int i = 0; i != max; ++i) {
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendSourceSnapshot(eurUSD, source1);
                    } catch (Throwable th) {
                        errors.add(th);
                    }
                }
            });
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendSourceSnapshot(eurUSD, source2);
                    } catch (Throwable th) {
                        errors.add(th);
                    }
                }
            });
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendSourceSnapshot(eurGBP, source1);
                    } catch (Throwable th) {
                        errors.add(th);
                    }
                }
            });
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendSourceSnapshot(eurGBP, source2);
                    } catch (Throwable th) {
                        errors.add(th);
                    }
                }
            });

            exec.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        tested.onUserRestate(source3User, STMessageFactory.newGatewayRestate(false));
                    } catch (Throwable th) {
                        errors.add(th);
                    }
                }
            });
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (reqID) {
                            if (reqID.get() == null) {
                                MarketDataRequest mdr = subscribe(eurNOK, kim, null, DepthType.BOOK());
                                reqID.set(mdr.getMDReqID());
                            } else {
                                unsubscribe(reqID.getAndSet(null), eurNOK, kim);
                            }
                        }
                    } catch (Throwable th) {
                        errors.add(th);
                    }
                }
            });
        }
        // Bounded by the 10 second latch timeout; once all 5500 snapshots have arrived, the exact
        // count check follows.
        waitForMessages();
        checkReceivedMessagesCount();
        for (Throwable th : errors) {
            log.error("Error in runnable: ", th);
        }
        assertEquals("No error must be caught in runnables.", 0, errors.size());
    }

    /**
     * Same load and the same 5500 expectation as the previous test, without the source3 restates
     * and without catching errors inside the tasks.
     */
    public void testMultithreadedContributionAndSubscription() {
        subscribe(eurUSD, peter, null, DepthType.BOOK());
        subscribe(eurGBP, peter, null, DepthType.BOOK());
        subscribe(eurUSD, kim, source1, DepthType.BOOK());
        subscribe(eurNOK, peter, null, DepthType.BOOK());

        ExecutorService exec = Executors.newFixedThreadPool(4);
        final int max = 1000;

        prepare(5500);

        final AtomicReference<MDReqID> reqID = new AtomicReference<>();
        for (int i = 0; i != max; ++i) {
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    sendSourceSnapshot(eurUSD, source1);
                }
            });
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    sendSourceSnapshot(eurUSD, source2);
                }
            });
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    sendSourceSnapshot(eurGBP, source1);
                }
            });
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    sendSourceSnapshot(eurGBP, source2);
                }
            });

            exec.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (reqID) {
                        if (reqID.get() == null) {
                            MarketDataRequest mdr = subscribe(eurNOK, kim, null, DepthType.BOOK());
                            reqID.set(mdr.getMDReqID());
                        } else {
                            unsubscribe(reqID.getAndSet(null), eurNOK, kim);
                        }
                    }
                }
            });
        }
        waitForMessages();
        checkReceivedMessagesCount();
    }

    /**
     * With reports counted, subscribing gives one report whose reason contains subscribed and
     * whose type is MDR, plus one empty snapshot. The first cancel is OK, with canceled and type
     * CMDR. Cancelling the same ID again, or an unknown ID, is KO. After resubscribing, a cancel
     * with the right ID is OK again, and no cancel brings a snapshot.
     */
    public void testMarketDataReport() {
        countReports = true;
        prepare(2);
        MarketDataRequest mdr = subscribe(eurUSD, peter, null, DepthType.BOOK());
        waitForMessages();
        checkReceivedMessagesCount();

        assertEquals(1, receivedMDS.size());
        assertEquals(1, receivedMDP.size());
        {
            MarketDataReport mdp = receivedMDP.iterator().next();
            assertTrue(mdp.getReason().toLowerCase().contains("subscribed"));
            assertEquals(MDRequestType.MDR(), mdp.getRequestType());
        }
        {
            MarketDataSnapshot mds = receivedMDS.iterator().next();
            assertTrue(isEmpty(mds));
        }

        prepare(1);
        unsubscribe(mdr.getMDReqID(), eurUSD, peter);
        waitForMessages();
        checkReceivedMessagesCount();

        assertEquals(1, receivedMDP.size());
        assertEquals(0, receivedMDS.size());

        {
            MarketDataReport mdp = receivedMDP.iterator().next();
            assertEquals(Status.OK(), mdp.getStatus());
            assertTrue(mdp.getReason().toLowerCase().contains("canceled"));
            assertEquals(MDRequestType.CMDR(), mdp.getRequestType());
        }

        prepare(1);
        unsubscribe(mdr.getMDReqID(), eurUSD, peter);
        waitForMessages();
        checkReceivedMessagesCount();
        assertEquals(1, receivedMDP.size());
        assertEquals(0, receivedMDS.size());

        {
            MarketDataReport mdp = receivedMDP.iterator().next();
            assertEquals(Status.KO(), mdp.getStatus());
            assertEquals(MDRequestType.CMDR(), mdp.getRequestType());
        }

        prepare(2);
        mdr = subscribe(eurUSD, peter, null, DepthType.BOOK());
        waitForMessages();
        checkReceivedMessagesCount();
        assertEquals(1, receivedMDS.size());
        assertEquals(1, receivedMDP.size());

        {
            MarketDataReport mdp = receivedMDP.iterator().next();
            assertTrue(mdp.getReason().toLowerCase().contains("subscribed"));
        }

        prepare(1);
        // An ID that was never subscribed must be refused with a KO report of type CMDR.
        unsubscribe(MDReqID.createMDReqID("hyenne"), eurUSD, peter);
        waitForMessages();
        checkReceivedMessagesCount();
        assertEquals(1, receivedMDP.size());

        {
            MarketDataReport mdp = receivedMDP.iterator().next();
            assertEquals(Status.KO(), mdp.getStatus());
            assertEquals(MDRequestType.CMDR(), mdp.getRequestType());
        }

        prepare(1);
        unsubscribe(mdr.getMDReqID(), eurUSD, peter);
        waitForMessages();
        checkReceivedMessagesCount();
        assertEquals(1, receivedMDP.size());

        {
            MarketDataReport mdp = receivedMDP.iterator().next();
            assertEquals(Status.OK(), mdp.getStatus());
            assertEquals(MDRequestType.CMDR(), mdp.getRequestType());
        }
    }

    /**
     * peter asks source1 and source2, petra asks source1 only, yet only two upstream requests
     * appear, so both subscriptions share the request to source1. Halting source1 on eurUSD
     * empties both books, since only source1 had contributed, and sends one cancel to source1.
     * Restoring sends one request back to source1. Both are checked right after the call returns.
     */
    public void testHaltLP() {
        prepare(2);
        subscribe(eurUSD, peter, Arrays.asList(new UserID[] { source1, source2 }), false, false,
                DepthType.BOOK());
        subscribe(eurUSD, petra, Arrays.asList(new UserID[] { source1 }), false, false, DepthType.BOOK());
        waitForMessages();

        assertEquals(2, receivedMDR.size());

        checkReceivedMessagesCount();
        checkReceivedSequence();

        for (MarketDataSnapshot last : receivedMDS) {
            assertTrue(isEmpty(last));
        }

        prepare(2);
        sendSourceSnapshot(eurUSD, source1);

        waitForMessages();
        checkReceivedMessagesCount();

        checkReceivedSequence();

        for (MarketDataSnapshot last : receivedMDS) {
            assertFalse(isEmpty(last));
        }

        // Cleared so only messages caused by the halt are counted; prepare leaves this list alone.
        receivedMDR.clear();

        prepare(2);
        tested.haltMarketData(source1, eurUSD, "halt because " + getName() + " is testing this");

        waitForMessages();
        checkReceivedMessagesCount();

        for (MarketDataSnapshot last : receivedMDS) {
            assertTrue(isEmpty(last));
        }

        assertEquals(1, receivedCMDR.size());
        assertEquals(0, receivedMDR.size());

        CancelMarketDataRequest lastCMDR = receivedCMDR.iterator().next();
        assertEquals(source1, lastCMDR.getMessageRouting().getTargetSubID());
        assertEquals(eurUSD, lastCMDR.getSecurityDefinition().getSecurityID());

        receivedCMDR.clear();
        receivedMDR.clear();

        tested.restoreMarketData(source1, eurUSD);
        assertEquals(0, receivedCMDR.size());
        assertEquals(1, receivedMDR.size());
        MarketDataRequest lastMDR = receivedMDR.iterator().next();
        assertEquals(source1, lastMDR.getMessageRouting().getTargetSubID());
        assertEquals(eurUSD, lastMDR.getSecurityDefinition().getSecurityID());
    }

    /**
     * A lot of tests about best aggregated price and size only.
     */
    public void testBest() {
        prepare(1);
        subscribe(eurUSD, peter, null, DepthType.BOOK());
        waitForMessages();
        checkReceivedMessagesCount();

        MarketDataSnapshot last = receivedMDS.get(0);
        assertTrue(isEmpty(last));

        // A single bid from source1 makes the best aggregated bid equal that entry in price and
        // quantity, in the aggregated-entry form checked by assertEqualAggregatedEntries. With no
        // offers there is no best aggregated offer.
        prepare(1);
        sendSourceDepth(eurUSD, source1, "B,1.33,10M");
        waitForMessages();
        checkReceivedMessagesCount();

        last = receivedMDS.get(0);
        assertEquals(1, last.getBidEntryCount());
        assertEqualAggregatedEntries(last.getBidEntries().get(0), last.getBestAggregatedBid());

        assertNull(last.getBestAggregatedOffer());

        // Each full source snapshot replaces that source's earlier entries. With 1.33 10M and 1.34
        // 12M, the best level is 1.34 alone, so 12M.
        prepare(1);
        sendSourceDepth(eurUSD, source1, "B,1.33,10M;B,1.34,12M");
        waitForMessages();
        checkReceivedMessagesCount();

        last = receivedMDS.get(0);
        assertEquals(2, last.getBidEntryCount());
        assertEqualEntries(createEntry("B,1.34,12M"), last.getBestAggregatedBid());

        assertNull(last.getBestAggregatedOffer());

        // Two entries from one source at 1.34 sum: 10M + 12M = 22M.
        prepare(1);
        sendSourceDepth(eurUSD, source1, "B,1.34,10M;B,1.34,12M");
        waitForMessages();
        checkReceivedMessagesCount();

        last = receivedMDS.get(0);
        assertEquals(2, last.getBidEntryCount());
        assertEqualEntries(createEntry("B,1.34,22M"), last.getBestAggregatedBid());

        assertNull(last.getBestAggregatedOffer());

        // source2's 10M at 1.34 adds to source1's level: 22M + 10M = 32M, over three entries.
        prepare(1);
        sendSourceDepth(eurUSD, source2, "B,1.34,10M");
        waitForMessages();
        checkReceivedMessagesCount();
        last = receivedMDS.get(0);
        assertEquals(3, last.getBidEntryCount());
        assertEqualEntries(createEntry("B,1.34,32M"), last.getBestAggregatedBid());

        assertNull(last.getBestAggregatedOffer());

        // A lower bid from source3 adds an entry but leaves the best level at 1.34 with 32M.
        prepare(1);
        sendSourceDepth(eurUSD, source3, "B,1.33,10M");
        waitForMessages();
        checkReceivedMessagesCount();
        last = receivedMDS.get(0);
        assertEquals(4, last.getBidEntryCount());
        assertEqualEntries(createEntry("B,1.34,32M"), last.getBestAggregatedBid());

        assertNull(last.getBestAggregatedOffer());

        // source1 replaces its two 1.34 bids with one 50M bid without a price. Entries drop from 4
        // to 3 (50M, source2's 1.34 10M, source3's 1.33 10M). The priceless entry sorts first and
        // joins the best level, giving 50M + 10M = 60M at 1.34.
        prepare(1);
        sendSourceDepth(eurUSD, source1, "B,,50M");
        waitForMessages();
        checkReceivedMessagesCount();
        last = receivedMDS.get(0);
        assertEquals(3, last.getBidEntryCount());
        assertEqualEntries(createEntry("B,1.34,60M"), last.getBestAggregatedBid());
        assertNull(last.getBidEntries().get(0).getPrice());
        assertEquals(Quantity.createQuantity("50M"), last.getBidEntries().get(0).getQuantity());

        assertNull(last.getBestAggregatedOffer());
    }

    /**
     * Counts directory users whose profile is the liquidity-provider instance, compared by
     * identity; this is five after setUp. It asserts at least one, so a later multiplication
     * cannot pass on zero.
     */
    private int getSourceCount() {
        int sourceCount = 0;
        for (User user : registry.getDirectoryProvider().getAllUsers()) {
            if (user.getProfile() == Profile.LIQUIDITY_PROVIDER()) {
                ++sourceCount;
            }
        }
        assertTrue(sourceCount > 0);
        return sourceCount;
    }

    /**
     * Seven subscriptions over three instruments give seven empty snapshots and seven stored
     * requests. Upstream there is one request per source per distinct instrument: 3 * 5 = 15 with
     * the five sources from setUp. Cancelling petra's eurUSD request leaves six stored requests.
     */
    public void testGetAllMarketDataRequests() {
        final int requestCount = 7;
        prepare(requestCount);
        subscribe(eurUSD, peter, null, DepthType.BOOK());
        subscribe(eurGBP, peter, null, DepthType.BOOK());
        MarketDataRequest mdrPetra1 = subscribe(eurUSD, petra, null, DepthType.BOOK());
        subscribe(eurGBP, petra, null, DepthType.BOOK());
        subscribe(eurUSD, kim, null, DepthType.BOOK());
        subscribe(eurGBP, kim, null, DepthType.BOOK());
        subscribe(eurNOK, kim, null, DepthType.BOOK());

        waitForMessages();
        checkReceivedMessagesCount();
        Collection<MarketDataRequest> allMarketDataRequests = tested.getAllMarketDataRequests();
        assertEquals(requestCount, allMarketDataRequests.size());
        assertTrue(allMarketDataRequests.contains(mdrPetra1));

        // Read from the directory rather than fixed, so the upstream count follows whatever setUp
        // registered.
        int sourceCount = getSourceCount();
        // one request per source for each of the 3 subscribed instruments
        assertEquals(3 * sourceCount, receivedMDR.size());

        assertEquals(requestCount, receivedMDS.size());

        unsubscribe(mdrPetra1.getMDReqID(), mdrPetra1.getSecurityDefinition().getSecurityID(), mdrPetra1
                .getMessageRouting().getSenderSubID());

        allMarketDataRequests = tested.getAllMarketDataRequests();
        assertEquals(requestCount - 1, allMarketDataRequests.size());
        assertFalse(allMarketDataRequests.contains(mdrPetra1));
    }

    /**
     * With no distribution provider, invalidating an unknown request does nothing. After that, a
     * provider returning a fixed producer list decides the sources for both subscriptions. The
     * test grows and shrinks that list, calls invalidateDistribution, and checks the snapshot sent
     * to peter, the upstream requests and cancels, and the number of Aggregation objects held for
     * eurUSD.
     */
    public void testInvalidateDistribution() throws Exception {
        tested.invalidateDistribution(peter, MDReqID.createMDReqID("pipo"));
        assertEquals(0, receivedMDS.size());
        assertEquals(0, receivedMDR.size());
        assertEquals(0, receivedCMDR.size());

        MyDistributionProvider dp = new MyDistributionProvider();
        dp.addProducer(STMessageFactory.newDistribEndPoint(source1, EndPointType.MANUAL()));
        // After each change to the provider, the test sets the registry on the engine again before
        // invalidating.
        registry.setDistribProvider(dp);
        ((IBusRegistryAware) tested).setIBusRegistry(registry);

        // Why 4: one empty snapshot for each of the two subscriptions, plus one copy of source1's
        // snapshot for each subscriber.
        prepare(4);
        MarketDataRequest mdr = subscribe(eurUSD, peter, source1, DepthType.BOOK());
        subscribe(eurUSD, petra, source1, DepthType.BOOK());
        sendSourceSnapshot(eurUSD, source1);
        waitForMessages();
        checkReceivedMessagesCount();

        // The producers are still just source1, so invalidation sends nothing new. The counts
        // match the earlier ones and are checked at once, without waiting.
        tested.invalidateDistribution(peter, mdr.getMDReqID());

        assertEquals(4, receivedMDS.size());
        assertEquals(1, receivedMDR.size());
        assertEquals(0, receivedCMDR.size());
        // peter and petra have the same single source, so one aggregation serves both.
        checkAggregationsBySecID(eurUSD, 1);

        receivedMDS.clear();
        receivedMDR.clear();
        receivedCMDR.clear();

        // A second endpoint for a user ID equal to source1 changes nothing: no snapshot, request
        // or cancel, and still one aggregation. It is removed again right after.
        UserID sourceRep = UserID.createUserID("SRC1");
        dp.addProducer(STMessageFactory.newDistribEndPoint(sourceRep, EndPointType.MANUAL()));
        ((IBusRegistryAware) tested).setIBusRegistry(registry);
        tested.invalidateDistribution(peter, mdr.getMDReqID());
        dp.removeLastProducer();

        assertEquals(0, receivedMDS.size());
        assertEquals(0, receivedMDR.size());
        assertEquals(0, receivedCMDR.size());

        checkAggregationsBySecID(eurUSD, 1);

        // With source4 and source5 added, peter gets one snapshot whose distribution lists three
        // endpoints. Requests go out to the two new sources, source5 first as asserted.
        dp.addProducer(STMessageFactory.newDistribEndPoint(source4, EndPointType.MANUAL()));
        dp.addProducer(STMessageFactory.newDistribEndPoint(source5, EndPointType.MANUAL()));
        ((IBusRegistryAware) tested).setIBusRegistry(registry);
        tested.invalidateDistribution(peter, mdr.getMDReqID());

        assertEquals(1, receivedMDS.size());
        assertEquals(receivedMDS.get(0).getDistrib().getEndPoints().size(), 3);

        assertEquals(2, receivedMDR.size());
        assertEquals(receivedMDR.get(0).getMessageRouting().getTargetSubID(), source5);
        assertEquals(receivedMDR.get(1).getMessageRouting().getTargetSubID(), source4);

        assertEquals(0, receivedCMDR.size());
        receivedMDS.clear();
        receivedMDR.clear();
        receivedCMDR.clear();

        // Why 4: source1's snapshot reaches petra (one endpoint) and peter (three), while source4
        // and source5 each reach peter only. The aggregation count is now 2, as the two
        // subscriptions differ.
        prepare(4);
        sendSourceSnapshot(eurUSD, source1);
        sendSourceSnapshot(eurUSD, source4);
        sendSourceSnapshot(eurUSD, source5);

        waitForMessages();
        checkReceivedMessagesCount();
        assertEquals(4, receivedMDS.size());

        assertEquals(receivedMDS.get(0).getDistrib().getEndPoints().size(), 1);
        assertEquals(receivedMDS.get(1).getDistrib().getEndPoints().size(), 3);
        assertEquals(receivedMDS.get(2).getDistrib().getEndPoints().size(), 3);
        assertEquals(receivedMDS.get(3).getDistrib().getEndPoints().size(), 3);

        assertEquals(0, receivedMDR.size());
        assertEquals(0, receivedCMDR.size());
        checkAggregationsBySecID(eurUSD, 2);

        receivedMDS.clear();
        receivedMDR.clear();
        receivedCMDR.clear();

        // Removing source5 gives peter a snapshot listing two endpoints and sends one cancel, to
        // source5.
        dp.removeLastProducer();
        ((IBusRegistryAware) tested).setIBusRegistry(registry);
        tested.invalidateDistribution(peter, mdr.getMDReqID());

        assertEquals(1, receivedMDS.size());
        assertEquals(receivedMDS.get(0).getDistrib().getEndPoints().size(), 2);
        assertEquals(0, receivedMDR.size());
        assertEquals(1, receivedCMDR.size());
        assertEquals(receivedCMDR.get(0).getMessageRouting().getTargetSubID(), source5);

        receivedMDS.clear();
        receivedMDR.clear();
        receivedCMDR.clear();
        // Why 3: source1 reaches both subscribers, source4 reaches peter, and source5 no longer
        // reaches anyone.
        prepare(3);
        sendSourceSnapshot(eurUSD, source1);
        sendSourceSnapshot(eurUSD, source4);
        sendSourceSnapshot(eurUSD, source5);

        waitForMessages();
        checkReceivedMessagesCount();
        assertEquals(3, receivedMDS.size());

        assertEquals(receivedMDS.get(0).getDistrib().getEndPoints().size(), 1);
        assertEquals(receivedMDS.get(1).getDistrib().getEndPoints().size(), 2);
        assertEquals(receivedMDS.get(2).getDistrib().getEndPoints().size(), 2);

        assertEquals(0, receivedMDR.size());
        assertEquals(0, receivedCMDR.size());
        checkAggregationsBySecID(eurUSD, 2);

        receivedMDS.clear();
        receivedMDR.clear();
        receivedCMDR.clear();
        // Removing source4 returns peter to source1 only, with one cancel to source4. Afterwards
        // source1 gives two snapshots, source4 and source5 give none, and the two subscriptions
        // share one aggregation again.
        dp.removeLastProducer();
        ((IBusRegistryAware) tested).setIBusRegistry(registry);
        tested.invalidateDistribution(peter, mdr.getMDReqID());
        assertEquals(1, receivedMDS.size());
        assertEquals(receivedMDS.get(0).getDistrib().getEndPoints().size(), 1);
        assertEquals(0, receivedMDR.size());
        assertEquals(1, receivedCMDR.size());
        assertEquals(receivedCMDR.get(0).getMessageRouting().getTargetSubID(), source4);

        receivedMDS.clear();
        receivedMDR.clear();
        receivedCMDR.clear();
        prepare(2);
        sendSourceSnapshot(eurUSD, source1);
        sendSourceSnapshot(eurUSD, source4);
        sendSourceSnapshot(eurUSD, source5);

        waitForMessages();
        checkReceivedMessagesCount();
        assertEquals(2, receivedMDS.size());

        assertEquals(receivedMDS.get(0).getDistrib().getEndPoints().size(), 1);
        assertEquals(receivedMDS.get(1).getDistrib().getEndPoints().size(), 1);

        assertEquals(0, receivedMDR.size());
        assertEquals(0, receivedCMDR.size());
        checkAggregationsBySecID(eurUSD, 1);
    }

    /**
     * In BOOK depth each source's entries are kept apart and sorted, bids descending and offers
     * ascending. With source2 there are 5 bids (two separate 1.34 entries) and 4 offers, with best
     * bid 1.36 12M and best offer 1.39 2M. source3's priceless entries sort first on each side and
     * join the best level: bids 12M + 10M = 22M, offers 2M + 25M = 27M.
     */
    public void testSort() {
        countReports = true;
        prepare(2);
        MarketDataRequest mdr = subscribe(eurUSD, peter, null, DepthType.BOOK());
        assertTrue(tested.isSubscribed(mdr));
        waitForMessages();
        checkReceivedMessagesCount();

        assertEquals(1, receivedMDP.size());
        assertEquals(1, receivedMDS.size());
        assertTrue(isEmpty(receivedMDS.get(0)));

        prepare(1);
        sendSourceDepth(eurUSD, source1, "B,1.30,10M;B,1.34,12M;A,1.45,1M;A,1.40,2M");
        waitForMessages();
        checkReceivedMessagesCount();
        MarketDataSnapshot mds = receivedMDS.get(0);
        assertEquals(2, mds.getBidEntryCount());
        assertEquals(2, mds.getOfferEntryCount());
        int pos = 0;
        assertEquals(Price.createPrice("1.34"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.30"), mds.getBidEntries().get(pos++).getPrice());
        pos = 0;
        assertEquals(Price.createPrice("1.40"), mds.getOfferEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.45"), mds.getOfferEntries().get(pos++).getPrice());

        prepare(1);
        sendSourceDepth(eurUSD, source2, "B,1.34,13M;B,1.35,10M;B,1.36,12M;A,1.44,1M;A,1.39,2M");
        waitForMessages();
        checkReceivedMessagesCount();
        mds = receivedMDS.get(0);
        assertEquals(5, mds.getBidEntryCount());
        assertEquals(4, mds.getOfferEntryCount());
        pos = 0;
        assertEquals(Price.createPrice("1.36"), mds.getBestAggregatedBid().getPrice());
        assertEquals(Quantity.createQuantity("12M"), mds.getBestAggregatedBid().getQuantity());
        assertEquals(Price.createPrice("1.36"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.35"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.34"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.34"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.30"), mds.getBidEntries().get(pos++).getPrice());
        pos = 0;
        assertEquals(Price.createPrice("1.39"), mds.getBestAggregatedOffer().getPrice());
        assertEquals(Quantity.createQuantity("2M"), mds.getBestAggregatedOffer().getQuantity());
        assertEquals(Price.createPrice("1.39"), mds.getOfferEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.40"), mds.getOfferEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.44"), mds.getOfferEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.45"), mds.getOfferEntries().get(pos++).getPrice());

        prepare(1);
        sendSourceDepth(eurUSD, source3, "B,,10M;A,,25M");
        waitForMessages();
        checkReceivedMessagesCount();
        mds = receivedMDS.get(0);
        assertEquals(6, mds.getBidEntryCount());
        assertEquals(5, mds.getOfferEntryCount());
        pos = 0;
        assertEquals(Price.createPrice("1.36"), mds.getBestAggregatedBid().getPrice());
        assertEquals(Quantity.createQuantity("22M"), mds.getBestAggregatedBid().getQuantity());
        assertEquals(null, mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.36"), mds.getBidEntries().get(pos++).getPrice());
        pos = 0;
        assertEquals(Price.createPrice("1.39"), mds.getBestAggregatedOffer().getPrice());
        assertEquals(Quantity.createQuantity("27M"), mds.getBestAggregatedOffer().getQuantity());
        assertEquals(null, mds.getOfferEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.39"), mds.getOfferEntries().get(pos++).getPrice());
    }

    /**
     * AGGREGATED depth limited to two levels. Entries from different sources at the same price
     * merge into one level with the summed quantity: 1M, then 1M + 5M = 6M, then 6M + 10M = 16M,
     * at both 1.1 and 2.2.
     */
    public void testAggregateSamePricesLimitedDepth() {
        countReports = true;
        prepare(2);
        MarketDataRequest mdr = buildMDR(eurUSD, peter, null, false, false, DepthType.AGGREGATED(),
                MarketDepth.createMarketDepth(2));
        subscribe(mdr);
        assertTrue(tested.isSubscribed(mdr));
        waitForMessages();
        checkReceivedMessagesCount();

        assertEquals(1, receivedMDP.size());
        assertEquals(1, receivedMDS.size());
        assertTrue(isEmpty(receivedMDS.get(0)));

        prepare(1);
        sendSourceDepth(eurUSD, source1, "A,1.1,1M;A,2.2,1M");
        waitForMessages();
        checkReceivedMessagesCount();
        MarketDataSnapshot mds = receivedMDS.get(0);
        assertEquals(0, mds.getBidEntryCount());
        assertEquals(2, mds.getOfferEntryCount());
        int pos = 0;
        assertEquals(Price.createPrice("1.1"), mds.getOfferEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("2.2"), mds.getOfferEntries().get(pos++).getPrice());
        pos = 0;
        assertEquals(Quantity.createQuantity("1M"), mds.getOfferEntries().get(pos++).getQuantity());
        assertEquals(Quantity.createQuantity("1M"), mds.getOfferEntries().get(pos++).getQuantity());

        prepare(1);
        sendSourceDepth(eurUSD, source2, "A,1.1,5M;A,2.2,5M");
        waitForMessages();
        checkReceivedMessagesCount();
        MarketDataSnapshot mds1 = receivedMDS.get(0);
        assertEquals(0, mds1.getBidEntryCount());
        assertEquals(2, mds1.getOfferEntryCount());
        int pos1 = 0;
        assertEquals(Price.createPrice("1.1"), mds1.getOfferEntries().get(pos1++).getPrice());
        assertEquals(Price.createPrice("2.2"), mds1.getOfferEntries().get(pos1++).getPrice());
        pos1 = 0;
        assertEquals(Quantity.createQuantity("6M"), mds1.getOfferEntries().get(pos1++).getQuantity());
        assertEquals(Quantity.createQuantity("6M"), mds1.getOfferEntries().get(pos1++).getQuantity());

        prepare(1);
        sendSourceDepth(eurUSD, source3, "A,1.1,10M;A,2.2,10M");
        waitForMessages();
        checkReceivedMessagesCount();
        MarketDataSnapshot mds2 = receivedMDS.get(0);
        assertEquals(0, mds2.getBidEntryCount());
        assertEquals(2, mds2.getOfferEntryCount());
        int pos2 = 0;
        assertEquals(Price.createPrice("1.1"), mds2.getOfferEntries().get(pos2++).getPrice());
        assertEquals(Price.createPrice("2.2"), mds2.getOfferEntries().get(pos2++).getPrice());
        pos2 = 0;
        assertEquals(Quantity.createQuantity("16M"), mds2.getOfferEntries().get(pos2++).getQuantity());
        assertEquals(Quantity.createQuantity("16M"), mds2.getOfferEntries().get(pos2++).getQuantity());
    }

    /**
     * AGGREGATED mode merges equal prices. After source2, 1.34 holds 12M + 13M = 25M, so there are
     * 4 bid levels where BOOK had 5. source3's priceless entries show as a POSITIVE_INFINITY level
     * at the top of each side, and no best aggregated entry is sent in this mode.
     */
    public void testAggregateAndSort() {
        countReports = true;
        prepare(2);
        MarketDataRequest mdr = subscribe(eurUSD, peter, null, DepthType.AGGREGATED());
        assertTrue(tested.isSubscribed(mdr));
        waitForMessages();
        checkReceivedMessagesCount();

        assertEquals(1, receivedMDP.size());
        assertEquals(1, receivedMDS.size());
        assertTrue(isEmpty(receivedMDS.get(0)));

        prepare(1);
        sendSourceDepth(eurUSD, source1, "B,1.30,10M;B,1.34,12M;A,1.45,1M;A,1.40,2M");
        waitForMessages();
        checkReceivedMessagesCount();
        MarketDataSnapshot mds = receivedMDS.get(0);
        assertEquals(2, mds.getBidEntryCount());
        assertEquals(2, mds.getOfferEntryCount());
        int pos = 0;
        assertEquals(Price.createPrice("1.34"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.30"), mds.getBidEntries().get(pos++).getPrice());
        pos = 0;
        assertEquals(Price.createPrice("1.40"), mds.getOfferEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.45"), mds.getOfferEntries().get(pos++).getPrice());

        prepare(1);
        sendSourceDepth(eurUSD, source2, "B,1.34,13M;B,1.35,10M;B,1.36,12M;A,1.44,1M;A,1.39,2M");
        waitForMessages();
        checkReceivedMessagesCount();
        mds = receivedMDS.get(0);
        assertEquals(4, mds.getBidEntryCount());
        assertEquals(4, mds.getOfferEntryCount());
        pos = 0;
        assertEquals(Quantity.createQuantity("12M"), mds.getBidEntries().get(pos).getQuantity());
        assertEquals(Price.createPrice("1.36"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Quantity.createQuantity("10M"), mds.getBidEntries().get(pos).getQuantity());
        assertEquals(Price.createPrice("1.35"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Quantity.createQuantity("25M"), mds.getBidEntries().get(pos).getQuantity());
        assertEquals(Price.createPrice("1.34"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Quantity.createQuantity("10M"), mds.getBidEntries().get(pos).getQuantity());
        assertEquals(Price.createPrice("1.30"), mds.getBidEntries().get(pos++).getPrice());
        pos = 0;

        assertEquals(Price.createPrice("1.39"), mds.getOfferEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.40"), mds.getOfferEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.44"), mds.getOfferEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.45"), mds.getOfferEntries().get(pos++).getPrice());

        prepare(1);
        sendSourceDepth(eurUSD, source3, "B,,10M;A,,25M");
        waitForMessages();
        checkReceivedMessagesCount();
        mds = receivedMDS.get(0);
        assertEquals(5, mds.getBidEntryCount());
        assertEquals(5, mds.getOfferEntryCount());
        pos = 0;
        assertNull("In AGGREGATED mode, no best aggregated because redundant with the TOB",
                mds.getBestAggregatedBid());
        assertEquals(Price.POSITIVE_INFINITY, mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.36"), mds.getBidEntries().get(pos++).getPrice());
        pos = 0;

        assertNull("In AGGREGATED mode, no best aggregated because redundant with the TOB",
                mds.getBestAggregatedOffer());
        assertEquals(Price.POSITIVE_INFINITY, mds.getOfferEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.39"), mds.getOfferEntries().get(pos++).getPrice());
    }

    /**
     * Moves one subscriber, always under the same MDReqID so each subscribe updates the last,
     * through trade-only, BOOK with trades, BOOK without trades, then AGGREGATED without and with
     * trades. The check arguments are last size, contributor, volume, bids, offers, trade entries,
     * stats and flag, in that order.
     */
    public void testTradeInformation1() {
        prepare(0);
        subscribeToOnlyTradeInformation(eurUSD, peter, source1);
        waitForMessages();
        assertEquals(0, receivedMDS.size());
        // A book-only snapshot gives a trade-only subscriber nothing. The 100 ms sleep gives any
        // unwanted output time to show up before zero is asserted.
        sendSourceSnapshot(eurUSD, source1); // Nothing to be sent...
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
        assertEquals(0, receivedMDS.size());

        prepare(1);
        // Trade-only contribution: 0 bids, 0 offers, 3 trade entries and 1 stats entry.
        sendSourceSnapshotWithOnlyTradeInfo(eurUSD, source1); // Now subscribed to tradeInformations.
        waitForMessages();
        checkReceivedMessagesCount();
        checkFieldsOntoReceivedMDS(lastSize, source1, volume, 0, 0, 3, 1, true);

        prepare(1);
        // A snapshot with both book and trades still shows no book entries, because the
        // subscription depth is NONE.
        sendSourceSnapshotWithTradeInfo(eurUSD, source1);
        waitForMessages();
        checkReceivedMessagesCount();
        checkFieldsOntoReceivedMDS(lastSize, source1, volume, 0, 0, 3, 1, true);

        prepare(1);
        // Switching to BOOK with trades: the update snapshot carries the cached book (1 bid, 1
        // offer) and the stats, but no trade entries.
        subscribe(eurUSD, peter, Arrays.asList(new UserID[] { source1 }), false, true, DepthType.BOOK());
        // trade information still being sent.
        waitForMessages();
        checkReceivedMessagesCount();
        checkFieldsOntoReceivedMDS(lastSize, source1, volume, 1, 1, 0, 1, true);

        prepare(1);
        sendSourceSnapshot(eurUSD, source1);
        waitForMessages();
        checkReceivedMessagesCount();
        checkFieldsOntoReceivedMDS(lastSize, source1, volume, 1, 1, 0, 1, true);

        prepare(1);
        // A trade-only contribution shows its 3 trades, and that snapshot carries no book entries.
        sendSourceSnapshotWithOnlyTradeInfo(eurUSD, source1);
        // trade information has to be displayed but the book remains still.
        waitForMessages();
        checkReceivedMessagesCount();
        checkFieldsOntoReceivedMDS(lastSize, source1, volume, 0, 0, 3, 1, true);

        prepare(1);
        sendSourceSnapshotWithTradeInfo(eurUSD, source1);
        waitForMessages();
        checkReceivedMessagesCount();
        // With both in one contribution, the snapshot has 1 bid, 1 offer and 3 trade entries.
        checkFieldsOntoReceivedMDS(lastSize, source1, volume, 1, 1, 3, 1, true);

        prepare(1);
        // Without trade information the flag turns false and no trade entries are shown, though
        // the stats entry remains.
        subscribe(eurUSD, peter, Arrays.asList(new UserID[] { source1 }), false, false, DepthType.BOOK());
        waitForMessages();
        checkReceivedMessagesCount();
        checkFieldsOntoReceivedMDS(lastSize, source1, volume, 1, 1, 0, 1, false);

        prepare(1);
        sendSourceSnapshot(eurUSD, source1);
        waitForMessages();
        checkReceivedMessagesCount();
        checkFieldsOntoReceivedMDS(lastSize, source1, volume, 1, 1, 0, 1, false);

        // A trade-only contribution now produces no snapshot. receivedMDS still holds only the
        // previous one, hence size 1 without a prepare.
        sendSourceSnapshotWithOnlyTradeInfo(eurUSD, source1);
        // trade information sent but not displayed.
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
        assertEquals(1, receivedMDS.size());

        prepare(1);
        sendSourceSnapshotWithTradeInfo(eurUSD, source1);
        waitForMessages();
        checkReceivedMessagesCount();
        checkFieldsOntoReceivedMDS(lastSize, source1, volume, 1, 1, 0, 1, false);

        prepare(1);
        // AGGREGATED without trades gives the same counts, since one source's single bid and offer
        // are already one level each.
        subscribe(eurUSD, peter, Arrays.asList(new UserID[] { source1 }), false, false, DepthType.AGGREGATED());
        waitForMessages();
        checkReceivedMessagesCount();
        // TradeInformations not updated and still not displayed.
        checkFieldsOntoReceivedMDS(lastSize, source1, volume, 1, 1, 0, 1, false);

        prepare(1);
        sendSourceSnapshotWithTradeInfo(eurUSD, source1);
        waitForMessages();
        checkReceivedMessagesCount();
        checkFieldsOntoReceivedMDS(lastSize, source1, volume, 1, 1, 0, 1, false);

        prepare(1);
        // Turning trades back on sets the flag at once, but trade entries appear only with the
        // next trade contribution.
        subscribe(eurUSD, peter, Arrays.asList(new UserID[] { source1 }), false, true, DepthType.AGGREGATED());
        waitForMessages();
        checkReceivedMessagesCount();
        // TradeInformations not updated but displayed.
        checkFieldsOntoReceivedMDS(lastSize, source1, volume, 1, 1, 0, 1, true);

        prepare(1);
        sendSourceSnapshotWithTradeInfo(eurUSD, source1);
        waitForMessages();
        checkReceivedMessagesCount();
        // TradeInformations updated.
        checkFieldsOntoReceivedMDS(lastSize, source1, volume, 1, 1, 3, 1, true);

    }

    /**
     * Three sources contribute trades before anyone subscribes. The subscriber then gets one stats
     * entry per source, in source order, with source3 as last contributor since it sent last.
     * After source1 sends again, it becomes last contributor and its three new trades appear.
     */
    public void testTradeInformation2() {
        MarketDataSnapshot mds1 = sendSourceSnapshotWithTradeInfo(eurUSD, source1);
        MarketDataSnapshot mds2 = sendSourceSnapshotWithTradeInfo(eurUSD, source2);

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }

        MarketDataSnapshot mds3 = sendSourceSnapshotWithTradeInfo(eurUSD, source3);

        prepare(1);
        subscribe(eurUSD, peter, Arrays.asList(new UserID[] { source1, source2, source3 }), false, true,
                DepthType.AGGREGATED());

        waitForMessages();
        checkReceivedMessagesCount();

        // Each source sent one bid and one offer of 10M at 1.33. AGGREGATED merges them into 1
        // level per side, while the BOOK resubscription below shows 3 per side.
        checkFieldsOntoReceivedMDS(lastSize, source3, volume, 1, 1, 0, 3, true);
        checkInstrumentStats(mds1, receivedMDS.get(0).getInstrumentStatsList().get(0));
        checkInstrumentStats(mds2, receivedMDS.get(0).getInstrumentStatsList().get(1));
        checkInstrumentStats(mds3, receivedMDS.get(0).getInstrumentStatsList().get(2));

        prepare(1);
        subscribe(eurUSD, peter, Arrays.asList(new UserID[] { source1, source2, source3 }), false, true, DepthType.BOOK());
        waitForMessages();
        checkReceivedMessagesCount();
        checkFieldsOntoReceivedMDS(lastSize, source3, volume, 3, 3, 0, 3, true);
        checkInstrumentStats(mds1, receivedMDS.get(0).getInstrumentStatsList().get(0));
        checkInstrumentStats(mds2, receivedMDS.get(0).getInstrumentStatsList().get(1));
        checkInstrumentStats(mds3, receivedMDS.get(0).getInstrumentStatsList().get(2));

        prepare(1);
        mds1 = sendSourceSnapshotWithTradeInfo(eurUSD, source1);
        waitForMessages();
        checkReceivedMessagesCount();
        checkFieldsOntoReceivedMDS(lastSize, source1, volume, 3, 3, 3, 3, true);
        checkInstrumentStats(mds1, receivedMDS.get(0).getInstrumentStatsList().get(0));
        checkInstrumentStats(mds2, receivedMDS.get(0).getInstrumentStatsList().get(1));
        checkInstrumentStats(mds3, receivedMDS.get(0).getInstrumentStatsList().get(2));
    }

    /**
     * A second trade-only subscriber on the same source gets no snapshot on subscribing. A
     * book-only contribution then gives neither subscriber anything, checked after a 100 ms sleep.
     */
    public void testTradeInformation3() {
        prepare(1);
        subscribeToOnlyTradeInformation(eurUSD, peter, source1);
        assertEquals(0, receivedMDS.size());

        prepare(1);
        sendSourceSnapshotWithTradeInfo(eurUSD, source1);
        waitForMessages();

        prepare(1);
        subscribeToOnlyTradeInformation(eurUSD, petra, source1);
        assertEquals(0, receivedMDS.size());
        sendSourceSnapshot(eurUSD, source1); // Nothing to be sent...

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }

        assertEquals(0, receivedMDS.size());
    }

    /**
     * Depth NONE with conflation on and trades off. The subscription snapshot is blank (null last
     * size, contributor and volume). Every later contribution, whatever it holds, gives only the
     * stats entry, never book or trade entries.
     */
    public void testTradeInformation4() {
        prepare(1);
        subscribe(eurGBP, peter, Arrays.asList(new UserID[] { source1 }), true, false, DepthType.NONE());
        waitForMessages();
        checkReceivedMessagesCount();
        checkFieldsOntoReceivedMDS(null, null, null, 0, 0, 0, 0, false);

        prepare(1);
        sendSourceSnapshotWithTradeInfo(eurGBP, source1);
        waitForMessages();
        checkFieldsOntoReceivedMDS(lastSize, source1, volume, 0, 0, 0, 1, false);

        prepare(1);
        sendSourceSnapshot(eurGBP, source1);
        waitForMessages();
        checkFieldsOntoReceivedMDS(lastSize, source1, volume, 0, 0, 0, 1, false);

        prepare(1);
        sendSourceSnapshotWithOnlyTradeInfo(eurGBP, source1);
        waitForMessages();
        checkFieldsOntoReceivedMDS(lastSize, source1, volume, 0, 0, 0, 1, false);
    }

    /**
     * After a full snapshot with bids 1.3 and 1.34, incremental NEW entries at depth positions 2
     * and 3 add 1.35 and 1.29, giving four bids in price order. A DELETE for 1.29 at position 3
     * removes it, and a NEW 1.28 at position 3 adds it. Offers stay at 2 throughout.
     */
    public void testIncrementalInputMds() {
        prepare(2);
        subscribe(eurUSD, peter, null, DepthType.BOOK());
        sendSourceDepth(eurUSD, source1, "B,1.3,10M;B,1.34,12M;A,1.45,1M;A,1.40,2M");
        waitForMessages();
        checkReceivedMessagesCount();
        assertTrue(isEmpty(receivedMDS.get(0)));
        assertNull(receivedMDS.get(0).getLastContributor());
        assertFalse(isEmpty(receivedMDS.get(1)));
        assertEquals(source1, receivedMDS.get(1).getLastContributor());

        prepare(1);
        sendSourceIncrementalDepth(eurUSD, source1, "B,1.35,1M,NEW,2;B,1.29,1M,NEW,3");
        waitForMessages();
        checkReceivedMessagesCount();
        assertFalse(isEmpty(receivedMDS.get(0)));
        assertEquals(source1, receivedMDS.get(0).getLastContributor());
        assertEquals(4, receivedMDS.get(0).getBidEntryCount());
        assertEquals(2, receivedMDS.get(0).getOfferEntryCount());
        MarketDataSnapshot mds = receivedMDS.get(0);
        int pos = 0;
        assertEquals(Price.createPrice("1.35"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.34"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.3"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.29"), mds.getBidEntries().get(pos++).getPrice());

        prepare(1);
        // The trailing ';' adds no entry, because String.split drops trailing empty strings.
        sendSourceIncrementalDepth(eurUSD, source1, "B,1.29,1M,DELETE,3;");
        waitForMessages();
        checkReceivedMessagesCount();
        assertFalse(isEmpty(receivedMDS.get(0)));
        assertEquals(source1, receivedMDS.get(0).getLastContributor());
        assertEquals(3, receivedMDS.get(0).getBidEntryCount());
        assertEquals(2, receivedMDS.get(0).getOfferEntryCount());
        mds = receivedMDS.get(0);
        pos = 0;
        assertEquals(Price.createPrice("1.35"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.34"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.3"), mds.getBidEntries().get(pos++).getPrice());

        prepare(1);
        sendSourceIncrementalDepth(eurUSD, source1, "B,1.28,1M,NEW,3;");
        waitForMessages();
        checkReceivedMessagesCount();
        assertFalse(isEmpty(receivedMDS.get(0)));
        assertEquals(source1, receivedMDS.get(0).getLastContributor());
        assertEquals(4, receivedMDS.get(0).getBidEntryCount());
        assertEquals(2, receivedMDS.get(0).getOfferEntryCount());
        mds = receivedMDS.get(0);
        pos = 0;
        assertEquals(Price.createPrice("1.35"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.34"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.3"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.28"), mds.getBidEntries().get(pos++).getPrice());
    }

    /**
     * Four DELETE entries in one incremental snapshot clear every bid while both offers remain. A
     * new subscriber gets the same state from the cache: no bids, two offers, and source1 as last
     * contributor.
     */
    public void testIncrementalInputMdsWithMultipleDeletes() {
        prepare(2);
        subscribe(eurUSD, peter, null, DepthType.BOOK());
        sendSourceDepth(eurUSD, source1, "B,1.3,10M;B,1.34,12M;A,1.45,1M;A,1.40,2M");
        waitForMessages();
        checkReceivedMessagesCount();
        assertTrue(isEmpty(receivedMDS.get(0)));
        assertNull(receivedMDS.get(0).getLastContributor());
        assertFalse(isEmpty(receivedMDS.get(1)));
        assertEquals(source1, receivedMDS.get(1).getLastContributor());

        prepare(1);
        sendSourceIncrementalDepth(eurUSD, source1, "B,1.35,1M,NEW,2;B,1.29,1M,NEW,3");
        waitForMessages();
        checkReceivedMessagesCount();
        assertFalse(isEmpty(receivedMDS.get(0)));
        assertEquals(source1, receivedMDS.get(0).getLastContributor());
        assertEquals(4, receivedMDS.get(0).getBidEntryCount());
        assertEquals(2, receivedMDS.get(0).getOfferEntryCount());
        MarketDataSnapshot mds = receivedMDS.get(0);
        int pos = 0;
        assertEquals(Price.createPrice("1.35"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.34"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.3"), mds.getBidEntries().get(pos++).getPrice());
        assertEquals(Price.createPrice("1.29"), mds.getBidEntries().get(pos++).getPrice());

        prepare(1);
        sendSourceIncrementalDepth(eurUSD, source1, "B,1.35,1M,DELETE,0;B,1.34,12M,DELETE,1;B,1.35,1M,DELETE,2;B,1.29,1M,DELETE,3");
        waitForMessages();
        checkReceivedMessagesCount();
        assertFalse(isEmpty(receivedMDS.get(0)));
        assertEquals(source1, receivedMDS.get(0).getLastContributor());
        assertEquals(0, receivedMDS.get(0).getBidEntryCount());
        assertEquals(2, receivedMDS.get(0).getOfferEntryCount());

        prepare(1);
        subscribe(eurUSD, kim, null, DepthType.BOOK());
        waitForMessages();
        checkReceivedMessagesCount();
        assertFalse(isEmpty(receivedMDS.get(0)));
        assertEquals(source1, receivedMDS.get(0).getLastContributor());
        assertEquals(0, receivedMDS.get(0).getBidEntryCount());
        assertEquals(2, receivedMDS.get(0).getOfferEntryCount());
    }

    /**
     * A request holding only a security definition counts as subscribed while any subscription
     * exists on that instrument. It stops matching once the last one is cancelled.
     */
    public void testIsSubscribed() {
        prepare(2);
        MarketDataRequest mdr = subscribe(eurUSD, peter, null, DepthType.BOOK());
        sendSourceSnapshot(eurUSD, source1);
        waitForMessages();
        checkReceivedMessagesCount();
        checkReceivedSequence();

        assertTrue(isEmpty(receivedMDS.get(0)));
        assertNull(receivedMDS.get(0).getLastContributor());

        assertFalse(isEmpty(receivedMDS.get(1)));
        assertEquals(source1, receivedMDS.get(1).getLastContributor());

        MarketDataRequest mdrSecIDOnlyEurUsd = STMessageFactory
                .newMarketDataRequest(STMessageFactory.newSecurityDefinition(eurUSD));

        assertTrue(tested.isSubscribed(mdrSecIDOnlyEurUsd));

        MarketDataRequest mdrSecIDOnlyEurGbp = STMessageFactory
                .newMarketDataRequest(STMessageFactory.newSecurityDefinition(eurGBP));

        assertFalse(tested.isSubscribed(mdrSecIDOnlyEurGbp));

        // Turned on before the cancel, so its report is the one awaited message.
        countReports = true;

        prepare(1);
        unsubscribe(mdr.getMDReqID(), eurUSD, peter);
        waitForMessages();
        checkReceivedMessagesCount();

        assertEquals(1, receivedMDP.size());
        assertEquals(0, receivedMDS.size());

        assertFalse(tested.isSubscribed(mdrSecIDOnlyEurUsd));
        assertFalse(tested.isSubscribed(mdrSecIDOnlyEurGbp));
    }

    /**
     * Reusing an MDReqID for another instrument by the same user is refused with a KO report
     * naming that ID, and no snapshot is sent. The same ID from a different user is accepted, with
     * an OK report and an empty snapshot both addressed to that user.
     */
    public void testSameMDReqIDSameUserDifferentInstruments() {
        countReports = true;
        prepare(2);
        MarketDataRequest first = subscribe(eurUSD, peter, null, DepthType.BOOK());
        waitForMessages();
        checkReceivedMessagesCount();
        {
            MarketDataSnapshot mds = receivedMDS.iterator().next();
            assertTrue(isEmpty(mds));

            MarketDataReport mdp = receivedMDP.iterator().next();
            assertEquals(Status.OK(), mdp.getStatus());
        }
        // With reports counted, prepare(1) expects only the KO report.
        prepare(1);
        MarketDataRequest other = first.clone();
        other.setSecurityDefinition(STMessageFactory.newSecurityDefinition(eurGBP));
        subscribe(other);
        waitForMessages();
        checkReceivedMessagesCount();
        {
            MarketDataReport mdp = receivedMDP.iterator().next();
            assertEquals(Status.KO(), mdp.getStatus());
            assertTrue(mdp.getReason().contains(first.getMDReqID().getValue()));
            assertEquals(peter, mdp.getMessageRouting().getTargetSubID());
        }
        // Two messages: the empty snapshot and the OK report for petra.
        prepare(2);
        MarketDataRequest other1 = first.clone();
        other1.setSecurityDefinition(STMessageFactory.newSecurityDefinition(eurNOK));
        other1.getMessageRouting().setSenderSubID(petra);
        subscribe(other1);
        waitForMessages();
        checkReceivedMessagesCount();
        {
            MarketDataSnapshot mds = receivedMDS.iterator().next();
            assertTrue(isEmpty(mds));
            assertEquals(petra, mds.getMessageRouting().getTargetSubID());
            MarketDataReport mdp = receivedMDP.iterator().next();
            assertEquals(Status.OK(), mdp.getStatus());
            assertEquals(petra, mdp.getMessageRouting().getTargetSubID());
        }
    }

    /**
     * Compares every entry field one by one. Order count is compared only when the expected entry
     * sets one.
     */
    private void assertEqualEntries(MarketDataEntry expected, MarketDataEntry received) {
        if (expected.isSetOrderCount()) {
            assertEquals(expected.getOrderCount(), received.getOrderCount());
        }
        assertEquals(expected.getMDEntryID(), received.getMDEntryID());
        assertEquals(expected.getOwner(), received.getOwner());
        assertEquals(expected.getPrice(), received.getPrice());
        assertEquals(expected.getQuantity(), received.getQuantity());
        assertEquals(expected.getIsIndicative(), received.getIsIndicative());
        assertEquals(expected.getDepthPosition(), received.getDepthPosition());
        assertEquals(expected.getUpdateAction(), received.getUpdateAction());
    }

    /**
     * Checks the shape of a best aggregated entry: the given price and quantity, order count 1,
     * depth position 0, not indicative, and no order ID, MDEntryID, owner or update action.
     */
    private void assertEqualAggregatedEntries(MarketDataEntry expected, MarketDataEntry received) {
        assertEquals(received.getOrderCount(), 1);
        assertEquals(expected.getPrice(), received.getPrice());
        assertEquals(expected.getQuantity(), received.getQuantity());
        assertEquals(received.getDepthPosition(), 0);
        assertEquals(received.getIsIndicative(), false);
        assertNull(received.getOrderID());
        assertNull(received.getMDEntryID());
        assertNull(received.getOwner());
        assertNull(received.getUpdateAction());
    }

    /**
     * Reads the engine's private aggregationsBySecID by reflection and counts the Aggregation
     * values stored under the security ID. The read iterator is closed in a finally block, where
     * the count is also asserted.
     */
    private void checkAggregationsBySecID(final SecurityID securityID,
            final int nbOfAggregationsExpected) throws Exception {
        int count = 0;
        // getDeclaredField looks only at that one class, so the engine class must directly extend
        // the class declaring the field; otherwise NoSuchFieldException propagates out of the
        // test.
        final Field field = tested.getClass().getSuperclass().getDeclaredField("aggregationsBySecID");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        final ConcurrentHashList<SecurityID, Aggregation> tmp = (ConcurrentHashList<SecurityID, Aggregation>) field.get(tested);
        final SafeIterator<Aggregation> safeReadIterator = tmp.safeReadIterator(securityID);
        try {
            for (Aggregation value : safeReadIterator) {
                count++;
            }
        } finally {
            safeReadIterator.close();
            assertEquals(nbOfAggregationsExpected, count);
        }
    }

    /**
     * Utilitaire to create any snapshot with a multiple plain text notation.
     *
     * @param data
     *            is the data like that: "<side>,<price>,<qty>;<side>,<price>,qty;...". Price is empty<br/>
     *            for indices or market prices.
     * @return the generated market data snapshot.
     */
    private MarketDataSnapshot sendSourceDepth(SecurityID secID, UserID sourceID, String data) {
        MarketDataSnapshot mds = STMessageFactory.newMarketDataSnapshot(STMessageFactory.newSecurityDefinition(secID));
        mds.getMessageRouting().setSenderSubID(sourceID);
        // Each ';'-separated entry goes to the bid side when it starts with B and to the offer
        // side otherwise. For example, "B,1.30,10M;A,1.45,1M" gives one bid and one offer.
        final String[] entries = data.split(";");
        for (String entrydata : entries) {
            final MarketDataEntry entry = createEntry(entrydata);
            if (isBid(entrydata)) {
                mds.addBidEntry(entry);
            } else {
                mds.addOfferEntry(entry);
            }
        }

        // Recorded before delivery, so sentMDS keeps sending order.
        sentMDS.add(mds);
        tested.onMarketDataSnapshot(mds);

        return mds;
    }

    /**
     * Like sendSourceDepth, but the snapshot is marked INCREMENTAL and its entries have five
     * fields, with an update action and a depth position.
     */
    private void sendSourceIncrementalDepth(SecurityID secID, UserID sourceID, String incrementalData) {
        MarketDataSnapshot mds = STMessageFactory.newMarketDataSnapshot(STMessageFactory.newSecurityDefinition(secID));
        mds.setSubscriptionType(SubscriptionType.INCREMENTAL());
        mds.getMessageRouting().setSenderSubID(sourceID);
        final String[] entries = incrementalData.split(";");
        for (String entrydata : entries) {
            final MarketDataEntry entry = createIncrementalEntry(entrydata);
            if (isBid(entrydata)) {
                mds.addBidEntry(entry);
            } else {
                mds.addOfferEntry(entry);
            }
        }

        sentMDS.add(mds);
        tested.onMarketDataSnapshot(mds);
    }

    /**
     * Only a leading 'B' means bid; anything else, including an empty string, ends up on the offer
     * side.
     */
    private boolean isBid(String entrydata) {
        if ((entrydata.length() > 0) && (entrydata.charAt(0) == 'B')) {
            return true;
        }
        return false;
    }

    /**
     * Expects exactly side, price and quantity. An empty price gives a null Price, used for
     * entries without a price. Since split drops trailing empty fields, the text must end with a
     * quantity: "B,1.33," fails the length check.
     */
    private MarketDataEntry createEntry(String entrydata) {
        String[] ed = entrydata.split(",");
        assertEquals(3, ed.length);
        final String px = ed[1].trim();
        MarketDataEntry entry = STMessageFactory
                .newMarketDataEntry(Quantity.createQuantity(ed[2].trim()),
                px.isEmpty() ? null : Price.createPrice(px), false);
        return entry;
    }

    /**
     * Five fields: side, price, quantity, update action name such as NEW or DELETE, and integer
     * depth position. For example, "B,1.29,1M,DELETE,3" deletes at position 3. A non-numeric
     * position makes Integer.parseInt throw NumberFormatException.
     */
    private MarketDataEntry createIncrementalEntry(String entrydata) {
        String[] ed = entrydata.split(",");
        assertEquals(5, ed.length);
        final String px = ed[1].trim();
        MarketDataEntry entry = STMessageFactory
                .newMarketDataEntry(Quantity.createQuantity(ed[2].trim()),
                        px.isEmpty() ? null : Price.createPrice(px), false);
        entry.setUpdateAction(UpdateAction.getUniqueInstanceByName(ed[3]));
        entry.setDepthPosition(Integer.parseInt(ed[4]));
        return entry;
    }

    /**
     * Single-source form: a null source means no distribution, anything else a one-endpoint
     * distribution. Conflation and trade information are both off.
     */
    protected MarketDataRequest subscribe(SecurityID secID, UserID userID, UserID lpID, DepthType depthType) {
        return subscribe(secID, userID, lpID == null ? null : Arrays.asList(lpID), false, false, depthType);
    }

    /**
     * Depth NONE with trade information on, so the subscription asks for trades only.
     */
    protected MarketDataRequest subscribeToOnlyTradeInformation(SecurityID secID, UserID userID, UserID lpID) {
        return subscribe(secID, userID, lpID == null ? null : Arrays.asList(lpID), false, true, DepthType.NONE());
    }

    /**
     * Uses full market depth and no explicit ID, so the MDReqID comes from test name, user and
     * instrument. Repeating the call for the same user and instrument therefore updates the
     * existing subscription.
     */
    protected MarketDataRequest subscribe(SecurityID secID, UserID userID, List<UserID> lpIDs,
            boolean conflationEnabled, boolean withTradeInformation, DepthType depthType) {
        MarketDataRequest mdr = buildMDR(secID, userID, lpIDs, conflationEnabled, withTradeInformation, depthType,
                MarketDepth.FULL);
        subscribe(mdr);
        return mdr;
    }

    /**
     * Hands the request straight to the engine; resulting messages come back through sendMessage.
     */
    protected void subscribe(MarketDataRequest mdr) {
        tested.onMarketDataRequest(mdr);
    }

    protected MarketDataRequest buildMDR(SecurityID secID, UserID userID, List<UserID> lpIDs,
            boolean conflationEnabled, boolean withTradeInformation, DepthType depthType, MarketDepth depth) {
        return buildMDR(null, secID, userID, lpIDs, conflationEnabled, withTradeInformation, depthType, depth);
    }

    /**
     * A null id yields test name, user and instrument joined by '-', so two requests for the same
     * user and instrument in one test share an ID. Conflation and trade information are set only
     * when true and left unset otherwise.
     */
    protected MarketDataRequest buildMDR(final String id, SecurityID secID, UserID userID, List<UserID> lpIDs,
            boolean conflationEnabled, boolean withTradeInformation, DepthType depthType, MarketDepth depth) {
        SecurityDefinition secDef = STMessageFactory.newSecurityDefinition(secID);
        MarketDataRequest mdr = STMessageFactory.newMarketDataRequest(secDef);
        mdr.setMDReqID(MDReqID.createMDReqID(id != null ? id : (getName() + "-" + userID + "-" + secID)));
        mdr.getMessageRouting().setSenderSubID(userID);
        if (conflationEnabled) {
            mdr.setConflationEnabled(conflationEnabled);
        }
        if (withTradeInformation) {
            mdr.setWithTradeInformation(withTradeInformation);
        }
        // A null list leaves the request without a distribution. Otherwise there is one MANUAL
        // endpoint per source, in list order.
        if (lpIDs != null) {
            Distrib distrib = STMessageFactory.newDistrib();
            for (UserID lp : lpIDs) {
                DistribEndPoint ep = STMessageFactory.newDistribEndPoint(lp, EndPointType.MANUAL());
                distrib.addEndPoint(ep);
            }
            mdr.setDistrib(distrib);
        }
        // Market change feedback and best aggregation are always on, which the report and
        // best-level checks rely on.
        mdr.setMarketChangeFeedbackEnabled(true);
        mdr.setDepthType(depthType);
        mdr.setMarketDepth(depth);
        mdr.setWithBestAggregation(true);

        return mdr;
    }

    /**
     * Builds a cancel holding only instrument, request ID and sender. The report tests show that a
     * wrong or already cancelled ID gets a KO report.
     */
    protected void unsubscribe(MDReqID mdReqID, SecurityID secID, UserID userID) {
        SecurityDefinition secDef = STMessageFactory.newSecurityDefinition(secID);
        CancelMarketDataRequest cmdr = STMessageFactory.newCancelMarketDataRequest(secDef);
        cmdr.setMDReqID(mdReqID);
        cmdr.getMessageRouting().setSenderSubID(userID);
        tested.onCancelMarketDataRequest(cmdr);
    }

    /**
     * Book only: emptyBook false and emptyTradeInfo true.
     */
    protected MarketDataSnapshot sendSourceSnapshot(SecurityID secID, UserID sourceID) {
        return sendSourceSnapshot(secID, sourceID, false, true);
    }

    /**
     * Neither book nor trades, leaving only last contributor and last size.
     */
    protected MarketDataSnapshot sendEmptySnapshot(SecurityID secID, UserID sourceID) {
        return sendSourceSnapshot(secID, sourceID, true, true);
    }

    /**
     * Trades only, so the snapshot is marked depth NONE below.
     */
    protected MarketDataSnapshot sendSourceSnapshotWithOnlyTradeInfo(SecurityID secID, UserID sourceID) {
        return sendSourceSnapshot(secID, sourceID, true, false);
    }

    /**
     * Book and trades together.
     */
    protected MarketDataSnapshot sendSourceSnapshotWithTradeInfo(SecurityID secID, UserID sourceID) {
        return sendSourceSnapshot(secID, sourceID, false, false);
    }

    /**
     * With a book, the snapshot gets a fresh ID, the next mdsIndex value, and one bid and one
     * offer of 10M at 1.33. With trades, it gets a TradeVolume field, the fixed volume and three
     * trades numbered from tradeSequenceID. Last contributor and last size are always set.
     */
    protected MarketDataSnapshot sendSourceSnapshot(SecurityID secID, UserID sourceID, boolean emptyBook,
            boolean emptyTradeInfo) {
        MarketDataSnapshot mds = STMessageFactory.newMarketDataSnapshot(STMessageFactory.newSecurityDefinition(secID));
        mds.getMessageRouting().setSenderSubID(sourceID);
        if (!emptyBook) {
            mds.forceCustomField(CF_MDS_ID, UID.next() + "-" + getName());
            // incrementAndGet is atomic, so concurrent senders still get distinct, rising indices;
            // the counter starts again with each test instance.
            mds.forceCustomField(CF_MDS_INDEX, mdsIndex.incrementAndGet());
            MarketDataEntry entry = STMessageFactory.newMarketDataEntry(Quantity.createQuantity("10M"),
                    Price.createPrice("1.33"), false);
            mds.addBidEntry(entry);
            // The same entry object goes on both sides.
            mds.addOfferEntry(entry);
        }
        if (!emptyTradeInfo) {
            mds.forceCustomField("TradeVolume", "1M");
            mds.setVol(volume);
            List<TradeInformation> tradeInfoList = new ArrayList<TradeInformation>();
            // Each trade uses the current sequence number for its sequence ID, for its quantity
            // and price text and for its trade information ID, then the counter advances. Three
            // trades starting at 4 use 4, 5 and 6.
            for (int i = 0; i < 3; i++) {
                TradeInformation ti1 = STMessageFactory.newTradeInformation(
                        TradeSequenceID.createTradeSequenceID(tradeSequenceID + ""), sourceID,
                        DateField.createDateField("20110920-11:21:00"), Quantity.createQuantity(tradeSequenceID + "" + "M"),
                        Price.createPrice(tradeSequenceID + "" + "M"), Side.SELL(), PriceType.DISCOUNT(),
                        STMessageFactory.newSecurityDefinition(eurUSD), Trend.DOWN(),
                        DateField.createDateField("20110920-11:22:00"), DateField.createDateField("20110920-11:23:00"));
                ti1.addPostTradeID(PostTradeID.createPostTradeID("Test"));
                ti1.setOrderID(OrderID.createOrderID(""));
                ti1.setTradeInformationID(TradeInformationID.createTradeInformationID(tradeSequenceID + ""));
                ti1.setReversal(true);
                ti1.setPublishTime(DateField.createDateField("20110920-11:23:00"));
                tradeInfoList.add(ti1);
                // The same list is set again on every pass; after the loop the snapshot holds all
                // three trades.
                mds.setTradeInformations(tradeInfoList);
                tradeSequenceID++;
            }
        }
        // Only the trades-only case gets depth NONE; a fully empty snapshot keeps its default.
        if (emptyBook && !emptyTradeInfo) {
            mds.setDepthType(DepthType.NONE());
        }
        mds.setLastContributor(dave);
        mds.setLastSize(lastSize);

        sentMDS.add(mds);
        tested.onMarketDataSnapshot(mds);

        return mds;
    }

    /**
     * After the latch, waits 250 ms, then asserts that snapshots, plus reports when countReports
     * is set, equal exactly what prepare asked for. For example, prepare(2) with countReports
     * passes on one report and one snapshot and fails on a third message.
     */
    private void checkReceivedMessagesCount() {
        // This small sleep is to ensure there are no more than the waitedMessageCount messages.
        try {
            Thread.sleep(250L);
        } catch (InterruptedException e) {
        }
        assertEquals("Waited message count is invalid", waitedMessageCount,
                receivedMDS.size() + (countReports ? receivedMDP.size() : 0));
    }

    /**
     * Blocks until the latch reaches zero or 10 seconds pass, and fails with the remaining and
     * expected counts on timeout. With prepare(0) it returns at once. An interrupt ends the wait
     * without failing.
     */
    private void waitForMessages() {
        try {
            if (!messageLatch.await(10000, TimeUnit.MILLISECONDS)) {
                fail("Timeout waiting for message. Remaining: " + messageLatch.getCount() + "/" + waitedMessageCount);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Clears received snapshots, reports and sent snapshots, then arms a new latch; requests and
     * cancels are left alone. It must come before the action whose output it expects, or those
     * messages count down the old latch and are then cleared.
     */
    private void prepare(int count) {
        receivedMDS.clear();
        receivedMDP.clear();
        sentMDS.clear();
        waitedMessageCount = count;
        messageLatch = new CountDownLatch(count);
    }

    /**
     * Called by the engine for each outbound message, from several threads in the multithreaded
     * tests. Snapshots are stored and always count down; reports count down only with
     * countReports; requests and cancels are only recorded. Any other type is ignored.
     */
    @Override
    public void sendMessage(Message message) {
        // codec types: 59 snapshot, 60 report, 57 request, 58 cancel request
        if (message.getCodecType() == 59) {
            MarketDataSnapshot mds = (MarketDataSnapshot) message;
            // A clone is stored, so the recorded snapshot keeps the content it had when it was
            // sent.
            receivedMDS.add(mds.clone());
            messageLatch.countDown();
        }
        if (message.getCodecType() == 60) {
            MarketDataReport mdp = (MarketDataReport) message;
            receivedMDP.add(mdp);
            if (countReports) {
                messageLatch.countDown();
            }
        }
        if (message.getCodecType() == 57) {
            MarketDataRequest mdr = (MarketDataRequest) message;
            receivedMDR.add(mdr);
        }
        if (message.getCodecType() == 58) {
            CancelMarketDataRequest cmdr = (CancelMarketDataRequest) message;
            receivedCMDR.add(cmdr);
        }
    }

    /**
     * Reads the IX index; when it is absent, tries the key formed by the last contributor, '#' and
     * IX. Source snapshots sent without a book carry no index, so lookups for them return null
     * unless the prefixed key is present.
     */
    private Integer extractMDSID(MarketDataSnapshot rcv) {
        Integer ret = (Integer) rcv.getCustomField(CF_MDS_INDEX);
        if (ret == null) {
            ret = (Integer) rcv.getCustomField(rcv.getLastContributor() + "#" + CF_MDS_INDEX);
        }
        return ret;
    }

    /**
     * Collects every received snapshot with the given index, since several subscribers can each
     * receive a copy of one contribution. mdsID must not be null, as equals is called on it.
     */
    private List<MarketDataSnapshot> findReceivedMDS(Integer mdsID) {
        List<MarketDataSnapshot> ret = new ArrayList<MarketDataSnapshot>();
        for (MarketDataSnapshot mds : receivedMDS) {
            if (mdsID.equals(extractMDSID(mds))) {
                ret.add(mds);
            }
        }
        return ret;
    }

    /**
     * First counts received empty snapshots without an index, such as the one sent on subscribing.
     * Then, for each sent snapshot in order, it adds the received copies carrying its index and
     * asserts the indices never go back. The total must equal the awaited count: in
     * testSimpleReceive, one empty snapshot plus one copy of source1's make 2.
     */
    private void checkReceivedSequence() {
        int lastIndex = -1;
        int found = 0;
        for (MarketDataSnapshot mds : receivedMDS) {
            if (isEmpty(mds) && (extractMDSID(mds) == null)) {
                found += 1;
            }
        }
        for (MarketDataSnapshot mds : sentMDS) {
            List<MarketDataSnapshot> received = findReceivedMDS(extractMDSID(mds));
            if (!received.isEmpty()) {
                found += received.size();
                for (MarketDataSnapshot rcv : received) {
                    final int index = extractMDSID(rcv);
                    assertTrue("Sequence check: next index must be > lastIndex: " + index + " < " + lastIndex,
                            index >= lastIndex);
                    lastIndex = index;
                }
            }
        }
        assertEquals("Received = " + receivedMDS, waitedMessageCount, found);
    }

    /**
     * Empty means no bid and no offer entries; trade information and stats are not looked at.
     */
    private boolean isEmpty(MarketDataSnapshot mds) {
        if (mds.getBidEntryCount() > 0) {
            return false;
        }
        if (mds.getOfferEntryCount() > 0) {
            return false;
        }
        return true;
    }

    /**
     * In-memory instruments keyed by SecurityID, each with class SPOT. Only lookup by ID,
     * addSecurity and getAllInstruments return data; every other lookup returns null.
     */
    public static class MyInstrumentProvider implements InstrumentProvider {
        /**
         * ConcurrentHashMap for lock-free reads; writes also lock on it so creating on demand
         * cannot race with addSecurity.
         */
        private final Map<SecurityID, SecurityDefinition> data = new ConcurrentHashMap<SecurityID, SecurityDefinition>();
        private final SecurityClassID securityClassID = SecurityClassID.createSecurityClassID("SPOT");

        @Override
        public SecurityDefinition getInstrumentByName(String name) throws ServiceException {
            return null;
        }

        @Override
        public SecurityDefinition getInstrumentBySecurityDefinition(SecurityDefinition secDef) {
            return null;
        }

        /**
         * An unknown ID is created on demand under the lock, with a warning and stack trace
         * logged. The second lookup inside the lock keeps two threads from both creating it.
         */
        @Override
        public SecurityDefinition getInstrumentBySecurityID(SecurityID secID) throws ServiceException {
            SecurityDefinition ret = data.get(secID);
            if (ret == null) {
                synchronized (data) {
                    ret = data.get(secID);
                    if (ret == null) {
                        ret = addSecurity(secID);
                    }
                    data.put(secID, ret);
                    LoggerFactory.getLogger(getClass()).warn(
                            "Creating on the fly security: " + secID + ", consider reviewing your test",
                            new Exception("STACK"));
                }
            }
            return ret;
        }

        /**
         * Overwrites any existing definition for the ID and returns the new one.
         */
        public SecurityDefinition addSecurity(SecurityID secID) {
            SecurityDefinition ret = STMessageFactory.newSecurityDefinition(secID);
            ret.setSecurityClassID(securityClassID);
            synchronized (data) {
                data.put(secID, ret);
            }
            return ret;
        }

        @Override
        public SecurityClassDefinition getInstrumentClassByName(String name) throws ServiceException {
            return null;
        }

        @Override
        public SecurityClassDefinition getInstrumentClassBySecurityClassID(SecurityClassID secClassID)
                throws ServiceException {
            return null;
        }

        @Override
        public List<SecurityClassDefinition> getInstrumentClassesByQuery(Query query, boolean asLookUp)
                throws ServiceException {
            return null;
        }

        @Override
        public List<SecurityDefinition> getInstrumentsByQuery(Query query, boolean asLookUp) throws ServiceException {
            return null;
        }

        public List<SecurityDefinition> getInstrumentsBySecurityClassID(SecurityClassID classId, boolean asLookUp)
                throws ServiceException {
            return null;
        }

        @Override
        public boolean isWarmupInstrument(SecurityID securityID) {
            return false;
        }
        
        /**
         * Returns the map's live values view, not a copy.
         */
        public Collection<SecurityDefinition> getAllInstruments() {
            return data.values();
        }
    }

    /**
     * In-memory users under one root group R. Lookup by user ID and by the root group ID work, and
     * getAllUsers returns a copy; the other queries return null.
     */
    public static class MyDirectoryProvider implements DirectoryProvider {
        private final Map<UserID, User> data = new ConcurrentHashMap<UserID, User>();
        private final UserGroupID rootID = UserGroupID.createUserGroupID("R");
        private final UserGroup root = STMessageFactory.newUserGroup(rootID, "Root");

        @Override
        public ChangeUserSettingsReport changeUserSettings(ChangeUserSettingsRequest request) {
            return null;
        }

        @Override
        public List<UserGroup> getAllUserGroups() throws ServiceException {
            return null;
        }

        @Override
        public List<User> getAllUsers() throws ServiceException {
            return new ArrayList<User>(data.values());
        }

        @Override
        public UserGroup getRootUserGroup() throws ServiceException {
            return root;
        }

        /**
         * An unknown ID is registered on demand as a liquidity provider, with a warning and stack
         * trace logged, so an unexpected source still resolves.
         */
        @Override
        public User getUser(UserID userID) throws ServiceException {
            User ret = data.get(userID);
            if (ret == null) {
                synchronized (data) {
                    ret = data.get(userID);
                    if (ret == null) {
                        ret = addUser(userID, true);
                    }
                    data.put(userID, ret);
                    LoggerFactory.getLogger(getClass()).warn(
                            "Creating on the fly LP: " + userID + ", consider reviewing your test",
                            new Exception("STACK"));
                }
            }
            return ret;
        }

        /**
         * The profile is liquidity provider or trader depending on isLP, the parent is root, and
         * the user is also added to the root group's children. The display name is prefixed by
         * role.
         */
        public User addUser(UserID userID, boolean isLP) {
            User ret = STMessageFactory.newUser(userID, (isLP ? "Venue " : "Mister ") + userID);
            ret.setProfile(isLP ? Profile.LIQUIDITY_PROVIDER() : Profile.TRADER());
            ret.setParentID(rootID);
            synchronized (data) {
                data.put(userID, ret);
            }
            root.addChildUser(ret);
            return ret;
        }

        @Override
        public User getUserByLogin(Login login) throws ServiceException {
            return null;
        }

        @Override
        public User getUserByName(String name) throws ServiceException {
            return null;
        }

        @Override
        public UserGroup getUserGroup(UserGroupID groupid) throws ServiceException {
            // Only the root group is known; any other ID gives null.
            if (groupid.equals(rootID)) {
                return root;
            }
            return null;
        }

        @Override
        public UserGroup getUserGroupByName(String name) throws ServiceException {
            return null;
        }

        @Override
        public List<UserGroup> getUserGroupsByQuery(Query query) throws ServiceException {
            return null;
        }

        @Override
        public List<User> getUsersByQuery(Query query) throws ServiceException {
            return null;
        }
    }

    /**
     * getProducers ignores the request and the candidates and returns its own list object. Later
     * addProducer and removeLastProducer calls therefore also change any reference already handed
     * out.
     */
    public static class MyDistributionProvider implements DistributionProvider {
        private final List<DistribEndPoint> myProducers = new ArrayList<DistribEndPoint>();

        public List<DistribEndPoint> chooseTargets(Order order, List<DistribEndPoint> potentialTargets) {
            return null;
        }

        @Override
        public List<DistribEndPoint> getProducers(MarketDataRequest marketDataRequest,
                List<DistribEndPoint> potentialProducers) {
            return myProducers;
        }

        @Override
        public List<DistribEndPoint> getQuoters(RequestForQuote requestForQuote) {
            return null;
        }

        public void addProducer(DistribEndPoint distribEndPoint) {
            myProducers.add(distribEndPoint);
        }

        /**
         * The list must not be empty; on an empty list ArrayList.remove(-1) throws
         * IndexOutOfBoundsException.
         */
        public void removeLastProducer() {
            myProducers.remove(myProducers.size() - 1);
        }
    }

    /**
     * Provides the directory, instrument and node services, itself as peering controller, and a
     * distribution provider that stays null until setDistribProvider. Every other getter returns
     * null.
     */
    protected static class MyIBusRegistry implements IBusRegistry, PeeringController {
        protected final MyDirectoryProvider directoryProvider = new MyDirectoryProvider();
        protected final MyInstrumentProvider instrumentProvider = new MyInstrumentProvider();
        /**
         * Named after the runtime class, so a subclass supplies its own simple name.
         */
        protected final MyNodeController nodeController = new MyNodeController(getClass().getSimpleName());
        /**
         * Null until a test installs one, so requests without a distribution fall back to whatever
         * the engine does without a provider.
         */
        protected MyDistributionProvider distributionProvider = null;

        public AggregationController getAggregationController() {
            return null;
        }

        public AuthenticationProvider getAuthenticationProvider() {
            return null;
        }

        @Override
        public DirectoryProvider getDirectoryProvider() {
            return directoryProvider;
        }

        @Override
        public DistributionProvider getDistributionProvider() {
            return distributionProvider;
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
            return instrumentProvider;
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
         * Reports every user as connected.
         */
        @Override
        public boolean isUserConnected(UserID userID) {
            return true;
        }

        /**
         * Messages sent through the registry are dropped; only the fixture's own sendMessage
         * records anything.
         */
        public void sendMessage(Message message) {
        }

        @Override
        public NodeController getNodeController() {
            return nodeController;
        }

        public UserStatusList getUserStatus(UserStatusListRequest userStatusListRequest) {
            return null;
        }

        public TxnController getTxnController() {
            return null;
        }

        /**
         * Only replaces the field; tests then call setIBusRegistry on the engine again.
         */
        public void setDistribProvider(MyDistributionProvider distributionProvider) {
            this.distributionProvider = distributionProvider;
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
     * A node that always reports itself synchronized and active, with auto-detect, guaranteed
     * delivery and backup storage all off. Its name is fixed at construction.
     */
    static class MyNodeController implements NodeController {
        private final String nodeName;

        /**
         * Create a new instance of MyNodeController
         */
        public MyNodeController(String nodeName) {
            super();
            this.nodeName = nodeName;
        }

        @Override
        public boolean isSynchronized() {
            return true;
        }

        @Override
        public boolean isActive() {
            return true;
        }

        public boolean isAutoDetectActive() {
            return false;
        }

        public String getName() {
            return nodeName;
        }

        public boolean isGuaranteedDeliveryEnabled() {
            return false;
        }

        public boolean isBackupStorageEnabled() {
            return false;
        }
    }
}
