/*
 * Connects end users who subscribe to market data per security with the source users that publish
 * it. A user request becomes a cached per-request snapshot with an assigned calculation group, and
 * every active source is subscribed to the security when no source subscription exists for it yet.
 * Each source snapshot is stored as that source's latest; the distribution provider picks the
 * target users. The snapshot is transformed once per calculation group on one pool, then copied
 * into each matching user snapshot and sent on a second pool keyed by user. All state lives in
 * perSecData keyed by security, and per-source, per-group reference counts decide when a cached
 * transformed snapshot is dropped.
 */
package com.ixvalio.st.aggregation;

import com.ixvalio.ibus.IBusRegistry;
import com.ixvalio.ibus.IBusRegistryAware;
import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.distribution.CalculationGroup;
import com.ixvalio.ibus.distribution.CalculationGroupListener;
import com.ixvalio.ibus.distribution.CalculationGroupProvider;
import com.ixvalio.ibus.distribution.MarketDataCalculationTransformer;
import com.ixvalio.ibus.distribution.MarketDataDistributionProvider;
import com.ixvalio.ibus.distribution.MarketDataTransformer;
import com.ixvalio.ibus.feed.MarketListener;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.DepthType;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.MDRequestType;
import com.ixvalio.messages.fields.MarketDepth;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.fields.Trigger;
import com.ixvalio.messages.fields.UserGroupID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.GatewayRestate;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.User;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.services.BaseInvokationService;
import com.ixvalio.util.STTPThreadFactory;
import com.ixvalio.util.concurrent.queue.MultiSessionsBlockingQueue;
import com.ixvalio.util.concurrent.queue.ThrottlingMultiSessionsBlockingQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * The ManagedAttribute getters and setters below are exposed through Spring's JMX export.
 */
@ManagedResource
public class DefaultDistributorEngine implements AggregationEngine, IBusRegistryAware, CalculationGroupListener {
	protected static Logger log = LoggerFactory.getLogger("DefaultDistributorEngine");
	
	protected IBusRegistry registry;
	protected BaseInvokationService baseInvokationService;
	
	/**
	 * Group IDs whose members count as sources: a user is a source when its parent ID is in this
	 * set. Only setSourceGroupIDs fills it, and it only adds.
	 */
	private final Collection<UserGroupID> sourceGroupIDs = new HashSet<>();
	/**
	 * Required before start; picks the sources for a new user request and the target users for
	 * each incoming source snapshot.
	 */
	protected MarketDataDistributionProvider distributionProvider;
	/**
	 * Required before start; assigns and unassigns a request's calculation group and is told about
	 * user connections and disconnections.
	 */
	protected CalculationGroupProvider calculationGroupProvider;
	/**
	 * Optional; when null, the source snapshot itself is used for every calculation group instead
	 * of a transformed clone.
	 */
	private MarketDataCalculationTransformer marketDataCalculationTransformer;
	/**
	 * Optional final per-user transformation, applied after a subscription's snapshot is updated;
	 * its result is what gets sent.
	 */
	private MarketDataTransformer marketDataTransformer;
	
	/**
	 * Initial capacity of the bid and offer lists created for each new user snapshot.
	 */
	protected int initialDepthCapacity = 3;
	/**
	 * An info line is logged each time the received-snapshot count is a multiple of this value. It
	 * must not be zero while info logging is on, because the remainder by zero throws.
	 */
	protected int moduloDisplay = 100_000;
	/**
	 * When set, appended after "@" to the request IDs of source subscriptions.
	 */
	private String mdReqIDSuffix;
	private String jmxDomain;
	private int throttlingThreshold = 3;
	private int maxJMXRegisteredSessionCount = 30;

    
	/**
	 * Static latency monitors shared by all instances; each one brackets calls to one pluggable
	 * component with start and stop.
	 */
	protected static final LatencyMonitor sourceLatencyMonitor = Monitor.getLatencyMonitor("MarketDataDistributionProvider_getSourceProcessingLatency");
	protected static final LatencyMonitor calculationTransformerLatencyMonitor = Monitor.getLatencyMonitor("MarketDataCalculationTransformer_transformProcessingLatency");
	protected static final LatencyMonitor marketDataDistributionLatencyMonitor = Monitor.getLatencyMonitor("MarketDataDistributionProvider_getDistributionProcessingLatency");
	protected static final LatencyMonitor assignGroupLatencyMonitor = Monitor.getLatencyMonitor("CalculationGroupProvider_assignGroupProcessingLatency");
	protected static final LatencyMonitor unassignGroupLatencyMonitor = Monitor.getLatencyMonitor("CalculationGroupProvider_unassignGroupProcessingLatency");
	protected static final LatencyMonitor transformerLatencyMonitor = Monitor.getLatencyMonitor("MarketDataTransformer_transformProcessingLatency");
    
	/**
	 * One user subscription, keyed in EngineData by user and request ID. Its snapshot is rewritten
	 * in place for every update. updateAndSendUserSnapshot, onCalculationGroupChanged and
	 * snapshotMarket synchronize on the UserData object around it.
	 */
	protected static class UserData {
		/**
		 * Outgoing snapshot of this subscription. Its target is the user, and its MDReqID and
		 * conflation settings stay on it across updates. Its sender is set from the last snapshot
		 * copied into it.
		 */
		protected final MarketDataSnapshot mds;
		/**
		 * Custom fields of the user's request, copied onto every outgoing snapshot, onto cancels
		 * built by haltMarketData and onto rebuilt requests.
		 */
		protected final StructureInterface requestFields = STMessageFactory.newCustomMessage(null);
		/**
		 * Not final because onCalculationGroupChanged replaces it. It may be null when the
		 * provider assigned none, and transformAndCacheMarketDataSnapshot returns null for a null
		 * group.
		 */
		protected CalculationGroup calculationGroup;
		public UserData(MarketDataSnapshot mds, CalculationGroup calculationGroup, StructureInterface fields) {
			this.mds = mds;
			this.calculationGroup = calculationGroup;
			requestFields.copyCustomFieldsFrom(fields);
		}
	}
	
	/**
	 * All state kept for one security.
	 */
	protected static class EngineData {
        /**
         * Requesting user to request ID to subscription. An emptied user map is removed on cancel
         * unless PROPAGATE is false, and the whole EngineData goes once this map is empty.
         */
        final protected ConcurrentMap<UserID, ConcurrentMap <MDReqID, UserData>> userData = new ConcurrentHashMap<>();
        /**
         * Subscription sent to each source for this security. Its presence means the source is
         * already subscribed, so no second request is sent.
         */
        final protected ConcurrentMap<UserID, MarketDataRequest> sourceRequests = new ConcurrentHashMap<>();
        /**
         * Latest snapshot received from each source, used to recompute a group on demand and for
         * forced resends.
         */
        final protected ConcurrentMap<UserID, MarketDataSnapshot> sourceMDS = new ConcurrentHashMap<>();
        
        /**
         * Source to calculation group to transformed snapshot. A group's entry is dropped when its
         * reference count reaches zero or when its transformation yields null.
         */
        final protected ConcurrentMap<UserID, Map<CalculationGroup, MarketDataSnapshot>> calculatedMds = new ConcurrentHashMap<>();
        
        /** count how many subscribers require a given source / calculation group couple */
        final protected ConcurrentMap<UserID, Map<CalculationGroup, AtomicLong>> calculationGroupCounter = new ConcurrentHashMap<>(); 
	}
	
	/**
	 * Root of all subscription state. Request and snapshot handling both create entries with
	 * putIfAbsent, so concurrent first calls for one security share one EngineData.
	 */
	protected final ConcurrentMap<SecurityID, EngineData> perSecData = new ConcurrentHashMap<>();
	
	/**
	 * Source users seen in a restate and not disconnected since; subscriptions for a newly
	 * requested security go to these sources.
	 */
	private final List<UserID> activeSources = Collections.synchronizedList(new ArrayList<UserID>());
	
	/**
	 * These counters are static, so every instance of the engine adds to the same totals.
	 */
	private static final AtomicLong MDRSentCounter = new AtomicLong();	
	private static final AtomicLong MDRReceivedCounter = new AtomicLong();
	private static final AtomicLong MDSReceivedCounter = new AtomicLong();
	private static final AtomicLong MDSSentCounter = new AtomicLong();
	/**
	 * One thread per available processor is the default size of both pools.
	 */
	public static final int DEFAULT_SCHEDULED_EXECUTOR_NB_THREADS = Runtime.getRuntime().availableProcessors();
	
