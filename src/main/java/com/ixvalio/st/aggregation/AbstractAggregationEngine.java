/*
 * Base class for market data aggregation engines. It turns client market data requests into
 * per-venue subscriptions and cancels, merges incoming book and delta entries into per-venue entry
 * lists, and routes the resulting snapshots and reports either to an in-process MarketListener
 * through a thread pool or onto the bus. Shared state is three lookups: aggregations by
 * instrument, aggregations by instrument and liquidity provider, and the last snapshot per
 * instrument and provider. Venue halt, restore and restate events walk these lookups to cancel,
 * clean or resend subscriptions. Call setIBusRegistry, the static usersManager and start() before
 * requests flow; stop() shuts the notifier pool down.
 */
package com.ixvalio.st.aggregation;

import com.ixvalio.exception.IxvaLioException;
import com.ixvalio.ibus.IBusRegistry;
import com.ixvalio.ibus.IBusRegistryAware;
import com.ixvalio.ibus.aggregation.Aggregation;
import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.aggregation.AggregationFactory;
import com.ixvalio.ibus.aggregation.AggregationRequestInfo;
import com.ixvalio.ibus.aggregation.AggregationScopeDefinerFactory;
import com.ixvalio.ibus.aggregation.FixedMDReqIDProvider;
import com.ixvalio.ibus.aggregation.IncomingMarketDataEntryEnricher;
import com.ixvalio.ibus.aggregation.MDReqIDProvider;
import com.ixvalio.ibus.aggregation.MarketDataAggregationSender;
import com.ixvalio.ibus.aggregation.MarketDataEntryImpl;
import com.ixvalio.ibus.config.ClusterConfiguration;
import com.ixvalio.ibus.config.ConfigurationAware;
import com.ixvalio.ibus.distribution.MarketDataTransformer;
import com.ixvalio.ibus.feed.MarketListener;
import com.ixvalio.ibus.instruments.InstrumentProvider;
import com.ixvalio.ibus.peer.PeeringController;
import com.ixvalio.ibus.replication.NodeController;
import com.ixvalio.ibus.routing.DistributionProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.EndPointType;
import com.ixvalio.messages.fields.MDEntryID;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.MDRequestType;
import com.ixvalio.messages.fields.MarketDepth;
import com.ixvalio.messages.fields.Profile;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.fields.UpdateAction;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.CheckPoint;
import com.ixvalio.messages.structures.Distrib;
import com.ixvalio.messages.structures.DistribEndPoint;
import com.ixvalio.messages.structures.GatewayRestate;
import com.ixvalio.messages.structures.InstrumentStats;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.User;
import com.ixvalio.messages.structures.UserGroup;
import com.ixvalio.messaging.checkpoint.CheckPointProvider;
import com.ixvalio.monitoring.DataMonitor;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.services.BaseInvokationService;
import com.ixvalio.st.common.data.utils.ProfileUtil;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.usermgt.ChannelDistributionServices;
import com.ixvalio.st.usermgt.UsersManager;
import com.ixvalio.util.DateUtil;
import com.ixvalio.util.STTPThreadFactory;
import com.ixvalio.util.concurrent.ConcurrentHashList;
import com.ixvalio.util.concurrent.ConcurrentHashListSet;
import com.ixvalio.util.concurrent.SafeIterator;
import com.ixvalio.util.concurrent.queue.ThrottlingMultiSessionsBlockingQueue;
import com.ixvalio.util.lock.QueuedLocksList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource
abstract public class AbstractAggregationEngine implements AggregationEngine,
		MarketDataAggregationSender, IBusRegistryAware, ConfigurationAware {

	/**
	 * getName() is abstract and runs here during construction, before any subclass fields are set,
	 * so subclass implementations must not depend on their own instance fields.
	 */
	protected final Logger log = LoggerFactory.getLogger(getName());
	protected final Logger logMDSubscriptions = LoggerFactory.getLogger(getName() + "MDSubscriptions");

	/**
	 * Per-instrument locks used by acquireInstrument and releaseInstrument; the 10000 argument is
	 * the queueing limit that turns into a timeout there.
	 */
	private final QueuedLocksList locks = new QueuedLocksList(10000L);

	/**
	 * Static, so every engine in the JVM draws from one counter; normalizeMarketDataEntry uses it
	 * both as the entry sequence number and as the suffix of generated MDEntryIDs.
	 */
	protected final static AtomicLong mdEntrySeqNum = new AtomicLong();

	/**
	 * Static and public, assigned from outside; getLPEndPoints, getDistrib, haltMarketData and
	 * restoreMarketData dereference it, so it must be set before any of them run.
	 */
	public static UsersManager usersManager;

	/**
	 * Joins the sender id and the sequence number when normalizeMarketDataEntry builds a missing
	 * MDEntryID.
	 */
	protected static final String MDENTRYID_SEPARATOR = "#";

	/**
	 * Outbound channel for requests, cancels, reports and snapshots that do not go to a local
	 * MarketListener.
	 */
	protected BaseInvokationService baseInvokationService;
	protected PeeringController peeringController;

	/**
	 * Only an active node sends reports and feedback snapshots on the bus; see the isActive checks
	 * below.
	 */
	protected NodeController nodeController;
	/**
	 * When null, getLPEndPoints expands the request distrib directly instead of asking for
	 * producers.
	 */
	protected DistributionProvider distributionProvider;
	protected InstrumentProvider instrumentProvider;

	//if true custom fields of the aggregation are forwarded as is to downstream request
	//therefore can be overwritten by downstream aggregation scope.
	private boolean cascadeRequestCustomFields;

	//if true, downstream request carries a distrib targeting the venue
	private boolean cascadeRequestDistrib;

	/**
	 * Filled from the cluster configuration in setClusterConfiguration.
	 */
	protected String nodeName;

	/**
	 * When false, getInstrumentStatsForDistrib returns null instead of a list.
	 */
	protected boolean collectInstrumentStats = true;
	protected AggregationFactory aggregationFactory;
	protected MarketDataTransformer marketDataTransformer;

	protected AggregationScopeDefinerFactory aggregationScopeDefinerFactory = new DefaultAggregationScopeDefinerFactory();

	/**
	 * Last step of normalizeMarketDataEntry; a replacement set through setMarketDataEntryEnricher
	 * sees every normalized entry.
	 */
	private IncomingMarketDataEntryEnricher marketDataEntryEnricher = new DefaultIncomingMarketDataEntryEnricher();

	/**
	 * Keeps the MDReqID of each instrument and venue subscription so a later cancel can reuse it;
	 * cleared on start and stop.
	 */
	private MDReqIDProvider mdReqIDProvider = new FixedMDReqIDProvider();

	/**
	 * Avoid this cache to be unsynchronized !!! Sync keys are aggregationsBySecAndLps or aggregationsBySecID
	 * depending on operations
	 */
	protected final ConcurrentHashListSet<UserID, SecurityDefinition> contributionsByLp = new ConcurrentHashListSet<UserID, SecurityDefinition>();

	/**
	 * Sync key. Put here every Aggregation containing a LightInstrument.
	 * Aggregations can be wrapped several time in the map. Each wrapping is done per-lp.
	 */
	protected final Map<SecurityID, ConcurrentHashList<UserID,Aggregation>> aggregationsBySecAndLps = new ConcurrentHashMap<>();

	/**
	 * Maintain this map synchronized using aggregationsBySecID sync key.
	 */
	protected final Map<SecurityID, ConcurrentMap<UserID, MarketDataSnapshot>> lastValuesCache = new ConcurrentHashMap<>();

	/**
	 * Sync key. Put here every Aggregation containing a full Instrument.
	 */
	protected final ConcurrentHashList<SecurityID, Aggregation> aggregationsBySecID = new ConcurrentHashList<SecurityID, Aggregation>();

	/**
	 * Built lazily on the first request that has no distrib; it targets the root user group with a
	 * MANUAL end point and is then attached to such requests.
	 */
	private Distrib defaultDistrib;

	/**
	 * Null until start() runs with a thread count other than -1; stop() only shuts it down if it
	 * exists.
	 */
	private ThreadPoolExecutor marketListenerNotifiers;
	/**
	 * Defaults to the number of available processors; -1 turns the notifier pool off in start().
	 */
	private int marketListenerNotifierThreadCount = Runtime.getRuntime().availableProcessors();

	/**
	 * Times each MarketListener.onMarketDataSnapshot call made by the queue's process method.
	 */
	protected final static LatencyMonitor mdSnapshotLatencyMonitor = Monitor.getLatencyMonitor("MarketListener_onMarketDataSnapshotProcessingLatency");
	protected final static LatencyMonitor transformerLatencyMonitor = Monitor.getLatencyMonitor("MarketDataTransformer_transformProcessingLatency");
	/**
	 * Times only the DistributionProvider.getProducers call in getLPEndPoints.
	 */
	private final static LatencyMonitor distribProviderProducersLatencyMonitor = Monitor.getLatencyMonitor("DistributionProvider_getProducersProcessingLatency");

	protected final static DataMonitor mdrDataMonitor = Monitor.getDataMonitor("MarketDataRequestNumber");
	protected final static DataMonitor cmdrDataMonitor = Monitor.getDataMonitor("CancelMarketDataRequestNumber");

	protected abstract String getName();

	@Override
	public void start() {
		// The pool is fixed-size, core equals max, and uses marketListenerQueue as its work queue,
		// so snapshots handed to that queue are run by these threads.
		if (marketListenerNotifierThreadCount != -1) {
			marketListenerNotifiers = new ThreadPoolExecutor(
					marketListenerNotifierThreadCount,
					marketListenerNotifierThreadCount, 0, TimeUnit.MILLISECONDS,
					marketListenerQueue,
					new STTPThreadFactory("MarketListenerNotifier"));
			// Core threads start now rather than on the first task, so the first snapshots do not
			// wait for thread creation.
			marketListenerNotifiers.prestartAllCoreThreads();

			// Subscription ids from a previous run are forgotten only when the pool is enabled.
			mdReqIDProvider.clear();
			log.info("Starting MarketListenerNotifiers with a thread pool size="
					+ marketListenerNotifierThreadCount);
		} else {
			log.info("MarketListenerNotifiers deactivated.");
		}
	}

	@Override
	public void stop() {
		// start() may have left the pool null when the thread count was -1.
		if (marketListenerNotifiers != null) {
			marketListenerNotifiers.shutdown();
		}
		mdReqIDProvider.clear();
	}

	/**
	 * Resolves which liquidity providers a request should be aggregated from. Example: if the
	 * distrib expands to U1 (provider), U2 (provider and the request's sender sub) and U3 (other
	 * profile), the result is {U1}. A request without end points is given the shared default
	 * distrib as a side effect.
	 */
	protected Set<UserID> getLPEndPoints(MarketDataRequest mdr) {
		
		Set<UserID> lpEndPoints = new HashSet<UserID>();
		List<DistribEndPoint> distribEndPoints;

		if (distributionProvider!=null) {
			
			// Mutates the request so later steps, including getProducers, see the root-group
			// distrib.
			if (mdr.getDistrib()==null ||  mdr.getDistrib().getEndPointCount()==0) {
				if (defaultDistrib==null) {
					UserGroup rootUserGroup = usersManager.getRootUserGroup();
					DistribEndPoint endPoint = STMessageFactory.newDistribEndPoint(rootUserGroup.getUserGroupID(), EndPointType.MANUAL());
					defaultDistrib = STMessageFactory.newDistrib();
					defaultDistrib.addEndPoint(endPoint);
				}
				mdr.setDistrib(defaultDistrib);
			}
			
			List<DistribEndPoint> listDibEndPt = mdr.getDistrib().getEndPoints();
			List<DistribEndPoint> producers = null;
			distribProviderProducersLatencyMonitor.start();
			try {
				producers = distributionProvider.getProducers(mdr, listDibEndPt);				
			} finally {
				distribProviderProducersLatencyMonitor.stop();
			}

			// Group end points are expanded into individual parties before the profile filter
			// below.
			distribEndPoints = ChannelDistributionServices.expandParties(producers);
		} else {
			distribEndPoints = ChannelDistributionServices.expandParties(getDistrib(mdr).getEndPoints());
		}
		
		UserID senderSubID = mdr.getMessageRouting().getSenderSubID();

		for (int i=0;i<distribEndPoints.size();i++) {                                                                                                                               	
			UserID userID = (UserID) distribEndPoints.get(i).getPartyID();
			// The sender is never counted as one of its own providers; a null sender sub excludes
			// nobody.
			if (senderSubID==null || !senderSubID.equals(userID)) {
				// usersManager.getUser is expected to return a user for every expanded party,
				// since its profile is read without a null check.
				User user = usersManager.getUser(userID);
				if (ProfileUtil.isProfileLiquidityProvider(user.getProfile())) {
					lpEndPoints.add(userID);
				}
			}
		}
		return lpEndPoints;
	}

	/**
	 * Unlike getLPEndPoints, this builds a fresh root-group distrib on each call and does not
	 * attach it to the request.
	 */
	protected Distrib getDistrib(MarketDataRequest mdr) {

		Distrib distrib = mdr.getDistrib();
	    if(distrib==null || distrib.getEndPointCount()==0){
            UserGroup rootGroup = usersManager.getRootUserGroup();
            DistribEndPoint endPoint = STMessageFactory.newDistribEndPoint(rootGroup.getUserGroupID(), EndPointType.MANUAL());
            distrib = STMessageFactory.newDistrib();
            distrib.addEndPoint(endPoint);
	    }

	    return distrib;
	}

	/**
	 * An entry that already names a client keeps it; only an entry without one takes onBehalf.
	 */
	protected static void setClient(UserID onBehalf, MarketDataEntry marketDataEntry) {
		UserID marketDataClientName = marketDataEntry.getClient();
		UserID localBehalf = marketDataClientName != null ? marketDataClientName : onBehalf;
		marketDataEntry.setClient(localBehalf);
	}

	/**
	 * Returns the first aggregation of the instrument whose corresponds() accepts this request and
	 * provider set, or null when none does.
	 */
	protected final Aggregation lookForAnExistingAggregation(SecurityID securityID, MarketDataRequest mdr, Set<UserID> lpEndPoints){

		SafeIterator<Aggregation> safeReadIterator = aggregationsBySecID.safeReadIterator(securityID);
		try {
			for (Aggregation value : safeReadIterator) {
				if (value.corresponds(mdr,lpEndPoints)) {
					return value;
				}
			}
		} finally {
			// Runs even on the early return inside the loop, so the read iterator is always
			// released.
			safeReadIterator.close();
		}
		return null;
	}

	/**
	 * Per-instrument lock with a 10000 ms queueing limit. Interruption or timeout becomes a
	 * IxvaLioException, so callers must not call releaseInstrument when this throws.
	 */
	protected final void acquireInstrument(SecurityID instrId) {
		// acquire is outside any try that releases, so callers call acquire before their try and
		// release in its finally, as cleanMarketForLP does.
		try {
			locks.acquire(instrId);
		} catch (InterruptedException e) {
			log.error("Cannot acquire instrument #" + instrId, e);
			throw new IxvaLioException(e);
		} catch (TimeoutException e) {
			log.error("Cannot acquire instrument #" + instrId, e);
			throw new IxvaLioException(e);
		}
	}

	/**
	 * Only valid after a successful acquireInstrument on the same id.
	 */
	protected final void releaseInstrument(SecurityID instrId) {
		locks.release(instrId);
	}

	@Override
	public void setBaseInvokationService(BaseInvokationService baseInvokationService) {
		this.baseInvokationService = baseInvokationService;
	}

	/**
	 * The four collaborators are fetched once here; methods that use them assume this ran first.
	 */
	@Override
	public void setIBusRegistry(IBusRegistry registry) {
		peeringController = registry.getPeeringController();
		distributionProvider = registry.getDistributionProvider();
		nodeController = registry.getNodeController();
		instrumentProvider = registry.getInstrumentProvider();
	}


	/**
	 * A transformer returning null drops the snapshot entirely. With a listener, a clone is queued
	 * keyed by the request info; otherwise the snapshot goes on the bus only when feedback was
	 * requested and this node is active.
	 */
	public void sendMarketDataSnapshot(AggregationRequestInfo requestInfo, MarketDataSnapshot mds) {

		MarketDataSnapshot modifiedMDS = transformIfRequired(mds);
		if (modifiedMDS == null) {
			return;
		}

		if (MarketTracker.isActive()) {
			MarketTracker.trackMarketDataSnapshot(modifiedMDS);
		}

		MarketListener marketListener = requestInfo.getMarketListener();
		if (marketListener!=null){
			// The clone is queued rather than the transformed snapshot itself, so the queued copy
			// is not affected by later changes to modifiedMDS by the caller.
			marketListenerQueue.execute(modifiedMDS.clone(), requestInfo, null);
		} else {
			if (requestInfo.getMarketChangeFeedbackEnabled() &&
					nodeController.isActive()) {
				baseInvokationService.sendMessage(modifiedMDS);
			}
		}
	}

	/**
	 * Without a transformer the same instance is returned; with one, the result may be a different
	 * object or null.
	 */
	protected MarketDataSnapshot transformIfRequired(MarketDataSnapshot mds) {
		MarketDataSnapshot modifiedMDS;
		if (marketDataTransformer==null) {
			modifiedMDS = mds;
		} else {
			transformerLatencyMonitor.start();
			try {
				modifiedMDS = marketDataTransformer.transform(mds);
			} finally {
				transformerLatencyMonitor.stop();
			}
		}
		return modifiedMDS;
	}

	/**
	 * Nothing is sent when the venue is not connected; onUserRestate and restoreMarketData call
	 * this again once the venue is back. The request asks for full depth with feedback enabled and
	 * is addressed to the venue only.
	 */
	protected void sendMarketDataRequestToVenue(Aggregation aggregation, UserID venueID, List<CheckPoint> lstCP) {
		if (peeringController.isUserConnected(venueID)) {

			SecurityDefinition secDef = aggregation.getLightSecurityDefinition();
			SecurityID secID = secDef.getSecurityID();

			MarketDataRequest mdr = STMessageFactory.newMarketDataRequest(secDef);
			// The provider records this id for the instrument and venue pair so
			// sendCancelMarketDataRequestToVenue can retrieve it.
			mdr.setMDReqID(mdReqIDProvider.newMDReqID(secID, venueID));
			mdr.setMarketDepth(MarketDepth.FULL);
			mdr.setMarketChangeFeedbackEnabled(true);
			mdr.getMessageRouting().setTargetSubID(venueID);

			//By default do not cascade distribution
			if (cascadeRequestDistrib) {
				Distrib distrib = STMessageFactory.newDistrib();
				DistribEndPoint distribEndPoint = STMessageFactory.newDistribEndPoint(venueID, EndPointType.MANUAL());
				distrib.addEndPoint(distribEndPoint);
				mdr.setDistrib(distrib);
			}

			//By default do not cascade fields
			if (cascadeRequestCustomFields) {
				for (Map.Entry<String, Object> cf : aggregation.getMdrCustomFields()) {
					mdr.forceCustomField(cf.getKey(), cf.getValue());
				}
			}

			if (logMDSubscriptions.isInfoEnabled()) {
				logMDSubscriptions.info("Subscribing to "+secID + " / " + venueID + " (" + mdr.getMDReqID() + ")");
			}

			// A null checkpoint list is passed by several callers here.
			CheckPointProvider.getInstance().copyCheckPoints(lstCP, mdr);
			baseInvokationService.sendMessage(mdr);
		}
	}

	/**
	 * Cancels only a subscription whose MDReqID the provider still holds, and removing it means a
	 * second cancel for the same pair sends nothing.
	 */
	protected void sendCancelMarketDataRequestToVenue(SecurityDefinition secDef, UserID venueID, List<CheckPoint> lstCP) {
		if (peeringController.isUserConnected(venueID)) {
			SecurityID secID = secDef.getSecurityID();
			MDReqID mdReqID = mdReqIDProvider.removeMDReqID(secID, venueID);
			// A null id means no subscription id is held for this instrument and venue, so no
			// cancel is sent.
			if (mdReqID == null) {
				return;
			}

			CancelMarketDataRequest cmdr = STMessageFactory.newCancelMarketDataRequest(secDef);
			cmdr.setMDReqID(mdReqID);
			cmdr.getMessageRouting().setTargetSubID(venueID);

			if (logMDSubscriptions.isInfoEnabled()) {
				logMDSubscriptions.info("Un-subscribing from "+secDef.getSecurityID()+ " / " + venueID + " (" + cmdr.getMDReqID() + ")");
			}

			CheckPointProvider.getInstance().copyCheckPoints(lstCP, cmdr);
			baseInvokationService.sendMessage(cmdr);
		}
	}

	/**
	 * Report built from stored request info: it is addressed back to the original requester, sent
	 * from the target of the original request, carries the conflation settings and custom fields
	 * of the request, and goes to the local listener when one exists, or else on the bus from an
	 * active node only.
	 */
	protected void sendMarketDataReport(AggregationRequestInfo requestInfo, String reason, Status status, List<CheckPoint> lstCP) {
		final MarketDataReport report = STMessageFactory.newMarketDataReport(requestInfo.getSecurityDefinition(), requestInfo.getMDReqID());
		report.getMessageRouting().setTargetSubID(requestInfo.getSenderSubID());
		report.getMessageRouting().setSenderSubID(requestInfo.getMarketDataRequest().getMessageRouting().getTargetSubID());
		report.setConflationEnabled(requestInfo.getMarketDataConflationEnabled());
		report.setConflationPeriod(requestInfo.getMarketDataConflationPeriod());
		report.setReason(reason);
		report.setStatus(status);
		report.setRequestType(MDRequestType.CMDR());

		for (Map.Entry<String, Object> cf : requestInfo.getMdrCustomFields()) {
			report.forceCustomField(cf.getKey(), cf.getValue());
		}

		CheckPointProvider.getInstance().copyCheckPoints(lstCP, report);

		if(requestInfo.getMarketListener()==null){
			if (nodeController.isActive()) {
				baseInvokationService.sendMessage(report);
			}
		}
		else{
			requestInfo.getMarketListener().onMarketDataReport(report);
		}
	}

	/**
	 * Report answering a cancel; sender and target of the cancel are swapped so it returns to
	 * whoever sent the cancel.
	 */
	protected void sendMarketDataReport(CancelMarketDataRequest cmdr, String reason, Status status, MarketListener marketListener) {
		final MarketDataReport report = STMessageFactory.newMarketDataReport(cmdr.getSecurityDefinition(), cmdr.getMDReqID());
		report.getMessageRouting().setTargetSubID(cmdr.getMessageRouting().getSenderSubID());
		report.getMessageRouting().setSenderSubID(cmdr.getMessageRouting().getTargetSubID());
		report.setReason(reason);
		report.setStatus(status);
		report.setRequestType(MDRequestType.CMDR());

		CheckPointProvider.getInstance().copyCheckPoints(cmdr, report);

		if(marketListener==null){
			if (nodeController.isActive()) {
				baseInvokationService.sendMessage(report);
			}
		}
		else{
			marketListener.onMarketDataReport(report);
		}
	}

	/**
	 * Report answering a market data request, tagged MDR and carrying the request's custom fields
	 * and checkpoints.
	 */
	protected void sendMarketDataReport(MarketDataRequest mdr, String reason, Status status, MarketListener marketListener) {
		final MarketDataReport report = STMessageFactory.newMarketDataReport(mdr.getSecurityDefinition(), mdr.getMDReqID());
		report.getMessageRouting().setTargetSubID(mdr.getMessageRouting().getSenderSubID());
		report.getMessageRouting().setSenderSubID(mdr.getMessageRouting().getTargetSubID());
		report.setReason(reason);
		report.setStatus(status);
		report.setRequestType(MDRequestType.MDR());
		report.copyCustomFieldsFrom(mdr);

		CheckPointProvider.getInstance().copyCheckPoints(mdr, report);

		if(marketListener==null){
			if (nodeController.isActive()) {
				baseInvokationService.sendMessage(report);
			}
		}
		else{
			marketListener.onMarketDataReport(report);
		}
	}

	/**
	 * Once the aggregation has no request info left, it is dropped from each of its providers, and
	 * a provider left with no aggregation for this instrument gets a cancel. While request info
	 * remains, nothing changes.
	 */
	protected void removeRequestFromExecAuthorities(Aggregation aggregation, AggregationRequestInfo requestInfo) {
		ConcurrentHashList<UserID, Aggregation> requestInfosByExecAuthority = aggregationsBySecAndLps.get(requestInfo.getSecurityID());
		if (requestInfosByExecAuthority == null) {
			return;
		}
		for (UserID lp : aggregation.getLpSet()) {
			if (aggregation.isAggregationRequestInfoEmpty()) {
				requestInfosByExecAuthority.remove(lp, aggregation);
				if (requestInfosByExecAuthority.isEmpty(lp)) {
					sendCancelMarketDataRequestToVenue(requestInfo.getSecurityDefinition(), lp, null);
				}
			}
		}
	}

	/**
	 * Halted or unknown users are ignored. For a provider, each instrument that still has an
	 * aggregation for it is subscribed again using the first aggregation in its list.
	 */
	@Override
	public void onUserRestate(User user, GatewayRestate gatewayRestate) {
		if (user==null || user.getHalted()){
			return;
		}

		if (Profile.LIQUIDITY_PROVIDER().equals(user.getProfile())) {
			UserID lpID = user.getUserID();
			for (Map.Entry<SecurityID, ConcurrentHashList<UserID,Aggregation>> entry : aggregationsBySecAndLps.entrySet()) {
				ConcurrentHashList<UserID,Aggregation> aggregationsByLp = entry.getValue();
				if (!aggregationsByLp.isEmpty(lpID)) {
					// Index 0 is enough because the venue subscription is per instrument and
					// venue, not per aggregation.
					Aggregation aggregation = aggregationsByLp.get(lpID,0);
					// do *not* send subscription on warmup instruments
					if (!instrumentProvider.isWarmupInstrument(aggregation.getSecurityID())){
						sendMarketDataRequestToVenue(aggregation, lpID, null);
					}
				}
			}

			if (log.isInfoEnabled()) {
				log.info("Venue #"+ lpID + " restate");
			}
		}
	}

	/**
	 * Publishes an empty snapshot from the provider only when its last cached snapshot still had
	 * bids or offers, so downstream books drop its prices; the cache entry is removed either way.
	 * The instrument lock is held during both steps.
	 */
	protected void cleanMarketForLP(UserID userID, SecurityDefinition secDef) {
		SecurityID secID = secDef.getSecurityID();
		acquireInstrument(secID);
		// The empty snapshot only has its security definition and sender sub set when it is
		// actually published.
		MarketDataSnapshot emptyMds = STMessageFactory.newMarketDataSnapshot();
		try {
			Map<UserID, MarketDataSnapshot> mdsByLp = lastValuesCache.get(secID);
			if (mdsByLp != null) {
				MarketDataSnapshot lastMDS = mdsByLp.get(userID);
				if (lastMDS!=null) {
					if (lastMDS.getBidEntryCount()!= 0 || lastMDS.getOfferEntryCount()!=0) {
						emptyMds.setSecurityDefinition(secDef);
						emptyMds.getMessageRouting().setSenderSubID(userID);
						// The snapshot is routed through the normal onMarketDataSnapshot path,
						// with the provider as sender sub.
						onMarketDataSnapshot(emptyMds);
					}
					mdsByLp.remove(userID);
				}
			}
		} finally {
			releaseInstrument(secID);
		}
	}

	/**
	 * Only provider users act. A null securityID means every instrument where the provider has
	 * aggregations; each gets a cancel followed by a market clean.
	 */
	@Override
	public void haltMarketData(UserID userID, SecurityID securityID, String reason) {
		User user = usersManager.getUser(userID);
		if (user == null) {
			return;
		}

		if (Profile.LIQUIDITY_PROVIDER().equals(user.getProfile())) {
			if (securityID==null) {
				for (Map.Entry<SecurityID, ConcurrentHashList<UserID,Aggregation>> entry : aggregationsBySecAndLps.entrySet()) {
					SecurityID secID = entry.getKey();
					if (!entry.getValue().isEmpty(userID)) {
						SecurityDefinition secDef = STMessageFactory.newSecurityDefinition(secID);
						// The cancel goes first, then the cleanup; cleanMarketForLP still runs
						// when the venue is disconnected and no cancel is sent.
						sendCancelMarketDataRequestToVenue(secDef, userID, null);
						cleanMarketForLP(userID, secDef);
					}
				}
			} else {
				ConcurrentHashList<UserID, Aggregation> aggregationsByLps = aggregationsBySecAndLps.get(securityID);
				if (aggregationsByLps == null) {
					return;
				}

				if (!aggregationsByLps.isEmpty(userID)) {
					SecurityDefinition secDef = STMessageFactory.newSecurityDefinition(securityID);
					sendCancelMarketDataRequestToVenue(secDef, userID, null);
					cleanMarketForLP(userID, secDef);
				}
			}
		}
	}

	/**
	 * Mirror of haltMarketData: a null securityID resubscribes the provider on every instrument
	 * where it has aggregations, otherwise only on the given one.
	 */
	@Override
	public void restoreMarketData(UserID userID, SecurityID securityID) {
		User user = usersManager.getUser(userID);
		if (user == null) {
			return;
		}

		if (Profile.LIQUIDITY_PROVIDER().equals(user.getProfile())) {
			if (securityID==null) {
				for (ConcurrentHashList<UserID,Aggregation> aggregationsByLps : aggregationsBySecAndLps.values()) {
					// The list from get() is used without a null check, so this expects an empty
					// list for a provider with no aggregations here.
					List<Aggregation> aggregs = aggregationsByLps.get(userID);
					if (!aggregs.isEmpty()) {
						sendMarketDataRequestToVenue(aggregs.get(0), userID, null);
					}
				}
			} else {
				ConcurrentHashList<UserID, Aggregation> aggregationsByLps = aggregationsBySecAndLps.get(securityID);
				if (aggregationsByLps == null) {
					return;
				}
				List<Aggregation> aggregs = aggregationsByLps.get(userID);
				if (!aggregs.isEmpty()) {
					sendMarketDataRequestToVenue(aggregs.get(0), userID, null);
				}
			}
		}
	}

	@Override
	public void onUserConnection(User aUser) {
		UserID userID = aUser.getUserID();
		log.info("User #" + userID + " connected.");
	}


	/**
	 * Applies an incremental depth update to the previous entries and returns a new list;
	 * previousEntries itself is not modified. Example: previous [A,B,C], updates CHANGE@1 with no
	 * price, DELETE@1, DELETE@2: the change takes B's price, DELETE@1 truncates to [A] and records
	 * 1, DELETE@2 lies past the end and 2 follows 1 in order, and the final check sees 2 equal to
	 * size-1, so no warning.
	 */
	protected List<MarketDataEntry> aggregate(List<MarketDataEntry> newEntries, List<MarketDataEntry> previousEntries, User senderSub,	UserID onBehalf) {

		List<MarketDataEntry>  res = new ArrayList<MarketDataEntry>(previousEntries);

		// With no previous book the updates are a fresh snapshot: deletes are dropped and
		// everything else is appended in arrival order, ignoring depth positions.
		if (previousEntries.isEmpty()){
			for (MarketDataEntry newEntry : newEntries) {
				if (UpdateAction.DELETE() == newEntry.getUpdateAction()) {
					continue;
				}

				normalizeMarketDataEntry(senderSub, onBehalf, (MarketDataEntryImpl)newEntry);
				res.add(newEntry);
			}
			return res;
		}

		int lastDeletePosition = -1;
		for (Iterator<MarketDataEntry> iterator = newEntries.iterator(); iterator.hasNext();) {
			MarketDataEntry newEntry = iterator.next();
			final int depthPosition = newEntry.getDepthPosition();
			if (UpdateAction.CHANGE() == newEntry.getUpdateAction()) {
				// Fields left null in a change are copied from the entry at the same depth in
				// previousEntries, so the position must exist there.
				final MarketDataEntry previousEntry = previousEntries.get(depthPosition);
				if (newEntry.getPrice() == null) {
					newEntry.setPrice(previousEntry.getPrice());
				}
				if (newEntry.getQuantity() == null) {
					newEntry.setQuantity(previousEntry.getQuantity());
				}
				if(newEntry.getInHouseQuantity() == null){
					newEntry.setInHouseQuantity(previousEntry.getInHouseQuantity());
				}

				normalizeMarketDataEntry(senderSub, onBehalf, (MarketDataEntryImpl)newEntry);

				res.set(depthPosition, newEntry);

			} else if (UpdateAction.DELETE() == newEntry.getUpdateAction()) {
				if (depthPosition < res.size()) {
					// A delete at position p removes p and every deeper level, so one delete
					// truncates the book.
					res.subList(depthPosition, res.size()).clear();
					lastDeletePosition = depthPosition;
				}else {
					// Deletes past the current end are expected to name consecutive positions
					// after the previous delete; a gap only logs a warning.
					if (lastDeletePosition != -1 && ++lastDeletePosition != depthPosition) {
						log.warn("Injected incremental mds with delete updateactions were not correctly ordered.");
					}
				}
			} else {
				normalizeMarketDataEntry(senderSub, onBehalf, (MarketDataEntryImpl)newEntry);

				// Any action other than CHANGE or DELETE inserts at its depth position, shifting
				// deeper levels down.
				res.add(depthPosition, newEntry);
			}
		}

		// After deletes, the last deleted position should be the last index of the previous book;
		// otherwise only a warning is logged.
		if ((lastDeletePosition != -1) && (lastDeletePosition != previousEntries.size()-1)) {
			log.warn("Injected incremental mds was not correctly constructed. deletePostion="+lastDeletePosition+" size="+previousEntries.size());
		}

		return res;
	}

	/**
	 * Used on MarketDataEntries which don't have depth-position (eg: trades, CBNotifications and trading sessions).
	 * @return the resultant outgoing list of {@link MarketDataEntry}s
	 */
	protected List<MarketDataEntry> aggregateDelta(List<MarketDataEntry> newEntries, List<MarketDataEntry> previousEntries, User senderSub, UserID onBehalf) {

		// Example: previous entries X and Y. CHANGE for Y with no quantity copies Y's quantity,
		// removes Y and appends the new one, giving [X, Y']. A DELETE for an unknown Z changes
		// nothing, while a CHANGE for an unknown W is appended.
		List<MarketDataEntry>  res = new ArrayList<MarketDataEntry>(previousEntries);

		// Same fresh-snapshot rule as aggregate: without previous entries, deletes are dropped and
		// the rest appended.
		if (previousEntries.isEmpty()){
			for (MarketDataEntry newEntry : newEntries) {

				if (UpdateAction.DELETE() == newEntry.getUpdateAction()) {
					continue;
				}

				normalizeMarketDataEntry(senderSub, onBehalf, (MarketDataEntryImpl)newEntry);
				res.add(newEntry);
			}
			return res;
		}

		for (MarketDataEntry newEntry : newEntries) {

			UpdateAction updateAction = newEntry.getUpdateAction();
			if (UpdateAction.NEW() == updateAction) {
				normalizeMarketDataEntry(senderSub, onBehalf, (MarketDataEntryImpl) newEntry);
				res.add(newEntry);
				continue;
			}

			MDEntryID newMDEntryID = newEntry.getMDEntryID();
			boolean mdeEntryMatch = false;
			// Only the first entry with a matching MDEntryID is changed or removed; the break
			// stops the scan.
			for (Iterator<MarketDataEntry> resIter = res.iterator(); resIter.hasNext();) {
				MarketDataEntry previousEntry = resIter.next();
				if (previousEntry.getMDEntryID().equals(newMDEntryID)) {
					mdeEntryMatch = true;
					if (UpdateAction.CHANGE() == updateAction) {
						if (newEntry.getPrice() == null) {
							newEntry.setPrice(previousEntry.getPrice());
						}
						if (newEntry.getQuantity() == null) {
							newEntry.setQuantity(previousEntry.getQuantity());
						}

						normalizeMarketDataEntry(senderSub, onBehalf, (MarketDataEntryImpl) newEntry);
						resIter.remove();
						// A changed entry moves to the end of the list rather than keeping its
						// position.
						res.add(newEntry);
						break;

					} else if (UpdateAction.DELETE() == updateAction) {
						resIter.remove();
						break;
					}
				}

			}

			// an unknown entry which is not a delete is added as is
			if (!mdeEntryMatch && updateAction != UpdateAction.DELETE()) {
				normalizeMarketDataEntry(senderSub, onBehalf, (MarketDataEntryImpl) newEntry);
				res.add(newEntry);
			}
		}

		return res;
	}

	/**
	 * Add information about trading user, owner, sequenceNumber and MDEntryID
	 * as well as client
	 *
	 */
	protected void normalizeMarketDataEntry(User senderSub, UserID onBehalf, MarketDataEntryImpl newEntry) {

		// Each normalized entry takes a new number, so one update touching three entries uses
		// three consecutive values.
		final long seqNum = mdEntrySeqNum.getAndIncrement();
		final UserID  senderSubID = senderSub.getUserID();

		newEntry.setSequenceNumber(seqNum);
		newEntry.setUser(senderSub);
		newEntry.setOwner(senderSubID);

		if (newEntry.getMDEntryID() == null){
			// A generated id is the sender's UserID text, the separator, then the sequence number,
			// such as <sender>#42; ids already present are kept.
			newEntry.setMDEntryID(MDEntryID.createMDEntryID(senderSubID	+ MDENTRYID_SEPARATOR + String.valueOf(seqNum)));
		}

		// The client is only set when an onBehalf user is given; setClient then keeps any client
		// already on the entry.
		if (onBehalf != null){
			setClient(onBehalf, newEntry);
		}

		if (newEntry.getTimeStamp() == null){
			// Only entries without a time stamp get the current time, so venue-supplied stamps are
			// preserved.
			newEntry.setTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
		}

		marketDataEntryEnricher.enrichMarketDataEntry(newEntry);

	}

	/**
	 * Returns null when stats collection is off, an empty list when nothing is cached for the
	 * instrument, and otherwise one stats record per provider in the set that has a cached
	 * snapshot.
	 */
	public List<InstrumentStats> getInstrumentStatsForDistrib(Set<UserID> distrib, SecurityID secID) {
		if(!collectInstrumentStats){
			return null;
		}
		Map<UserID, MarketDataSnapshot> lastMDSByLP = lastValuesCache.get(secID);
		if(lastMDSByLP==null){
			return Collections.emptyList();
		}
		List<InstrumentStats> instruStatsList = new ArrayList<InstrumentStats>();
		for (UserID lp : distrib) {
			MarketDataSnapshot lastMDS = lastMDSByLP.get(lp);
			if(lastMDS==null){
				continue;
			}
			InstrumentStats instruStats = STMessageFactory.newInstrumentStats(secID);
			// The symbol is read from the cached snapshot's security definition, which must be
			// present.
			instruStats.setSecurityName(lastMDS.getSecurityDefinition().getSymbol());
			instruStats.setExecAuthority(lp);
			instruStats.setHighPx(lastMDS.getHighPx());
			instruStats.setLowPx(lastMDS.getLowPx());
			instruStats.setOpenPx(lastMDS.getOpenPx());
			instruStats.setClosePx(lastMDS.getClosePx());
			instruStats.setNotNullClosePx(lastMDS.getNotNullClosePx());
			instruStats.setLastPx(lastMDS.getLastPx());
			instruStats.setLastSize(lastMDS.getLastSize());
			instruStats.setLastPxDirection(lastMDS.getLastPxDirection());
			instruStats.setLastTradeDate(lastMDS.getLastTradeDate());
			instruStats.setVol(lastMDS.getVol());
			instruStats.setLastNegoSize(lastMDS.getLastNegoSize());
			instruStats.setNegotiationID(lastMDS.getNegotiationID());
			instruStats.setNegotiationState(lastMDS.getNegotiationState());
			instruStats.setLastNegoPxDirection(lastMDS.getLastNegoPxDirection());
			instruStats.copyCustomFieldsFrom(lastMDS);
			instruStatsList.add(instruStats);
		}
		return instruStatsList;
	}

	/**
	 * Per-session queue keyed by request info and drained by the notifier pool created in start().
	 */
	protected final ThrottlingMultiSessionsBlockingQueue<AggregationRequestInfo, MarketDataSnapshot> marketListenerQueue = new ThrottlingMultiSessionsBlockingQueue<AggregationRequestInfo, MarketDataSnapshot>() {

		@Override
		public void process(MarketDataSnapshot message, AggregationRequestInfo requestInfo) {
			// Listener failures are logged and swallowed so a bad listener does not kill the pool
			// thread.
			try {
				MarketListener marketListener = requestInfo.getMarketListener();
				if (marketListener != null) {
					mdSnapshotLatencyMonitor.start();
					try {
						marketListener.onMarketDataSnapshot(message);
					} catch (Throwable e) {
						log.error("", e);
					} finally {
						mdSnapshotLatencyMonitor.stop();
					}
				}
			} catch (Throwable e) {
				log.error("Error while notifying MarketListener", e);
			} finally {
				// Resets the thread's current transaction after each snapshot so state from one
				// listener call is not carried into the next task on the same pooled thread.
				AbstractTransaction.getCurrent().reset();
			}
		}

		@Override
		public void mergeElements(AggregationRequestInfo sessionKey, MarketDataSnapshot oldElement, MarketDataSnapshot newElement) {
			//do nothing
		}
	};

	public void setCascadeRequestCustomFields(boolean cascadeRequestCustomFields) {
		this.cascadeRequestCustomFields = cascadeRequestCustomFields;
	}

	public boolean isCascadeRequestCustomFields() {
		return cascadeRequestCustomFields;
	}

	public void setCascadeRequestDistrib(boolean cascadeRequestDistrib) {
		this.cascadeRequestDistrib = cascadeRequestDistrib;
	}

	public boolean isCascadeRequestDistrib() {
		return cascadeRequestDistrib;
	}

	public void setAggregationScopeDefinerFactory(AggregationScopeDefinerFactory aggregationScopeDefinerFactory) {
		this.aggregationScopeDefinerFactory = aggregationScopeDefinerFactory;
	}

	@ManagedAttribute(description = "Get the number of threads to process MarketDataSnapshots")
	public int getMarketListenerNotifierThreadCount() {
		return marketListenerNotifierThreadCount;
	}

	/**
	 * Only read by start(), so a new value has no effect on a pool that is already running; -1
	 * disables the pool.
	 */
	public void setMarketListenerNotifierThreadCount(int threadCount) {
		this.marketListenerNotifierThreadCount = threadCount;
	}

	public void setAggregationFactory(AggregationFactory aggregationFactory) {
		this.aggregationFactory = aggregationFactory;
	}

	public void setMarketDataEntryEnricher(IncomingMarketDataEntryEnricher marketDataEntryEnricher) {
		this.marketDataEntryEnricher = marketDataEntryEnricher;
	}

	/**
	 * The configuration reaches the MDReqID provider only if it implements ConfigurationAware, and
	 * a provider set later through setMdReqIDProvider does not receive it.
	 */
	@Override
	public void setClusterConfiguration(ClusterConfiguration configuration) {
		nodeName = configuration.getNodeName();
		if (mdReqIDProvider instanceof ConfigurationAware) {
			((ConfigurationAware) mdReqIDProvider).setClusterConfiguration(configuration);
		}
	}

	@ManagedAttribute(description = "When true, populate InstrumentStatsList in published snapshot")
	public boolean isCollectInstrumentStats() {
		return collectInstrumentStats;
	}

	@ManagedAttribute(description = "When true, populate InstrumentStatsList in published snapshot")
	public void setCollectInstrumentStats(boolean collectInstrumentStats) {
		this.collectInstrumentStats = collectInstrumentStats;
	}

	@Override
	public void setMarketDataTransformer(MarketDataTransformer marketDataTransformer) {
		this.marketDataTransformer = marketDataTransformer;
	}

	@Override
	public void resetInstrumentStats(final SecurityID securityID) {
		// Clear the statistics of every cached snapshot, then of every aggregation of the instrument.
		Map<UserID, MarketDataSnapshot> lastMDSByLP = lastValuesCache.get(securityID);
		if(lastMDSByLP!=null){
			for (MarketDataSnapshot lastMDS : lastMDSByLP.values()) {
				if(lastMDS!=null){
					lastMDS.setHighPx(null);
					lastMDS.setLowPx(null);
					lastMDS.setOpenPx(null);
					lastMDS.setClosePx(null);
					lastMDS.setNotNullClosePx(null);
					lastMDS.setLastPx(null);
					lastMDS.setLastSize(null);
					lastMDS.setLastPxDirection(null);
					lastMDS.setLastTradeDate(null);
					lastMDS.setVol(null);
					lastMDS.setLastNegoSize(null);
					lastMDS.setNegotiationID(null);
					lastMDS.setNegotiationState(null);
					lastMDS.setLastNegoPxDirection(null);
					lastMDS.setTradeInformations(null);
				}
			}
		}
		// The aggregations of the instrument are then reset under a read iterator that is closed
		// even if a reset throws.
		SafeIterator<Aggregation> safeReadIterator = aggregationsBySecID.safeReadIterator(securityID);
		try {
			for (Aggregation aggregation : safeReadIterator) {
				aggregation.resetInstrumentStats();
			}
		} finally {
			safeReadIterator.close();
		}
	}

	/**
	 * Replaces the provider and with it every stored subscription id, so cancels for subscriptions
	 * made with the old provider will find no id.
	 */
	public void setMdReqIDProvider(MDReqIDProvider mdReqIDProvider) {
		this.mdReqIDProvider = mdReqIDProvider;
	}

}