	/**
	 * Declared before the executor fields, whose initializers read it.
	 */
	protected int scheduledExecutorNbThreads = DEFAULT_SCHEDULED_EXECUTOR_NB_THREADS;

	@Override
	public void start() {
		// Both providers are dereferenced without checks on the request and snapshot paths, so
		// start refuses to run without them.
		if(distributionProvider == null) throw new RuntimeException("distributionProvider must be set");
		if(calculationGroupProvider == null) throw new RuntimeException("calculationGroupProvider must be set");
		
		// Work is put straight into the custom queues that back these pools rather than through
		// the executors' execute. A ThreadPoolExecutor creates threads only on its own execute or
		// on a prestart, so without these calls the queued work would have no thread to take it.
		calculationGroupExecutor.prestartAllCoreThreads();
		userMDSStreamExecutor.prestartAllCoreThreads();
		// Starts from empty state, dropping subscriptions left from an earlier run.
		clean();
		if(log.isInfoEnabled()) log.info("Started");
	}

	@Override
	public void stop() {
		// shutdownNow interrupts the pool threads. The state is then cleared, and nothing is sent
		// to sources or users about it.
		calculationGroupExecutor.shutdownNow();
		userMDSStreamExecutor.shutdownNow();
		clean();
		if(log.isInfoEnabled()) log.info("Stopped");
	}
	
	private void clean() {
		perSecData.clear();
		activeSources.clear();
	}
	
	public void setDistributionProvider(MarketDataDistributionProvider distributionProvider) {
		this.distributionProvider = distributionProvider;
	}
	
	/**
	 * Also registers this engine as a listener on the given provider.
	 */
	public void setCalculationGroupProvider(CalculationGroupProvider calculationGroupProvider) {
		this.calculationGroupProvider = calculationGroupProvider;
		this.calculationGroupProvider.addCalculationGroupListener(this);
	}
	
	public void setMarketDataCalculationTransformer(MarketDataCalculationTransformer marketDataCalculationTransformer) {
		this.marketDataCalculationTransformer = marketDataCalculationTransformer;
	}
	
	@Override
	public void setMarketDataTransformer(MarketDataTransformer marketDataTransformer) {
		this.marketDataTransformer = marketDataTransformer;
	}
	
	/**
	 * Resends current data with the ADMIN trigger. For a known security and a null user, every
	 * cached source snapshot of it is dispatched again through the normal pipeline. For a user
	 * that is also a source with a cached snapshot there, only that snapshot is dispatched. In
	 * every other case, including a null or unknown security, cached subscriptions are scanned and
	 * sent synchronously on the caller's thread.
	 */
	@Override
	public void forceResendMarketDataSnapshot(SecurityID secID, UserID userID) {
		if(secID != null) {
			EngineData data = perSecData.get(secID);
			if(data != null) { 
				if(userID == null) {
					for(MarketDataSnapshot mds : data.sourceMDS.values()) {
						onMarketDataSnapshot(mds, true);
					}			
					return;
				}
				else {
					MarketDataSnapshot mds = data.sourceMDS.get(userID);
					if(mds != null) {
						onMarketDataSnapshot(mds, true);
						return;
					}
				}
			}
		}
		
		//scans every cached user request
		for (Entry<SecurityID, EngineData> perSec : perSecData.entrySet()) {
			SecurityID secID2 = perSec.getKey();
			if(secID != null && !secID.equals(secID2)) continue;  
			EngineData data = perSec.getValue();
			for (Entry<UserID,ConcurrentMap <MDReqID, UserData>> perUser : data.userData.entrySet()) {
				UserID userID2 = perUser.getKey();
				if(userID != null && !userID.equals(userID2)) continue;  
				
				for(UserData ud : perUser.getValue().values()) {
					// The sender is the source of the last snapshot copied into the subscription,
					// so a subscription that has never received data has none and is skipped.
					UserID sourceID = ud.mds.getMessageRouting().getSenderSubID();
					if(sourceID != null) { 
						Map<CalculationGroup, MarketDataSnapshot> transformedMDSByCalcGroup = data.calculatedMds.get(sourceID);
						if(transformedMDSByCalcGroup != null) {
							MarketDataSnapshot transformedMDS = transformedMDSByCalcGroup.get(ud.calculationGroup);
							// The group's cached result may have been dropped by its reference
							// count; it is recomputed from the source's latest snapshot and cached
							// again.
							if(transformedMDS == null) {
								MarketDataSnapshot sourceMDS = data.sourceMDS.get(sourceID);
								transformedMDS = transformAndCacheMarketDataSnapshot(sourceMDS, transformedMDSByCalcGroup, ud.calculationGroup);
							}  
							if(transformedMDS != null) { 
								updateAndSendUserSnapshot(ud, transformedMDS, true); 
							}
						}
					}
				}
			}			
		}  
		return;
	}
	
	/**
	 * For every subscription matching the user and the security (null matches all), cancels it
	 * with the given reason and then sends the user a fresh snapshot with the ADMIN trigger.
	 */
	@Override
    public void haltMarketData(UserID userID, SecurityID securityID, String reason) {
		// Iterating these ConcurrentHashMap views while onCancelMarketDataRequest removes from
		// them does not throw, because the iteration is weakly consistent.
		for (EngineData data : perSecData.values()) {
			for(ConcurrentMap <MDReqID, UserData> userSnapshots : data.userData.values()) {
				for(UserData userData : userSnapshots.values()) {
					MarketDataSnapshot mds = userData.mds;
					// The user is the target of the cached snapshot, and the security comes from
					// its definition.
					if((userID == null || userID.equals(mds.getMessageRouting().getTargetSubID())) && 
						(securityID == null || securityID.equals(mds.getSecurityDefinition().getSecurityID())))
					{
						// The cancel is built as if the user sent it: the user as sender, and as
						// target the source last copied into the snapshot. The KO report carrying
						// the reason therefore goes to the user.
						CancelMarketDataRequest cancelMarketDataRequest = STMessageFactory.newCancelMarketDataRequest(mds.getSecurityDefinition());
						cancelMarketDataRequest.setMDReqID(mds.getMDReqID());
						cancelMarketDataRequest.getMessageRouting().setTargetSubID(mds.getMessageRouting().getSenderSubID());
						cancelMarketDataRequest.getMessageRouting().setSenderSubID(mds.getMessageRouting().getTargetSubID());
						cancelMarketDataRequest.copyCustomFieldsFrom(userData.requestFields);
						// The private overload is called directly, so the calculation group
						// provider is not asked to unassign, unlike for a cancel received from
						// outside.
						onCancelMarketDataRequest(cancelMarketDataRequest, reason);
						
						// The cached subscription is gone by now, so a new snapshot carrying only
						// the security, request ID, target and request custom fields is sent.
						MarketDataSnapshot empty = STMessageFactory.newMarketDataSnapshot(mds.getSecurityDefinition());
						empty.setMDReqID(mds.getMDReqID());
						empty.getMessageRouting().setTargetSubID(mds.getMessageRouting().getTargetSubID());
						empty.copyCustomFieldsFrom(userData.requestFields);
						empty.setTrigger(Trigger.ADMIN());
						sendMds(empty);
						MDSSentCounter.incrementAndGet();
					}
				}
			}
		}
    }
	
	@Override
	public void restoreMarketData(UserID userID, SecurityID secID) {
		log.warn("restoreMarketData is not supported");
	}
	
	/**
	 * Replies to a request with sender and target swapped, so the report goes back to the
	 * requester; KO replies are also logged as warnings.
	 */
	protected void sendMarketDataReport(MarketDataRequest mdr, String reason, Status status) {
		MarketDataReport report =  STMessageFactory.newMarketDataReport(mdr.getSecurityDefinition(), mdr.getMDReqID());
		report.getMessageRouting().setTargetSubID(mdr.getMessageRouting().getSenderSubID());
		report.getMessageRouting().setSenderSubID(mdr.getMessageRouting().getTargetSubID());
		report.setReason(reason);
		report.setStatus(status);
		report.setRequestType(MDRequestType.MDR());
		report.copyCustomFieldsFrom(mdr);
		if(status == Status.KO()) log.warn("Sending Market Data Report "+status+" to "+report.getMessageRouting().getTargetSubID()+": "+reason);
		baseInvokationService.sendMessage(report); 
	}
	
	/**
	 * Same as the request variant, but the report is typed as a cancel reply.
	 */
	private void sendMarketDataReport(CancelMarketDataRequest cmdr, String reason, Status status) {
		MarketDataReport rep = STMessageFactory.newMarketDataReport(cmdr.getSecurityDefinition(), cmdr.getMDReqID());
		rep.getMessageRouting().setTargetSubID(cmdr.getMessageRouting().getSenderSubID());
		rep.getMessageRouting().setSenderSubID(cmdr.getMessageRouting().getTargetSubID());
		rep.setReason(reason);
		rep.setStatus(status);
		rep.setRequestType(MDRequestType.CMDR());
		if(status == Status.KO()) log.warn("Sending Market Data Report "+status+" to "+rep.getMessageRouting().getTargetSubID()+": "+reason);
		rep.copyCustomFieldsFrom(cmdr);
		baseInvokationService.sendMessage(rep);
	}
	
	/**
	 * A request matching an existing subscription only refreshes its conflation settings and
	 * custom fields, then forces a resend. Any other request creates a subscription, acknowledges
	 * it OK and feeds it from sources already subscribed. When the security has no source
	 * subscription yet, every active source is subscribed.
	 */
	@Override
	public void onMarketDataRequest(MarketDataRequest mdr) {
		MDRReceivedCounter.incrementAndGet();
		SecurityID secID = mdr.getSecurityDefinition().getSecurityID();
		EngineData data = perSecData.get(secID);
		if(data == null) {
			EngineData newData = new EngineData();
			// putIfAbsent returns the existing entry when another thread created it first, and
			// both threads then use that one.
			data = perSecData.putIfAbsent(secID, newData);
			if(data == null) data = newData;
		}
		
		UserID userID = mdr.getMessageRouting().getSenderSubID();
		MDReqID mdReqID = mdr.getMDReqID();
		
		ConcurrentMap<UserID, ConcurrentMap <MDReqID,UserData>> userSnapshotMap = data.userData;
		ConcurrentMap <MDReqID,UserData> userDatas = userSnapshotMap.get(userID);
		if(userDatas != null) {
			// A request without MDReqID updates every subscription this user holds on the
			// security.
			if(mdReqID == null) { 
				for(UserData ud : userDatas.values()) { 
					updateUserRequest(mdr, ud);
				}
				forceResendMarketDataSnapshot(secID, userID);
				return; 
			}
			else {
				UserData ud = userDatas.get(mdReqID);
				// An MDReqID matching none of the user's subscriptions falls through and creates a
				// new subscription alongside the others.
				if(ud != null) {
					updateUserRequest(mdr, ud);
					forceResendMarketDataSnapshot(secID, userID);
					return;
				}
			}
		}
		
		// A provider failure is logged and treated as no sources; the request still goes on.
		Collection<UserID> usources = null;
		sourceLatencyMonitor.start();
		try {
			usources = distributionProvider.getSources(mdr); 
		} catch(Throwable th) {
			logWarn("distributionProvider.getSource "+userID+" - "+secID, th);
		} finally {
			sourceLatencyMonitor.stop();
		}
		
		// Having no source is not fatal: the subscription is still created and acknowledged below.
		if(usources == null || usources.isEmpty()) {
			log.warn("User "+userID+" has no source for "+secID);
		}
		
		CalculationGroup uCalculationGroup = null;
		assignGroupLatencyMonitor.start();
		try {
			uCalculationGroup = calculationGroupProvider.assignCalculationGroup(mdr, usources);
		} catch(Throwable th) {
			logWarn("calculationGroupProvider.assignCalculationGroup "+mdr, th);
		} finally {
			assignGroupLatencyMonitor.stop();
		}
		
		// A missing group is only logged; the subscription is still created, with a null group.
		if(uCalculationGroup == null) {
			log.error("User "+userID+" has no calculationGroup for security "+secID+" and source "+usources);
		}
		
		// The snapshot gets its identity and conflation settings once, here, and later updates
		// keep them.
		UserData userData = new UserData(STMessageFactory.newMarketDataSnapshot(), uCalculationGroup, mdr);
		MarketDataSnapshot cacheMDS = userData.mds; 
		
		cacheMDS.setSecurityDefinition(STMessageFactory.newSecurityDefinition(secID));
		cacheMDS.getMessageRouting().setTargetSubID(userID);
		// Conflation settings are copied only when the request sets them, and best aggregation is
		// then turned on for this snapshot.
		if(mdr.isSetConflationEnabled()) { 
			cacheMDS.setConflationEnabled(mdr.getConflationEnabled());
			if(mdr.isSetConflationPeriod()) cacheMDS.setConflationPeriod(mdr.getConflationPeriod());
			cacheMDS.setConflationType(mdr.getConflationType());
			cacheMDS.setWithBestAggregated(true); 
		}
		cacheMDS.setMDReqID(mdr.getMDReqID());
		cacheMDS.setBidEntries(new ArrayList<>(initialDepthCapacity));
		cacheMDS.setOfferEntries(new ArrayList<>(initialDepthCapacity));
		cacheMDS.setTrigger(Trigger.ADMIN());
		
		// The subscription is cached first, so source snapshots handled from here on already count
		// it as a distribution target.
		cacheUserMarketDataSnapshot(userData, data); 
		sendMarketDataReport(mdr, null, Status.OK());
		
		
		if(usources != null) { 
            for(UserID usource : usources) {
    			if(!registry.getPeeringController().isUserConnected(usource)) { 
    				log.warn("Source "+usource+" is not connected");
				}
    			
    			// Counts the subscription against each of its sources for its group; a null source
    			// or group is ignored.
    			incrementCalculationGroupCounter(data, usource, uCalculationGroup); 
    			
    			// Data is pushed right away only from sources already subscribed on this security;
    			// otherwise the subscription waits for onMarketDataSnapshot.
    			boolean sourceRequested = data.sourceRequests.containsKey(usource); 
    			if(sourceRequested) {
    				MarketDataSnapshot calculatedMds = null;
    				Map<CalculationGroup, MarketDataSnapshot> mdsByCalcGroup = data.calculatedMds.get(usource);
    				if(mdsByCalcGroup != null) {
						calculatedMds = mdsByCalcGroup.get(uCalculationGroup); 
    					// No transformed snapshot exists yet for this group, so one is computed
    					// from the source's latest snapshot, when there is one, and cached for
    					// later subscribers.
    					if(calculatedMds == null) { 
    						MarketDataSnapshot snapshotFromSource = data.sourceMDS.get(usource);
    						if(snapshotFromSource != null) {
    							calculatedMds = transformAndCacheMarketDataSnapshot(snapshotFromSource, data.calculatedMds.get(usource), uCalculationGroup);
        					}  
    					}
    					// With several sources, each snapshot is sent in turn, each one replacing
    					// the previous contents of the user's snapshot.
    					if(calculatedMds != null) { 
    						updateAndSendUserSnapshot(userData, calculatedMds, true);
                        }
    				}
    			}
            }
		} 
		else {
			// A null source collection sends the initial snapshot. Passing cacheMDS as both target
			// and input clears its bid and offer lists before appending them to themselves, so the
			// sent book is empty.
			updateAndSendUserSnapshot(userData, cacheMDS, true); 
		}
		
		
		// All active sources are subscribed only when this security has no source subscription
		// yet. If no source is active at that moment, none is subscribed until a source restates.
		if(data.sourceRequests.isEmpty()) { 
			subscribeSourceInstruments(null, secID); 
		}
	}
	
	/**
	 * Replaces conflation settings and custom fields in place. Security, target, group and source
	 * counts stay as they were, and no report is sent.
	 */
	private void updateUserRequest(MarketDataRequest mdr, UserData userData) {
		MarketDataSnapshot mds = userData.mds;
		
		if(mds.getConflationPeriod() != mdr.getConflationPeriod()) { 
			mds.setConflationPeriod(mdr.getConflationPeriod());
		}
		if(mds.getConflationEnabled() != mdr.getConflationEnabled()) { 
			mds.setConflationEnabled(mdr.getConflationEnabled());
		}
		if(mds.getConflationType() != mdr.getConflationType()) { 
			mds.setConflationType(mdr.getConflationType());
		} 
		
		// Clearing before copying drops custom fields the new request no longer carries.
		userData.requestFields.clearCustomFields();
		userData.requestFields.copyCustomFieldsFrom(mdr);
				
		if(log.isInfoEnabled()) log.info("Request "+mds.getMDReqID()+" updated for "+mds.getMessageRouting().getTargetSubID()+" on "+mds.getSecurityDefinition().getSecurityID());
	}
	
	/**
	 * Stores the subscription under its target user and MDReqID, replacing any entry with the same
	 * ID.
	 */
	private void cacheUserMarketDataSnapshot(UserData userData, EngineData data) {
		ConcurrentMap<UserID, ConcurrentMap <MDReqID,UserData>> mdReqMap = data.userData; 
		UserID userID = userData.mds.getMessageRouting().getTargetSubID(); 
		
		ConcurrentMap <MDReqID,UserData> cache = mdReqMap.get(userID);
		if(cache == null) {
			cache = new ConcurrentHashMap<MDReqID,UserData>();
			mdReqMap.put(userID, cache);
		}
		cache.put(userData.mds.getMDReqID(), userData);
	}
 
	/**
	 * Cancel received from a user. The calculation group provider unassigns first, with any
	 * failure only logged. Then the shared path runs with no reason, which answers OK "Canceled"
	 * on success.
	 */
	@Override
	public void onCancelMarketDataRequest(CancelMarketDataRequest cmdr) {
		unassignGroupLatencyMonitor.start();
		try {
			calculationGroupProvider.unassignCalculationGroup(cmdr);
		} catch(Throwable th) {
			logWarn("calculationGroupProvider.unassignCalculationGroup "+cmdr, th);
		} finally {
			unassignGroupLatencyMonitor.stop();
		}
		
		onCancelMarketDataRequest(cmdr, null);
	}
	
	/**
	 * Shared cancel path. A missing security, user or request ID answers KO and stops. A non-null
	 * reason makes the final report KO with that reason, which is how haltMarketData reports its
	 * cancels.
	 */
	private void onCancelMarketDataRequest(CancelMarketDataRequest cmdr, String reason) {
		SecurityID secID = cmdr.getSecurityDefinition().getSecurityID();
		
		EngineData data = perSecData.get(secID);
		if(data == null) {
			sendMarketDataReport(cmdr, "No existing request on "+secID, Status.KO());
			return;
		}
		
		UserID userID = cmdr.getMessageRouting().getSenderSubID();
		ConcurrentMap <MDReqID,UserData> userDatas = data.userData.get(userID);
		if(userDatas == null) {
			sendMarketDataReport(cmdr, "No existing request on "+secID+" for "+userID, Status.KO());
			return;
		}
		
		// remove both finds and detaches the subscription, so a second cancel for the same ID
		// finds nothing and gets KO.
		UserData userData = userDatas.remove(cmdr.getMDReqID()); 
		if(userData == null) { 
			sendMarketDataReport(cmdr, "No existing request on "+secID+" for user "+userID+" and MDReqID = "+cmdr.getMDReqID(), Status.KO());
			return; 
		}
		
		CalculationGroup uCalculationGroup = userData.calculationGroup;
		// Decrements for the source last copied into the subscription's snapshot. With none yet,
		// the sender is null and no count changes.
		decrementCalculationGroupCounter(data, userData.mds.getMessageRouting().getSenderSubID(), uCalculationGroup); 
		
		sendMarketDataReport(cmdr, reason == null ? "Canceled" : reason, reason == null ? Status.OK() : Status.KO());
		
		
		//if the property PROPAGATE is false, then do not stop sending instrument
		Boolean propagate = (Boolean) cmdr.getCustomField("PROPAGATE");
		// PROPAGATE is cast to Boolean, so a value of another type fails here. False keeps the
		// emptied maps and the source subscriptions, although the request itself is already
		// removed.
		if(propagate != null && propagate == false) return;
		
		
		// The user's last request removes the user entry. The security's last user removes the
		// security and cancels its subscriptions at every active source.
		if(userDatas.isEmpty()) {
			data.userData.remove(userID);
			if(data.userData.isEmpty()) {
				removeSourceInstrumentsSubscription(null, secID);
				perSecData.remove(secID); 
			}
		}
	}
	
	/**
	 * One source snapshot ready for per-group transformation, together with its target users and
	 * the live maps the worker needs.
	 */
	private static final class SnapshotBag {
		MarketDataSnapshot mds;
		final Collection<UserID> users;
		final ConcurrentMap<UserID, ConcurrentMap<MDReqID, UserData>> snapshotPerUser;
		final Map<CalculationGroup, MarketDataSnapshot> mdsPerCalculationGroup;
		/**
		 * Carried through so the user snapshots get the ADMIN trigger instead of the source's.
		 */
		final boolean forced;
		
		SnapshotBag(MarketDataSnapshot message,
				Collection<UserID> users,
				ConcurrentMap<UserID, ConcurrentMap<MDReqID, UserData>> snapshotsPerUser,
				Map<CalculationGroup, MarketDataSnapshot> mdsPerCalculationGroup,
				boolean forced) {
			mds = message;
			this.users = users;
			this.snapshotPerUser = snapshotsPerUser;
			this.mdsPerCalculationGroup = mdsPerCalculationGroup;
			this.forced = forced;
		}
	}
	
	/**
	 * One transformed snapshot to copy into one subscription, queued per user.
	 */
	private static final class UserSnapshotBag {
		final UserData userData;
		final MarketDataSnapshot transformedMDS;
		final boolean forced;
		
		UserSnapshotBag(UserData userData, MarketDataSnapshot transformedMDS, boolean forced) {
			this.userData = userData; 
			this.transformedMDS = transformedMDS;
			this.forced = forced;
		}
	} 
	
	@Override
	public void onMarketDataSnapshot(MarketDataSnapshot message) {
		onMarketDataSnapshot(message, false);
	}
	
	/**
	 * Records the source snapshot, asks for its target users and queues one transformation per
	 * distinct group among their subscriptions. Without a sender it returns at once; with no
	 * target users it returns after the snapshot is already cached.
	 */
	private void onMarketDataSnapshot(MarketDataSnapshot mds, boolean forced) {
		MDSReceivedCounter.incrementAndGet();
		// With moduloDisplay at 100000, the line appears at the 100000th, 200000th and later
		// snapshots.
		if(log.isInfoEnabled() && MDSReceivedCounter.get() %moduloDisplay == 0) {
			log.info("Received a total of "+MDSReceivedCounter.get() +" MarketDataSnapshots");
		}
		
		// Snapshots are keyed by source, so one without a sender can be neither stored nor routed.
		if(mds.getMessageRouting().getSenderSubID() == null) {
			log.warn("No sender in "+mds);
			return;
		}
		
		UserID lpID = mds.getMessageRouting().getSenderSubID();
		SecurityID secID = mds.getSecurityDefinition().getSecurityID(); 
		
		// A snapshot for a security nobody subscribes to still creates its EngineData here.
		EngineData data = perSecData.get(secID);
		if(data == null) { 
			EngineData newData = new EngineData(); 
			data = perSecData.putIfAbsent(secID, newData); 
			if(data == null) data = newData; 
		}
		
		// The latest value per source replaces the previous one; forced resends and new
		// subscriptions start from it.
		data.sourceMDS.put(lpID, mds);
		
		ConcurrentMap<UserID, ConcurrentMap <MDReqID,UserData>> snapshotsPerUser = data.userData;
		ConcurrentMap<UserID, Map<CalculationGroup, MarketDataSnapshot>> calculatedMDSMap = data.calculatedMds;
		
		// Same putIfAbsent pattern as for EngineData, so concurrent snapshots from one source
		// share one group map.
		Map<CalculationGroup, MarketDataSnapshot> mdsPerCalculationGroup = calculatedMDSMap.get(lpID);
		if(mdsPerCalculationGroup == null) {
			Map<CalculationGroup, MarketDataSnapshot> newMap = new ConcurrentHashMap<CalculationGroup,MarketDataSnapshot>();
			mdsPerCalculationGroup = calculatedMDSMap.putIfAbsent(lpID, newMap);
			if(mdsPerCalculationGroup == null) mdsPerCalculationGroup = newMap;
		}
		
		Collection<UserID> users = null;
		marketDataDistributionLatencyMonitor.start();
		try {
			// Candidates are all users holding a subscription on the security. A provider failure
			// is logged and ends processing like an empty result.
			users = distributionProvider.getDistribution(mds, snapshotsPerUser.keySet());
		} catch(Throwable th) {
			logWarn("distributionProvider.getDistribution "+mds, th);
		} finally {
			marketDataDistributionLatencyMonitor.stop();
		}
		
		if(users == null || users.isEmpty()) return;
				
		// The bag holds the live maps rather than copies, so the worker sees subscriptions added
		// or removed after this point.
		final SnapshotBag bag = new SnapshotBag(mds, users, snapshotsPerUser, mdsPerCalculationGroup, forced); 
		// The source snapshot object itself is tagged LP, which also changes the one held in
		// sourceMDS. A forced resend leaves it as it is, and users get ADMIN from the amend step
		// instead.
		if(!forced) mds.setTrigger(Trigger.LP()); 
		
		//transform snapshot for each calculationGroup of users
		Collection<CalculationGroup> calculationGroups = new HashSet<>();
		// The HashSet keeps one entry per group, so users sharing a group cause a single
		// transformation; subscriptions in groups A, A and B queue two tasks.
		for(UserID user : users) {
			ConcurrentMap<MDReqID,UserData> userDataByMDReq = snapshotsPerUser.get(user);
			if(userDataByMDReq != null) {
				for(UserData userData : userDataByMDReq.values()) {
					calculationGroups.add(userData.calculationGroup);
				}
			}
		}
		
		for (CalculationGroup calculationGroup : calculationGroups) {
			// Queued by calculation group, with the source ID passed along.
			calculationGroupMultiSessionWorker.execute(bag, calculationGroup, lpID);
		} 
		return;
	}
	
	/**
	 * First stage: transforms the bag's snapshot for one calculation group and fans the result out
	 * as one user task per matching subscription.
	 */
	final ThrottlingMultiSessionsBlockingQueue< CalculationGroup, SnapshotBag > 
		calculationGroupMultiSessionWorker = new ThrottlingMultiSessionsBlockingQueue<CalculationGroup, DefaultDistributorEngine.SnapshotBag>(){

			@Override
			protected void process(SnapshotBag bag, CalculationGroup calculationGroup) {
				// Computed and cached once per group, then shared by every matching subscription.
				MarketDataSnapshot transformedMDS = transformAndCacheMarketDataSnapshot(bag.mds, bag.mdsPerCalculationGroup, calculationGroup);
				
				// A null group yields null from the transform, so it stops here and never reaches
				// the equals call below.
				if(transformedMDS == null || bag.users == null || bag.users.isEmpty()) {
					if(log.isDebugEnabled()) log.debug("No users or no snapshot for calculationGroup: "+calculationGroup);
					return;
				}
				
				// Only users chosen by the distribution provider are served, and among their
				// subscriptions only those in this group.
				for(UserID userID : bag.users) {
					ConcurrentMap<MDReqID, UserData> userSnapshots = bag.snapshotPerUser.get(userID);
					if(userSnapshots != null) {
						for(UserData userData : userSnapshots.values()) {
							if(calculationGroup.equals(userData.calculationGroup)) {
								// The second stage is keyed by user.
								userMDSStreamMultiSessionWorker.execute(new UserSnapshotBag(userData, transformedMDS, bag.forced), userID);
							}
						}
					}
				}
			}

			@Override
			public void mergeElements(CalculationGroup sessionKey,
					SnapshotBag oldElement, SnapshotBag newElement) {
				// Do nothing
			}
			
		};
	/**
	 * Pool threads take their work from the calculation-group queue; both pools are sized when the
	 * engine is constructed.
	 */
	private final ThreadPoolExecutor calculationGroupExecutor = new ThreadPoolExecutor(scheduledExecutorNbThreads, scheduledExecutorNbThreads, 0L, TimeUnit.MILLISECONDS,
			calculationGroupMultiSessionWorker, new STTPThreadFactory("DefaultDistributor-calculationGroup"));
	
	/**
	 * Second stage: copies a transformed snapshot into one subscription and sends it.
	 */
	final MultiSessionsBlockingQueue<UserID, UserSnapshotBag> userMDSStreamMultiSessionWorker = new MultiSessionsBlockingQueue<UserID, UserSnapshotBag>(){ 
		@Override
		protected void process(UserSnapshotBag userBag, UserID userID) {
			updateAndSendUserSnapshot(userBag.userData, userBag.transformedMDS, userBag.forced);
		}};
	private final ThreadPoolExecutor userMDSStreamExecutor = new ThreadPoolExecutor(scheduledExecutorNbThreads, scheduledExecutorNbThreads, 0L, TimeUnit.MILLISECONDS,
			userMDSStreamMultiSessionWorker, new STTPThreadFactory("DefaultDistributor-userMDSStream"));
		
	/**
	 * Returns the snapshot for one group and updates its cache entry; a null group returns null
	 * and leaves the map untouched. With a calculation transformer, a clone of the source snapshot
	 * is transformed; without one, the source snapshot itself is cached and shared. A failing
	 * transform is logged and, like a null result or a null source snapshot, removes the group's
	 * entry.
	 */
	protected MarketDataSnapshot transformAndCacheMarketDataSnapshot(MarketDataSnapshot incomingMDS, 
			Map<CalculationGroup, MarketDataSnapshot> mdsPerCalculationGroup,
			CalculationGroup calculationGroup)
	{
		MarketDataSnapshot transformedMDS = null;
		if(calculationGroup != null) {
			calculationTransformerLatencyMonitor.start();
			try {
				transformedMDS = marketDataCalculationTransformer != null ?
						marketDataCalculationTransformer.transform(incomingMDS.clone(), calculationGroup) : incomingMDS;
			} catch (Throwable th) {
				logWarn("marketDataCalculationTransformer.transform "+incomingMDS, th);
			} finally {
				calculationTransformerLatencyMonitor.stop();
			}
			
			if(transformedMDS != null) {
				mdsPerCalculationGroup.put(calculationGroup, transformedMDS);
			}
			else {
				mdsPerCalculationGroup.remove(calculationGroup);
			}
		}
		
		return transformedMDS;
	}
		
	/**
	 * Amends and sends while holding the subscription's lock, so the two pools and the synchronous
	 * resend paths never interleave updates of one subscription. The sent counter goes up even
	 * when nothing is sent. An exception from the final transformer leaves before the counter is
	 * incremented.
	 */
	final protected void updateAndSendUserSnapshot(UserData ud, MarketDataSnapshot transformedMDS, boolean forced) {
        synchronized (ud) {
            final MarketDataSnapshot outputMDS = amendUserMarketDataSnapshot(ud, transformedMDS, forced);
            if (outputMDS != null) sendMds(outputMDS); 
        }
        MDSSentCounter.incrementAndGet();
	}
	
	/**
	 * Copies book, best prices, sender, custom fields and trade fields from the transformed
	 * snapshot into the subscription's own snapshot, keeping its MDReqID, target, security
	 * definition and conflation settings. Request custom fields are copied after the transformed
	 * ones. Returns the final transformer's result when one is set, otherwise the subscription's
	 * snapshot.
	 */
	private MarketDataSnapshot amendUserMarketDataSnapshot(UserData userData, MarketDataSnapshot transformedMDS, boolean forced) {
		MarketDataSnapshot mds = userData.mds;
		// The lists are cleared and refilled rather than replaced, so their entries become those
		// of the transformed snapshot.
		mds.getBidEntries().clear();
		mds.setBestAggregatedBid(transformedMDS.getBestAggregatedBid());
		mds.appendBidEntries(transformedMDS.getBidEntries()); 
		mds.setBestAggregatedOffer(transformedMDS.getBestAggregatedOffer());
		mds.getOfferEntries().clear();
		mds.appendOfferEntries(transformedMDS.getOfferEntries()); 
		// Cancel, disconnection, resend and group change later read this sender to find the
		// subscription's source.
		mds.getMessageRouting().setSenderSubID(transformedMDS.getMessageRouting().getSenderSubID()); 
 		
		mds.clearCustomFields();
		mds.copyCustomFieldsFrom(transformedMDS);
		mds.copyCustomFieldsFrom(userData.requestFields);
		
		mds.setClient(transformedMDS.getClient());
		if(transformedMDS.isSetLocallyTradableMDS()) mds.setLocallyTradableMDS(transformedMDS.getLocallyTradableMDS());
		mds.setClosePx(transformedMDS.getClosePx());
		mds.setHighPx(transformedMDS.getHighPx());
		mds.setClosePx(transformedMDS.getClosePx());
		mds.setLastContributor(transformedMDS.getLastContributor());
		mds.setLastNegoPxDirection(transformedMDS.getLastNegoPxDirection());
		mds.setLastNegoSize(transformedMDS.getLastNegoSize());
		mds.setLastPx(transformedMDS.getLastPx());
		mds.setLastPxDirection(transformedMDS.getLastPxDirection());
		mds.setLastSize(transformedMDS.getLastSize());
		mds.setLastTradeDate(transformedMDS.getLastTradeDate());
		mds.setLocalTradingStatus(transformedMDS.getLocalTradingStatus());
		mds.setLowPx(transformedMDS.getLowPx());
		mds.setNegotiationID(transformedMDS.getNegotiationID());
		mds.setNegotiationState(transformedMDS.getNegotiationState());
		mds.setNotNullClosePx(transformedMDS.getNotNullClosePx());
		mds.setOpenPx(transformedMDS.getOpenPx());
		mds.setTriggerID(transformedMDS.getTriggerID());
		mds.setText(transformedMDS.getText());
		mds.setVol(transformedMDS.getVol());
		mds.setTimeStamp(transformedMDS.getTimeStamp());
		mds.setSpreadGroupID(transformedMDS.getSpreadGroupID());
		
		// forced replaces the source's trigger with ADMIN.
		if(forced) { 
			mds.setTrigger(Trigger.ADMIN());
		}
		else {
			mds.setTrigger(transformedMDS.getTrigger());
		}
		
		if(marketDataTransformer == null) return mds;

		transformerLatencyMonitor.start();
		try {
			// The transformer's result, possibly null, is what is sent; its exceptions reach the
			// caller after the timing stops.
			return marketDataTransformer.transform(mds);
		} finally {
			transformerLatencyMonitor.stop();
		}
	}	
	
	/**
	 * Subscribes sources to securities: a null source means every active source, and a null
	 * security means every known one. Pairs that already hold a request are skipped, so a repeated
	 * call sends nothing new for them.
	 */
	private void subscribeSourceInstruments(UserID sourceID, SecurityID securityID) {
		List<UserID> sources = new ArrayList<>();
		if(sourceID != null) {
			sources.add(sourceID);
		}
		else {
			sources.addAll(activeSources);
		}
		
		List<SecurityID> securityIDs = new ArrayList<>();
		if(securityID != null) {
			securityIDs.add(securityID);
		}
		else {
		    securityIDs.addAll(perSecData.keySet());
		} 
		
		for(final SecurityID theSecurityID : securityIDs) {
			// The given security must already be in perSecData.
			ConcurrentMap<UserID, MarketDataRequest> requests = perSecData.get(theSecurityID).sourceRequests;
			for(final UserID theSourceID : sources) {
				if(requests.containsKey(theSourceID)) continue;
				MarketDataRequest mdr = STMessageFactory.newMarketDataRequest(STMessageFactory.newSecurityDefinition(theSecurityID));
				
				// The stored request is where removeSourceInstrumentsSubscription later reads the
				// MDReqID from.
				requests.put(theSourceID, mdr);
				mdr.setMarketChangeFeedbackEnabled(true);
				mdr.setDepthType(DepthType.BOOK());
				mdr.setMarketDepth(MarketDepth.FULL);
				mdr.setWithBestAggregation(false);
				
				// The ID is source, "#", security, then "@" and the suffix when set; source LP1,
				// security 42 and suffix A give "LP1#42@A".
				String id = theSourceID.getValue()+"#"+theSecurityID.getValue();
				if(mdReqIDSuffix != null) {
					id += "@"+mdReqIDSuffix;
				}
				mdr.setMDReqID(MDReqID.createMDReqID(id));
				mdr.getMessageRouting().setTargetSubID(theSourceID);
				MDRSentCounter.incrementAndGet();
				
				if(log.isInfoEnabled()) log.info("Subscribing to "+theSecurityID+" / "+theSourceID+" ("+mdr.getMDReqID()+")");
				// A clone is sent, so the stored request is not the object handed to the send
				// path.
				baseInvokationService.sendMessage(mdr.clone());
			}
		}
	}
	
	/**
	 * A user is a source when its parent ID is one of the configured group IDs.
	 */
	private boolean isUserSource(User user) {
		if(sourceGroupIDs == null) return false;
		return sourceGroupIDs.contains(user.getParentID());
	}
	
	/**
	 * Only forwards the event; a source becomes active on restate, not on connection.
	 */
	@Override
	public void onUserConnection(User user) {
		try {
			calculationGroupProvider.onUserConnection(user.getUserID());
		} catch(Throwable th) {
			logWarn("calculationGroupProvider.onUserConnection "+user, th);
		}
	}
	
	/**
	 * Drops everything tied to the user. A source first leaves the active list and is unsubscribed
	 * everywhere. As a requester, its subscriptions on each security are removed with their
	 * counts, and securities left without requesters are unsubscribed and removed before the
	 * provider is told.
	 */
	@Override
	public void onUserDisconnection(User user) {
		final UserID userID = user.getUserID();
		if(isUserSource(user)) {
			activeSources.remove(userID);
			removeSourceInstrumentsSubscription(userID, null);
		}

		// Removing through the ConcurrentHashMap entry-set iterator deletes the security while
		// iterating.
		final Iterator<Entry<SecurityID, EngineData>> ite = perSecData.entrySet().iterator();
		while(ite.hasNext()) {
			final Entry<SecurityID, EngineData> data = ite.next();
			final ConcurrentMap<UserID, ConcurrentMap<MDReqID, UserData>> userDataByRequester = data.getValue().userData;
			
			if(log.isInfoEnabled()) {
				ConcurrentMap <MDReqID,UserData> userInfo = userDataByRequester.get(userID);
				if(userInfo != null) {
					for(Entry<MDReqID,UserData> entry : userInfo.entrySet()) {
						log.info("Cleaning subscription for "+userID+": "+entry.getKey()
							+" / "+entry.getValue().mds.getSecurityDefinition().getSecurityID()+" / "+entry.getValue().requestFields.getCustomFields());
					}
				}
			}

			//remove source and calculation group reference counters of this user
			ConcurrentMap<MDReqID, UserData> userDataByMDReq = userDataByRequester.get(userID);
			// Counts go down per subscription, using the source last copied into it.
			if(userDataByMDReq != null) {
				for(UserData userData : userDataByMDReq.values()) {
					UserID sourceID = userData.mds.getMessageRouting().getSenderSubID();
					CalculationGroup calculationGroup = userData.calculationGroup; 
					decrementCalculationGroupCounter(data.getValue(), sourceID, calculationGroup);
				}
			}
			//remove user requests
			userDataByRequester.remove(userID);
			//remove securities with no more data
			if(data.getValue().userData.isEmpty()) {
				// With a null source, this cancels the security's subscriptions at every active
				// source; a departing source has already left the active list above.
				removeSourceInstrumentsSubscription(null, data.getKey());
				ite.remove();
			}
		}
		
		try {
			calculationGroupProvider.onUserDisconnection(userID);
		} catch(Throwable th) {
			logWarn("calculationGroupProvider.onUserDisconnection "+user, th);
		}
	}

	/**
	 * Mirror of subscribeSourceInstruments, with the same meaning for null. The stored request is
	 * always removed, but a cancel is sent only to a connected source, carrying the stored
	 * MDReqID.
	 */
	private void removeSourceInstrumentsSubscription(UserID sourceID, SecurityID securityID) {
		List<UserID> sources = new ArrayList<>();
		if(sourceID != null) {
			sources.add(sourceID);
		}
		else {
			sources.addAll(activeSources);
		}
		
		List<SecurityID> securityIDs = new ArrayList<>();
		if(securityID != null) {
			securityIDs.add(securityID);
		}
		else {
		    securityIDs.addAll(perSecData.keySet());
		}
		
		for(SecurityID theSecurityID : securityIDs) {
			EngineData engineData = perSecData.get(theSecurityID);
			// A security already removed is skipped.
			if(engineData == null) continue;
			Map<UserID, MarketDataRequest> mbRequests = engineData.sourceRequests;
			for(UserID theSourceID : sources) {
				MarketDataRequest mdr = mbRequests.remove(theSourceID);
				
				// A pair with no stored request is skipped; the remaining pairs are still
				// processed.
				if(mdr == null) continue;
				
				if(registry.getPeeringController().isUserConnected(theSourceID)) {
					CancelMarketDataRequest cancelMarketDataRequest = STMessageFactory.newCancelMarketDataRequest(STMessageFactory.newSecurityDefinition(theSecurityID));
					cancelMarketDataRequest.setMDReqID(mdr.getMDReqID());
					cancelMarketDataRequest.getMessageRouting().setTargetSubID(theSourceID);
					if(log.isInfoEnabled()) log.info("Unsubscribing from "+theSecurityID+" / "+theSourceID);
					baseInvokationService.sendMessage(cancelMarketDataRequest);
				}
			}
		}
	}
	
	/**
	 * A restating source is added to the active list once and subscribed to every security
	 * currently held. A second restate sends nothing for pairs already subscribed.
	 */
	@Override
	public void onUserRestate(User user, GatewayRestate gatewayRestate) {
		if(log.isDebugEnabled()) log.debug("user "+user.getUserID()+" restate "+gatewayRestate);
		
		if(isUserSource(user)) {
			UserID userID = user.getUserID();
			if(!activeSources.contains(userID)) activeSources.add(userID);
			subscribeSourceInstruments(userID, null);
		}
	}
	
	/**
	 * Listener registration is not supported: registering and removing do nothing, and
	 * isMarketListenerRegistered always answers false.
	 */
	@Override
	public void registerMarketListener(MarketDataRequest mdr,
			MarketListener marketListener) throws IllegalArgumentException {
	}
	
	@Override
	public void removeMarketListener(CancelMarketDataRequest cmdr,
			MarketListener marketListener) throws IllegalArgumentException {		
	}
	
	@Override
	public boolean isMarketListenerRegistered(SecurityID securityID, UserID observer, MarketListener marketListener) {
		return false;
	}
	
	@Override
	public void setBaseInvokationService(BaseInvokationService baseInvokationService) {
		this.baseInvokationService = baseInvokationService;
	}
	
	/**
	 * Returns a clone of cached data with the ADMIN trigger, or null. With a sender, it is that
	 * user's subscription with the request's MDReqID, or whichever the map yields first when no
	 * MDReqID is given. Without a sender but with a target, it is that source's latest snapshot;
	 * with neither, null.
	 */
	@Override
	public MarketDataSnapshot snapshotMarket(MarketDataRequest mdr) {
		SecurityID secID = mdr.getSecurityDefinition().getSecurityID();
		EngineData data = perSecData.get(secID);
		if(data == null) return null;
		
		UserID userID = mdr.getMessageRouting().getSenderSubID();
		UserID targetID = mdr.getMessageRouting().getTargetSubID();
		MarketDataSnapshot cloned = null;
		if(userID != null) {
			ConcurrentMap<MDReqID, UserData> userCachedData = data.userData.get(userID);
	        if(userCachedData == null || userCachedData.isEmpty()) return null;
	        UserData userData = mdr.getMDReqID() == null ? userCachedData.values().iterator().next() : userCachedData.get(mdr.getMDReqID());
	        if(userData == null) return null;
	        
	        // Cloned under the subscription's lock, so the copy is not taken halfway through an
	        // update.
	        synchronized (userData) {
				cloned = userData.mds.clone();
			}
		}
		else if(targetID != null) {
			MarketDataSnapshot sourceMds = data.sourceMDS.get(targetID);
			if(sourceMds != null) {
				// Locks the source snapshot object itself while cloning.
				synchronized (sourceMds) {
					cloned = sourceMds.clone();
				}
			}
		}
        
		if(cloned != null) cloned.setTrigger(Trigger.ADMIN());
		return cloned;
	}
	
	/**
	 * Reference count of subscriptions per source and group, starting at 1 on first use. Two
	 * subscriptions in group A on source LP1 give 2; cancelling both brings it to zero.
	 */
	private void incrementCalculationGroupCounter(EngineData data, UserID sourceID, CalculationGroup calculationGroup) {
		if(sourceID == null || calculationGroup == null) return;
		AtomicLong counter = null;
		Map<CalculationGroup, AtomicLong> counterByCalcGroup = data.calculationGroupCounter.get(sourceID);
		if(counterByCalcGroup == null) {
			counterByCalcGroup = new ConcurrentHashMap<>();
			data.calculationGroupCounter.put(sourceID, counterByCalcGroup);
		}
		else {
			counter = counterByCalcGroup.get(calculationGroup);
		}
		
		if(counter == null) {
			counter = new AtomicLong(1);
			counterByCalcGroup.put(calculationGroup, counter);
		}
		else {
			counter.incrementAndGet();
		}
	}
	
	/**
	 * Unknown sources, groups or counts are ignored. Reaching zero also drops the cached
	 * transformed snapshot for that group, so a later subscription recomputes it from the source's
	 * latest snapshot.
	 */
	private void decrementCalculationGroupCounter(EngineData data, UserID sourceID, CalculationGroup calculationGroup) {
		if(sourceID == null || calculationGroup == null) return;
		Map<CalculationGroup, AtomicLong> counterByCalcGroup = data.calculationGroupCounter.get(sourceID);
		if(counterByCalcGroup == null) return;
		AtomicLong counter = counterByCalcGroup.get(calculationGroup);
		if(counter == null) return;
		if(counter.decrementAndGet() == 0) {
			counterByCalcGroup.remove(calculationGroup);
			
			Map<CalculationGroup, MarketDataSnapshot> mdsByCalcGroup = data.calculatedMds.get(sourceID);
			if(mdsByCalcGroup != null) {
				mdsByCalcGroup.remove(calculationGroup);
			}
		}
	}
	
	private void logWarn(String message, Throwable th) {
		log.warn("An exception occurs when calling "+message, th);
	}
	
	@ManagedAttribute
	public int getCurrentSecurityCount() {
		return perSecData.size();
	}
	
	/**
	 * Source subscriptions across all securities; two securities each subscribed at three sources
	 * give 6.
	 */
	@ManagedAttribute
	public int getSourceSubscriptionCount() {
		int value = 0;
		for(EngineData data : perSecData.values()) {
			value += data.sourceRequests.size();
		}
		return value;
	}
	
	/**
	 * Counts per request ID, so one user with two requests on a security counts twice.
	 */
	@ManagedAttribute
	public int getUserSubscriptionCount() {
		int value = 0;
		for(EngineData data : perSecData.values()) {
			for(ConcurrentMap<MDReqID, UserData> map : data.userData.values()) {
				value += map.size();
			}
		}
		return value;
	}
	
	@ManagedAttribute
	public int getCalculationGroupQueueSize() {
		return calculationGroupMultiSessionWorker.size();
	} 
	
	@ManagedAttribute
	public long getCalculationGroupThrottledItemsNumber() {
		return calculationGroupMultiSessionWorker.getThrottledCount();
	}
	
	@ManagedAttribute
	public int getUserMDSStreamQueueSize() {
		return userMDSStreamMultiSessionWorker.size();
	}
	
	@ManagedAttribute
	public int getUserMDSStreamSessionCount() {
		return userMDSStreamMultiSessionWorker.getSessionCount();
	}

	@Override
	public void setIBusRegistry(IBusRegistry registry) {
		this.registry = registry;
	}
	
	
	@ManagedAttribute
	public int getModuloDisplay() {
		return moduloDisplay;
	}
	
	@ManagedAttribute
	public void setModuloDisplay(int moduloDisplay) {
		this.moduloDisplay = moduloDisplay;
	}
	
	@ManagedAttribute
	public AtomicLong getMDSReceivedCounter() {
		return MDSReceivedCounter;
	}
	
	@ManagedAttribute
	public AtomicLong getMDSSentCounter() {
		return MDSSentCounter;
	}
	
	@ManagedAttribute
	public AtomicLong getMDRReceivedcounter() {
		return MDRReceivedCounter;
	}
	
	@ManagedAttribute
	public AtomicLong getMDRSentcounter() {
		return MDRSentCounter;
	}
	
	/**
	 * Adds to the existing set without clearing it; null adds nothing, and repeated IDs collapse.
	 */
	@ManagedAttribute
	public void setSourceGroupIDs(String[] sourceGroupIDs) {
		if(sourceGroupIDs != null) {
			for(String groupID : sourceGroupIDs) {
				this.sourceGroupIDs.add(UserGroupID.createUserGroupID(groupID));
			}
		}
	}
	
	/**
	 * Returns null rather than an empty array when no group is set.
	 */
	@ManagedAttribute
	public String[] getSourceGroupIDs() {
		if(!sourceGroupIDs.isEmpty()) {
			String[] array = new String[sourceGroupIDs.size()];
			int i = 0;
			for(UserGroupID sourceGroupID : sourceGroupIDs) {
				array[i++] = sourceGroupID.getValue();
			}
			return array;
		}
		return null;
	}
	
	@ManagedAttribute
	public List<String> getActiveSources() {
		List<String> ret = new ArrayList<>();
		for(UserID id : activeSources) {
			ret.add(id.getValue());
		}
		return ret;
	}
	
	/**
	 * The pools are built by field initializers during construction, so a call after that changes
	 * only what the getter reports.
	 */
	public void setScheduledExecutorNbThreads(int scheduledExecutorNbThreads) {
		this.scheduledExecutorNbThreads = scheduledExecutorNbThreads;
	}
	
	@ManagedAttribute
	public int getScheduledExecutorNbThreads() {
		return scheduledExecutorNbThreads;
	}
	
	@ManagedAttribute
	public void setInitialDepthCapacity(int initialDepthCapacity) {
		this.initialDepthCapacity = initialDepthCapacity;
	}
	
	@ManagedAttribute
	public int getInitialDepthCapacity() {
		return initialDepthCapacity;
	}
	
	@Override
	public void rollbackMarketDataRequest(MarketDataRequest message) {
	}
	
	@Override
	public void rollbackCancelMarketDataRequest(CancelMarketDataRequest message) {
	}
	
	/**
	 * Snapshots go out only while the node controller reports this node active; otherwise they are
	 * dropped.
	 */
	private void sendMds(MarketDataSnapshot mds) {
		if (registry.getNodeController().isActive()) {
			baseInvokationService.sendMessage(mds);
		}
	}
	
	@ManagedAttribute
	public void setMDReqIDSuffix(String suffix) {
		mdReqIDSuffix = suffix;
	}
	
	@ManagedAttribute
	public String getMDReqIDSuffix() {
		return mdReqIDSuffix;
	}
	
	public void setThrottlingThreshold(int throttlingThreshold) {
		this.throttlingThreshold = throttlingThreshold;
	}
	
	@ManagedAttribute
	public int getThrottlingThreshold() {
		return throttlingThreshold;
	}
	
	public void setMaxJMXRegisteredSessionCount(int max) {
		maxJMXRegisteredSessionCount = max;
	}
	
	@ManagedAttribute
	public int getMaxJMXRegisteredSessionCount() {
		return maxJMXRegisteredSessionCount;
	}
	
	/**
	 * A known security with no sender counts as subscribed. With a sender, the user must hold a
	 * subscription there, and when an MDReqID is given, that exact one.
	 */
	@Override
	public boolean isSubscribed(MarketDataRequest message) {
		SecurityID secID = message.getSecurityDefinition().getSecurityID();
		EngineData data = perSecData.get(secID);
		if(data == null) return false;
		
		UserID userID = message.getMessageRouting().getSenderSubID();
		if(userID != null) {
			ConcurrentMap<MDReqID,UserData> userDatas = data.userData.get(userID);
			if(userDatas == null) return false;
			MDReqID mdReqID = message.getMDReqID();
			if(mdReqID == null) return true;
			return userDatas.containsKey(mdReqID);
		}
		return true;
	}

	public void setJMXDomain(String jmxDomain) {
		this.jmxDomain = jmxDomain;
	}
	
	@ManagedAttribute
	public String getJMXDomain() {
		return jmxDomain;
	}
	
	/**
	 * Rebuilds one request per cached subscription from the fields kept on its snapshot, with the
	 * user as sender and the stored request custom fields.
	 */
	@Override
	public Collection<MarketDataRequest> getAllMarketDataRequests() {
		List<MarketDataRequest> ret = new ArrayList<>();
		for (EngineData data : perSecData.values()) {
			for(ConcurrentMap <MDReqID, UserData> uds : data.userData.values()) {
				for(UserData ud : uds.values()) {
					final MarketDataRequest mdr = STMessageFactory.newMarketDataRequest(ud.mds.getSecurityDefinition());
					// Optional conflation and aggregation fields are copied only when set on the
					// snapshot.
					if (ud.mds.isSetConflationEnabled()) {
						mdr.setConflationEnabled(ud.mds.getConflationEnabled());
					}
					if (ud.mds.isSetConflationPeriod()) {
						mdr.setConflationPeriod(ud.mds.getConflationPeriod());
					}
					mdr.setConflationType(ud.mds.getConflationType());
					mdr.setDepthType(ud.mds.getDepthType());
					mdr.setDistrib(ud.mds.getDistrib());
					mdr.setMDReqID(ud.mds.getMDReqID());
					mdr.getMessageRouting().setSenderSubID(ud.mds.getMessageRouting().getTargetSubID());
					mdr.setSubscriptionType(ud.mds.getSubscriptionType());
					if (ud.mds.isSetWithBestAggregated()) {
						mdr.setWithBestAggregation(ud.mds.getWithBestAggregated());
					}
					mdr.copyCustomFieldsFrom(ud.requestFields);
					ret.add(mdr);
				}
			}
		}
		return ret;
	}
	
	@Override
	public void invalidateDistribution(UserID subscriber, MDReqID mdReqID) {
	}

	/**
	 * Moves one subscription to a new group. For the subscription's current source, the count
	 * moves from the old group to the new one. The snapshot is then amended from the new group's
	 * cached or freshly transformed data with the ADMIN trigger. Without a current source, only
	 * the group field changes.
	 */
	public void onCalculationGroupChanged(UserID userID, SecurityID secID, MDReqID requestID, CalculationGroup newCalculationGroup) {
		EngineData data = perSecData.get(secID);
		if(data == null) return;
		ConcurrentMap<MDReqID, UserData> userRequests = data.userData.get(userID);
		if(userRequests == null) return;
		UserData userData = userRequests.get(requestID);
		CalculationGroup oldCalculationGroup = userData.calculationGroup;
		UserID sourceID = userData.mds.getMessageRouting().getSenderSubID();
		userData.calculationGroup = newCalculationGroup;
		if(sourceID != null) {
			decrementCalculationGroupCounter(data, sourceID, oldCalculationGroup); 
			if(newCalculationGroup != null) {
				incrementCalculationGroupCounter(data, sourceID, newCalculationGroup); 
				Map<CalculationGroup, MarketDataSnapshot> calculatedMds = data.calculatedMds.get(sourceID);
				MarketDataSnapshot transformedMDS = calculatedMds.get(newCalculationGroup); 
				if(transformedMDS == null) {
					transformedMDS = 
						transformAndCacheMarketDataSnapshot(data.sourceMDS.get(sourceID), calculatedMds, newCalculationGroup);
				}  
				if(transformedMDS != null) {
					synchronized (userData) {
						// The result is only stored in the subscription, where snapshotMarket can
						// read it; nothing is sent here, and the next update replaces it.
						amendUserMarketDataSnapshot(userData, transformedMDS, true);
					}
				}
			}
		}
	}

	@Override
	public void invalidateRequest(UserID subscriber, MDReqID mdReqID) {
	}

	@Override
	public void resetInstrumentStats(SecurityID securityID) {
	}
}
