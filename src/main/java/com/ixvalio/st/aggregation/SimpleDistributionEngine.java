/*
 * Distributes venue market data to subscribers through market data groups. A subscriber request is
 * stored under its sender and MDReqID and attached to a group for the same security whose
 * corresponds accepts it, or to a new group from the factory; a new group's outgoing venue
 * requests are sent once per MDReqID, however many groups share them. Incoming venue snapshots are
 * merged into full books in the last-values cache under a per-security lock, queued to every group
 * using that MDReqID, transformed by the group on the group worker, and fanned out per request to
 * the user worker, which builds and delivers each request's own snapshot. Cancels, moves and
 * disconnections walk the same indexes in reverse, discarding groups left with no requests and
 * cancelling venue requests that no group still uses. start must run before any venue snapshot
 * arrives, and the group factory and registry must be set first.
 */
package com.ixvalio.st.aggregation;

import com.ixvalio.exception.IxvaLioException;
import com.ixvalio.ibus.IBusRegistry;
import com.ixvalio.ibus.IBusRegistryAware;
import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.distribution.MarketDataTransformer;
import com.ixvalio.ibus.feed.MarketListener;
import com.ixvalio.ibus.marketdata.MarketDataGroup;
import com.ixvalio.ibus.marketdata.MarketDataGroupFactory;
import com.ixvalio.ibus.marketdata.MarketDataGroupListener;
import com.ixvalio.ibus.marketdata.MarketDataRequestInfo;
import com.ixvalio.ibus.peer.PeeringController;
import com.ixvalio.ibus.replication.NodeController;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.MDEntryID;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.MDRequestType;
import com.ixvalio.messages.fields.MarketDepth;
import com.ixvalio.messages.fields.Profile;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.fields.SubscriptionType;
import com.ixvalio.messages.fields.Trigger;
import com.ixvalio.messages.fields.UpdateAction;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.CheckPoint;
import com.ixvalio.messages.structures.GatewayRestate;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.MessageRouting;
import com.ixvalio.messages.structures.User;
import com.ixvalio.messaging.checkpoint.CheckPointProvider;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.services.BaseInvokationService;
import com.ixvalio.st.orchestration.AbstractOrchestrator;
import com.ixvalio.util.STTPThreadFactory;
import com.ixvalio.util.collections.CollectionUtil;
import com.ixvalio.util.concurrent.ConcurrentHashList;
import com.ixvalio.util.concurrent.ConcurrentHashListSet;
import com.ixvalio.util.concurrent.SafeIterator;
import com.ixvalio.util.concurrent.queue.ThrottlingMultiSessionsBlockingQueue;
import com.ixvalio.util.lock.QueuedLocksList;

import java.util.ArrayList;
import java.util.Collection;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource
public class SimpleDistributionEngine implements AggregationEngine, MarketDataGroupListener, IBusRegistryAware,
         InitializingBean {

   /**
    * Reason strings put in reports: Canceled after a successful cancel, Subscribed when a sender
    * registers an MDReqID for the first time, and Updated when the same sender reuses an MDReqID
    * on the same security.
    */
   private static final String CANCELED_STATUS = "Canceled";
   private static final String SUBSCRIBED_STATUS = "Subscribed";
   private static final String UPDATED_STATUS = "Updated";

   /**
    * Group-level work queue with one session per market data group; it is a non-static inner class
    * so that process can reach the engine's logger, logWarn and user worker.
    */
   public class SdeThrottlingMultiSessionsBlockingQueue extends ThrottlingMultiSessionsBlockingQueue<MarketDataGroup, MarketDataSnapshot> {

      @Override
      public void mergeElements(MarketDataGroup sessionKey, MarketDataSnapshot oldElement, MarketDataSnapshot newElement) {
         // snapshots are not merged
      }

      /**
       * Runs one venue snapshot through one group, then queues the group's result for every
       * request of that group on the user worker. Any failure, including one during the fan-out,
       * is logged and swallowed, so one bad group or snapshot does not escape process.
       */
      @Override
      protected void process(MarketDataSnapshot mds, MarketDataGroup mdGroup) {
         try {
            MarketDataSnapshot groupTransformedMDS = null;
            calculationTransformerLatencyMonitor.start();
            // A failing transform is logged with the group and the snapshot and leaves the result
            // null, so that case ends in the debug branch below and nothing is queued.
            try {
               groupTransformedMDS = mdGroup.transform(mds);
            }
            catch (Throwable th) {
               logWarn("mdGroup.transform: " + mdGroup + ": " + mds, th);
            }
            finally {
               // Stopping in finally keeps the latency monitor balanced even when the transform
               // throws.
               calculationTransformerLatencyMonitor.stop();
            }

            if (groupTransformedMDS != null) {
               // The group's result is cloned once and that single clone is shared by every
               // request queued below; its checkpoints are replaced by those of the venue snapshot
               // that caused this pass, so the routing carried downstream belongs to the incoming
               // message rather than to whatever the group stored.
               MarketDataSnapshot cloned = groupTransformedMDS.clone();
               MessageRouting messageRouting = cloned.getMessageRouting();
               messageRouting.getCheckPoints().clear();
               messageRouting.appendCheckPoints(mds.getMessageRouting().getCheckPoints());

               // Each request gets its own item on the user worker, keyed by its request info;
               // amendUserMarketDataSnapshot later copies the shared clone into that request's own
               // snapshot, so the clone itself is never handed to a subscriber.
               for (MarketDataRequestInfo requestInfo : mdGroup.getMarketDataRequestInfos()) {
                  userMDSStreamMultiSessionWorker.execute(cloned, requestInfo, null);
               }
            }
            else {
               if (log.isDebugEnabled()) {
                  log.debug("No users or no snapshot for calculationGroup: " + mdGroup);
               }
            }
         }
         catch (Throwable e) {
            log.error("", e);
         }
      }

   }

   protected static Logger log = LoggerFactory.getLogger("SimpleDistributionEngine");
   /**
    * Separate logger for venue subscribe and unsubscribe traffic, so its level can be set apart
    * from the main log.
    */
   protected final Logger logMDSubscriptions = LoggerFactory.getLogger("SimpleDistributionEngine-MDSubscriptions");

   /**
    * Per-security locks taken by onMarketDataRequest and onMarketDataSnapshot, so a subscriber
    * registration and a venue update for the same instrument do not interleave with each other.
    */
   private final QueuedLocksList locks = new QueuedLocksList(10000);

   /**
    * Taken from the registry; its isActive result decides whether reports and snapshots for
    * subscribers without a listener are sent at all. Venue requests and cancels do not consult it.
    */
   protected NodeController nodeController;
   protected PeeringController peeringController;
   /**
    * Sends venue requests and cancels, and reports and snapshots for subscribers that have no
    * in-process listener.
    */
   protected BaseInvokationService baseInvokationService;

   /**
    * Optional final transformer; when null, transformIfRequired passes snapshots through
    * unchanged.
    */
   protected MarketDataTransformer marketDataTransformer;
   /**
    * Required: afterPropertiesSet fails without it, and every new group, including the throwaway
    * ones in snapshotMarket, comes from it.
    */
   protected MarketDataGroupFactory marketDataGroupFactory;

   protected static final LatencyMonitor sourceLatencyMonitor = Monitor
            .getLatencyMonitor("MarketDataDistributionProvider_getSourceProcessingLatency");
   /**
    * Times each group transform done on the group worker.
    */
   protected static final LatencyMonitor calculationTransformerLatencyMonitor = Monitor
            .getLatencyMonitor("MarketDataCalculationTransformer_transformProcessingLatency");
   protected static final LatencyMonitor marketDataDistributionLatencyMonitor = Monitor
            .getLatencyMonitor("MarketDataDistributionProvider_getDistributionProcessingLatency");
   protected static final LatencyMonitor assignGroupLatencyMonitor = Monitor
            .getLatencyMonitor("CalculationGroupProvider_assignGroupProcessingLatency");
   protected static final LatencyMonitor unassignGroupLatencyMonitor = Monitor
            .getLatencyMonitor("CalculationGroupProvider_unassignGroupProcessingLatency");
   /**
    * Times the optional final transformer in transformIfRequired.
    */
   protected static final LatencyMonitor transformerLatencyMonitor = Monitor
            .getLatencyMonitor("MarketDataTransformer_transformProcessingLatency");

   protected static final LatencyMonitor mdSnapshotLatencyMonitor = Monitor
            .getLatencyMonitor("MarketListener_onMarketDataSnapshotProcessingLatency");

   /**
    * One thread per available processor, used as both core and maximum size of each of the two
    * pools.
    */
   public static final int DEFAULT_SCHEDULED_EXECUTOR_NB_THREADS = Runtime.getRuntime().availableProcessors();
   /**
    * Read only by start, so a value set later does not change pools already built.
    */
   private int scheduledExecutorNbThreads = DEFAULT_SCHEDULED_EXECUTOR_NB_THREADS;
   private ThreadPoolExecutor calculationGroupExecutor;
   private ThreadPoolExecutor userMDSStreamExecutor;

   /**
    * Subscriber requests by sender, then MDReqID; an MDReqID is unique per sender, not across
    * senders, so two users may both use the same id. A cancel that empties a sender's inner map
    * removes the sender entry.
    */
   protected final ConcurrentMap<UserID, Map<MDReqID, MarketDataRequestInfo>> requestInfosByOwnerAndMDReqID = new ConcurrentHashMap<UserID, Map<MDReqID, MarketDataRequestInfo>>();
   /**
    * Groups per security; one security can hold several groups when its requests do not correspond
    * to each other.
    */
   protected final ConcurrentHashList<SecurityID, MarketDataGroup> mdGroupsBySecID = new ConcurrentHashList<SecurityID, MarketDataGroup>();
   /**
    * Groups per outgoing venue MDReqID; several groups may share one venue request, and that
    * request is cancelled only when its set of groups becomes empty.
    */
   protected final ConcurrentHashListSet<MDReqID, MarketDataGroup> mdGroupsByMDReqID = new ConcurrentHashListSet<MDReqID, MarketDataGroup>();
   /**
    * Outgoing venue requests of each group, used to rebuild a group's book from the cache and to
    * unregister the group's requests.
    */
   protected final ConcurrentHashListSet<MarketDataGroup, MarketDataRequest> subscriptionsByMDGroup = new ConcurrentHashListSet<MarketDataGroup, MarketDataRequest>();
   /**
    * Outgoing venue requests by target venue, with each distinct MDReqID added once; used on
    * restate, disconnection and forced resend.
    */
   protected final ConcurrentHashListSet<UserID, MarketDataRequest> subscriptionsByLP = new ConcurrentHashListSet<UserID, MarketDataRequest>();
   /**
    * MDReqIDs by venue; an incoming snapshot is handled only if its sender and MDReqID pair is
    * listed here.
    */
   protected final ConcurrentHashListSet<UserID, MDReqID> mdReqIDByLP = new ConcurrentHashListSet<UserID, MDReqID>();

   /**
    * Last merged snapshot per outgoing venue MDReqID; after incremental merging each entry holds a
    * full book rather than the delta that arrived.
    */
   protected final ConcurrentMap<MDReqID, MarketDataSnapshot> lastValuesCache = new ConcurrentHashMap<MDReqID, MarketDataSnapshot>();

   /**
    * Group worker; may be injected through its setter, otherwise start creates the default inner
    * queue.
    */
   private ThrottlingMultiSessionsBlockingQueue<MarketDataGroup, MarketDataSnapshot> calculationGroupMultiSessionWorker;

   /**
    * Builds two fixed-size pools whose work queues are the two session queues. Core threads are
    * prestarted because a ThreadPoolExecutor only starts threads lazily on its own execute, and
    * here work is put on the queues directly, so without prestarting no thread would ever take it.
    */
   @Override
   public void start() {
      // An injected worker is kept as is; only a missing one is replaced by the default.
      if (calculationGroupMultiSessionWorker == null) {
         calculationGroupMultiSessionWorker = new SdeThrottlingMultiSessionsBlockingQueue();
      }
      calculationGroupExecutor = new ThreadPoolExecutor(scheduledExecutorNbThreads, scheduledExecutorNbThreads, 0, TimeUnit.MILLISECONDS,
               calculationGroupMultiSessionWorker, new STTPThreadFactory("distributor-groups"));
      userMDSStreamExecutor = new ThreadPoolExecutor(scheduledExecutorNbThreads, scheduledExecutorNbThreads, 0,
               TimeUnit.MILLISECONDS, userMDSStreamMultiSessionWorker, new STTPThreadFactory("distributor-users"));

      calculationGroupExecutor.prestartAllCoreThreads();
      userMDSStreamExecutor.prestartAllCoreThreads();

      if (log.isInfoEnabled()) {
         log.info("Started");
      }
   }

   /**
    * shutdownNow interrupts the pool threads; the fields are nulled so a later start builds fresh
    * pools, while both session queues are kept.
    */
   @Override
   public void stop() {
      if (calculationGroupExecutor != null) {
         calculationGroupExecutor.shutdownNow();
      }
      calculationGroupExecutor = null;
      if (userMDSStreamExecutor != null) {
         userMDSStreamExecutor.shutdownNow();
      }
      userMDSStreamExecutor = null;

      if (log.isInfoEnabled()) {
         log.info("Stopped");
      }
   }

   /**
    * Fails bean initialization early when the group factory is missing, since registration and
    * snapshotMarket dereference it.
    */
   @Override
   public void afterPropertiesSet() throws Exception {
      if (marketDataGroupFactory == null) {
         throw new RuntimeException("marketDataGroupFactory must be set");
      }
   }

   /**
    * Interruption or timeout while waiting is turned into an unchecked IxvaLioException after
    * logging.
    */
   protected final void acquireInstrument(final SecurityID instrId) {
      try {
         // Every acquire must be paired with releaseInstrument in a finally block, as both callers
         // here do, or the instrument stays locked.
         locks.acquire(instrId);
      }
      catch (InterruptedException e) {
         log.error("Cannot acquire instrument #" + instrId, e);
         throw new IxvaLioException(e);
      }
      catch (TimeoutException e) {
         log.error("Cannot acquire instrument #" + instrId, e);
         throw new IxvaLioException(e);
      }
   }

   protected final void releaseInstrument(final SecurityID instrId) {
      locks.release(instrId);
   }

   @Override
   public void setMarketDataTransformer(MarketDataTransformer marketDataTransformer) {
      this.marketDataTransformer = marketDataTransformer;
   }

   /**
    * Entry point for a subscriber request: registration runs under the instrument lock and answers
    * the sender with either a KO report for a conflicting MDReqID or an OK report with Subscribed
    * or Updated.
    */
   @Override
   public void onMarketDataRequest(final MarketDataRequest mdr) {
      final SecurityID securityID = mdr.getSecurityDefinition().getSecurityID();
      acquireInstrument(securityID);
      try {
         registerSusbcription(mdr, null, true);
      }
      finally {
         releaseInstrument(securityID);
      }
   }

   /**
    * Registers or replaces a subscription keyed by sender and MDReqID. Reusing an MDReqID on
    * another security is rejected without touching state. On the same security the new info
    * replaces the old one: when the old group still corresponds to the new request, the old info
    * only leaves that group, otherwise it is fully removed, which can discard its group and cancel
    * venue requests. The new info is then attached to a group and sent an initial snapshot.
    */
   private void registerSusbcription(final MarketDataRequest mdr, final MarketListener marketListener, final boolean sendReport) {
      UserID senderSubID = mdr.getMessageRouting().getSenderSubID();
      // Writing the default owner back into the request means the stored request, and reports
      // built from it later, carry the same owner used as the map key.
      if (senderSubID == null) {
         senderSubID = AbstractOrchestrator.orchestratorUserID; // from an
                                                                // orchestrator
         mdr.getMessageRouting().setSenderSubID(senderSubID);
      }

      // Creates the sender's inner map on first use, so a sender appears in the outer map from its
      // first request.
      Map<MDReqID, MarketDataRequestInfo> requestInfosByMDReqID = CollectionUtil.getOrCreateConcurrentMapEntry(senderSubID,
               requestInfosByOwnerAndMDReqID, ConcurrentHashMap.class);

      final MDReqID id = mdr.getMDReqID();
      final MarketDataRequestInfo existing = requestInfosByMDReqID.get(id);
      // Example: sender U subscribes R1 on security A, then sends R1 for security B; the second
      // request only gets a KO report and R1 stays on A.
      if (existing != null && !existing.getSecurityID().equals(mdr.getSecurityDefinition().getSecurityID())) {
         if (sendReport) {
            sendMarketDataReport(mdr, "MDReqID '" + id + "' already used on previous subscription on '" + existing.getSecurityID()
                     + "'", Status.KO(), marketListener);
         }
         return;
      }

      String subscribedStatus = existing != null ? UPDATED_STATUS : SUBSCRIBED_STATUS;
      MarketDataRequestInfo requestInfo = new MarketDataRequestInfo(mdr, marketListener);
      MarketDataRequestInfo previousReqInfo = requestInfosByMDReqID.put(id, requestInfo);
      if (previousReqInfo != null) {
         // Removing the old info from the group only, without the empty-group cleanup, keeps the
         // group registered for the security, so registerAndNotifyMDS below finds and reuses it
         // instead of cancelling and re-sending its venue requests.
         if (previousReqInfo.getMarketDataGroup().corresponds(mdr)) {
            previousReqInfo.getMarketDataGroup().removeMarketDataRequestInfo(previousReqInfo);
         }
         else {
            // The NoSearch variant is needed because removeRequestInfo would delete the map entry
            // for this MDReqID, which by now holds the new info.
            removeRequestInfoNoSearch(previousReqInfo, mdr.getMessageRouting().getCheckPoints());
         }
      }

      registerAndNotifyMDS(requestInfo, mdr.getMessageRouting().getCheckPoints());
      if (sendReport) {
         sendMarketDataReport(mdr, subscribedStatus, Status.OK(), marketListener);
      }
   }

   /**
    * Attaches the info to a corresponding group or to a new one; only a new group registers its
    * outgoing venue requests. The subscriber then gets the group's current book at once, or an
    * empty snapshot for its security and MDReqID when no book exists, tagged with the ADMIN
    * trigger and delivered on the caller's thread rather than through the user worker.
    */
   private void registerAndNotifyMDS(final MarketDataRequestInfo requestInfo, final List<CheckPoint> checkPoints) {
      MarketDataGroup marketDataGroup = lookForAnExistingGroup(requestInfo);
      boolean newMarketDataGroup = false;
      if (marketDataGroup == null) {
         marketDataGroup = marketDataGroupFactory.newMarketDataGroup(this, requestInfo.getMarketDataRequest());
         marketDataGroup.setOrigin("MDR");
         // The new group is indexed by security before its requests are registered, so later
         // requests for the same security can find it.
         mdGroupsBySecID.put(requestInfo.getSecurityID(), marketDataGroup);
         newMarketDataGroup = true;
      }

      if (log.isDebugEnabled()) {
         log.debug("For "
                  + requestInfo.getMarketDataRequest().getMessageRouting().getSenderSubID()
                  + (requestInfo.getMarketDataRequest().getClient() != null ? ("(onBehalf "
                           + requestInfo.getMarketDataRequest().getClient() + ")") : "")
                  + "/" + requestInfo.getMarketDataRequest().getMDReqID() + ": " + marketDataGroup + ", isnew=" + newMarketDataGroup);
      }

      // The info must know its group before being added, since removal later reads the group back
      // from the info.
      requestInfo.setMarketDataGroup(marketDataGroup);
      marketDataGroup.addChildMarketDataRequestInfo(requestInfo);
      if (newMarketDataGroup) {
         // Outgoing requests are registered only after the info is attached; registration replays
         // any cached venue values into the group, so getGroupMDS below can already return a book
         // for a security that other groups were already receiving.
         registerOutgoingGroupMDRs(marketDataGroup, checkPoints);
      }

      MarketDataSnapshot mds = getGroupMDS(marketDataGroup);
      MarketDataSnapshot send = (mds == null) ? amendUserMarketDataSnapshot(requestInfo, emptyMDS(requestInfo)) : amendUserMarketDataSnapshot(
               requestInfo, mds);
      send.setTrigger(Trigger.ADMIN());
      sendMarketDataSnapshot(requestInfo, send);
   }

   /**
    * A snapshot with only the security and the MDReqID set and no entries, used when no book is
    * available yet.
    */
   private MarketDataSnapshot emptyMDS(MarketDataRequestInfo requestInfo) {
      final MarketDataSnapshot empty = STMessageFactory.newMarketDataSnapshot(requestInfo.getSecurityDefinition());
      empty.setMDReqID(requestInfo.getMDReqID());
      return empty;
   }

   /**
    * Records each outgoing venue request of the group and sends it to its venue only when no other
    * group already uses that MDReqID, so groups sharing an MDReqID share one venue subscription. A
    * non-empty cached value for each MDReqID is replayed into the group at once. Returns the send
    * result of the last newly sent request, or false when none was new or the list is null.
    */
   private boolean registerOutgoingGroupMDRs(final MarketDataGroup marketDataGroup, final List<CheckPoint> checkPoints) {
      boolean hasOutgoingMDR = false;
      List<MarketDataRequest> outgoingMDRs = marketDataGroup.getOutgoingMarketDataRequests();
      if (outgoingMDRs != null) {
         for (MarketDataRequest mdr : outgoingMDRs) {
            subscriptionsByMDGroup.put(marketDataGroup, mdr);

            MDReqID mdReqID = mdr.getMDReqID();
            // The check must come before the put, so that only the first group to use an MDReqID
            // triggers the venue send and the venue indexes.
            boolean isNewMDReqID = !mdGroupsByMDReqID.containsKey(mdReqID);
            mdGroupsByMDReqID.put(mdReqID, marketDataGroup);
            if (isNewMDReqID) {
               UserID targetSubID = mdr.getMessageRouting().getTargetSubID();
               // Both venue indexes are keyed by the request's TargetSubID, the venue that will
               // answer with snapshots.
               subscriptionsByLP.put(targetSubID, mdr);
               mdReqIDByLP.put(targetSubID, mdr.getMDReqID());
               hasOutgoingMDR = sendMarketDataRequestToVenue(mdr, checkPoints);
            }
            MarketDataSnapshot mds = lastValuesCache.get(mdReqID);
            // A cached value is replayed only if it has bid entries, offer entries or custom
            // fields; an empty one is skipped.
            if (mds != null && (mds.getBidEntryCount() != 0 || mds.getOfferEntryCount() != 0 || mds.getCustomFields().size() != 0)) {
               marketDataGroup.transform(mds);
            }
         }
      }
      return hasOutgoingMDR;
   }

   /**
    * Returns the first group for the security whose corresponds accepts the request, or null when
    * there is none; the safe iterator is closed in finally even when a group is returned from
    * inside the loop.
    */
   protected final MarketDataGroup lookForAnExistingGroup(final MarketDataRequestInfo requestInfo) {
      final SecurityID securityID = requestInfo.getSecurityID();
      final MarketDataRequest mdr = requestInfo.getMarketDataRequest();
      SafeIterator<MarketDataGroup> safeReadIterator = mdGroupsBySecID.safeReadIterator(securityID);
      try {
         for (MarketDataGroup value : safeReadIterator) {
            if (value.corresponds(mdr)) {
               return value;
            }
         }
      }
      finally {
         safeReadIterator.close();
      }
      return null;
   }

   /**
    * Cancel from a subscriber; always answers with a report, OK when a matching subscription was
    * removed and KO otherwise.
    */
   @Override
   public void onCancelMarketDataRequest(final CancelMarketDataRequest cmdr) {
      onCancelMarketDataRequest(cmdr, null, true);
   }

   /**
    * Cancels by sender, MDReqID and security; the security must match the stored one, so a cancel
    * with the right MDReqID but another security is treated as unknown. A missing sender is
    * defaulted exactly as in registration, so cancels find the requests that registration stored.
    */
   private void onCancelMarketDataRequest(final CancelMarketDataRequest cmdr, final MarketListener marketListener, final boolean sendReport) {
      final MDReqID mdReqID = cmdr.getMDReqID();
      UserID senderSubID = cmdr.getMessageRouting().getSenderSubID();
      if (senderSubID == null) {
         senderSubID = AbstractOrchestrator.orchestratorUserID; // from an
                                                                // orchestrator
         cmdr.getMessageRouting().setSenderSubID(senderSubID);
      }
      final SecurityID secID = cmdr.getSecurityDefinition().getSecurityID();

      Map<MDReqID, MarketDataRequestInfo> requestInfosByMDReqID = requestInfosByOwnerAndMDReqID.get(senderSubID);
      if (requestInfosByMDReqID != null) {
         final MarketDataRequestInfo requestInfo = requestInfosByMDReqID.get(mdReqID);
         if (requestInfo != null && secID.equals(requestInfo.getSecurityID())) {
            removeRequestInfo(requestInfo, cmdr.getMessageRouting().getCheckPoints());
            // Dropping an emptied sender entry lets isSubscribed and forceResendMarketDataSnapshot
            // treat the sender as having no subscriptions.
            if (requestInfosByMDReqID.isEmpty()) {
               requestInfosByOwnerAndMDReqID.remove(senderSubID);
            }
            if (sendReport) {
               // The report is built from the stored request info, so it carries the original
               // request's routing and custom fields along with the cancel's.
               sendMarketDataReport(requestInfo, cmdr, CANCELED_STATUS, Status.OK(), cmdr.getMessageRouting().getCheckPoints());
            }
            return;
         }
      }

      log.warn("Un-existing subscription: senderSubID=" + senderSubID + ", MDReqID=" + mdReqID + ", SecurityID=" + secID + ": " + cmdr);
      if (sendReport) {
         sendMarketDataReport(cmdr, "Un-existing subscription", Status.KO(), null);
      }
   }

   /**
    * Drops the info from its owner's map, then detaches it from its group; when the owner has no
    * map nothing is done, not even the group cleanup.
    */
   private void removeRequestInfo(final MarketDataRequestInfo requestInfo, final List<CheckPoint> checkPoints) {
      UserID userID = requestInfo.getSenderSubID();
      Map<MDReqID, MarketDataRequestInfo> requestInfosByMDReqID = requestInfosByOwnerAndMDReqID.get(userID);
      if (requestInfosByMDReqID != null) {
         requestInfosByMDReqID.remove(requestInfo.getMDReqID());
         removeRequestInfoNoSearch(requestInfo, checkPoints);
      }
   }

   /**
    * Detaches the info from its group. When the last info leaves, the group is removed from the
    * security index, venue requests that no other group shares are cancelled, the group is told it
    * is discarded and its group-worker session is dropped. The info's user-worker session is
    * dropped in every case.
    */
   private void removeRequestInfoNoSearch(final MarketDataRequestInfo requestInfo, final List<CheckPoint> checkPoints) {
      MarketDataGroup group = requestInfo.getMarketDataGroup();
      if (group != null) {
         group.removeMarketDataRequestInfo(requestInfo);
         if (group.isMarketDataRequestInfoEmpty()) {
            mdGroupsBySecID.remove(group.getSecurityID(), group);
            unregisterOutgoingGroupMDRs(group, checkPoints);
            group.notifyDiscarded();
            calculationGroupMultiSessionWorker.removeSession(group);
         }
      }

      userMDSStreamMultiSessionWorker.removeSession(requestInfo);
   }

   /**
    * For each outgoing request of the group, removes the group from that MDReqID's set; when the
    * set is left empty the venue subscription is torn down, venue indexes and cached value are
    * removed and a cancel is sent. Example: groups G1 and G2 both use R7; removing G1 leaves {G2}
    * and sends nothing, then removing G2 cancels R7.
    */
   private void unregisterOutgoingGroupMDRs(final MarketDataGroup group, final List<CheckPoint> checkPoints) {
      final Set<MarketDataRequest> subscriptions = subscriptionsByMDGroup.remove(group);
      for (MarketDataRequest mdr : subscriptions) {
         MDReqID mdReqID = mdr.getMDReqID();
         mdGroupsByMDReqID.remove(mdReqID, group);
         if (mdGroupsByMDReqID.isEmpty(mdReqID)) {
            mdGroupsByMDReqID.remove(mdReqID);
            subscriptionsByLP.remove(mdr.getMessageRouting().getTargetSubID(), mdr);
            mdReqIDByLP.remove(mdr.getMessageRouting().getTargetSubID(), mdReqID);
            lastValuesCache.remove(mdReqID);

            sendCancelMarketDataRequestToVenue(mdr, checkPoints);
         }
      }
   }

   /**
    * Venue snapshot entry point; the private overload does all the work.
    */
   @Override
   public void onMarketDataSnapshot(final MarketDataSnapshot message) {
      onMarketDataSnapshot(message, false);
   }

   /**
    * Drops a snapshot without sender, then under the security lock checks that the venue owns the
    * MDReqID, merges the message into a full book against the cached one for subscription types
    * '1' and '2', caches it and queues it to every group using that MDReqID. Unknown MDReqIDs are
    * only logged at debug level.
    */
   private void onMarketDataSnapshot(final MarketDataSnapshot mds, final boolean forced) {
      final UserID lpID = mds.getMessageRouting().getSenderSubID();
      if (lpID == null) {
         log.warn("No sender in " + mds);
         return;
      }
      final SecurityID secID = mds.getSecurityDefinition().getSecurityID();

      acquireInstrument(secID);
      try {
         final MDReqID mdReqID = mds.getMDReqID();
         if (mdReqIDByLP.containsValue(lpID, mdReqID)) {
            // A missing type is set to FULL before the switch; a type other than '1' or '2' keeps
            // the entries as received, so the cache takes the message unchanged.
            if (mds.getSubscriptionType() == null) {
               mds.setSubscriptionType(SubscriptionType.FULL());
            }
            switch (mds.getSubscriptionType().getValue()) {
               // Type '1' merges by depth position through aggregate.
               case '1':
                  MarketDataSnapshot previousMds = lastValuesCache.get(mdReqID);
                  if (previousMds != null) {
                     mds.setBidEntries(aggregate(mds.getBidEntries(), previousMds.getBidEntries()));
                     mds.setOfferEntries(aggregate(mds.getOfferEntries(), previousMds.getOfferEntries()));
                  }
                  else {
                     previousMds = mds;
                     List<MarketDataEntry> entries = Collections.emptyList();
                     mds.setBidEntries(aggregate(mds.getBidEntries(), entries));
                     mds.setOfferEntries(aggregate(mds.getOfferEntries(), entries));
                  }
                  break;
               // Type '2' merges by MDEntryID through aggregateDelta.
               case '2':
                  previousMds = lastValuesCache.get(mdReqID);
                  if (previousMds != null) {
                     mds.setBidEntries(aggregateDelta(mds.getBidEntries(), previousMds.getBidEntries()));
                     mds.setOfferEntries(aggregateDelta(mds.getOfferEntries(), previousMds.getOfferEntries()));
                  }
                  else {
                     previousMds = mds;
                     List<MarketDataEntry> entries = Collections.emptyList();
                     mds.setBidEntries(aggregateDelta(mds.getBidEntries(), entries));
                     mds.setOfferEntries(aggregateDelta(mds.getOfferEntries(), entries));
                  }
                  break;
               default:
                  break;
            }

            // The merged message itself becomes the cached value and is the same object queued to
            // the groups below, so the next update for this MDReqID is merged against these entry
            // lists.
            lastValuesCache.put(mdReqID, mds);
            SafeIterator<MarketDataGroup> safeReadIterator = mdGroupsByMDReqID.safeReadIterator(mdReqID);
            try {
               for (MarketDataGroup mdGroup : safeReadIterator) {
                  // The MDReqID is passed along with the group session for each queued item.
                  calculationGroupMultiSessionWorker.execute(mds, mdGroup, mdReqID);
               }
            }
            finally {
               safeReadIterator.close();
            }
         }
         else {
            if (log.isDebugEnabled()) {
               log.debug("Unknown MDReqID #" + mdReqID + " for Liquidity Provider #" + lpID);
            }
         }

      }
      finally {
         releaseInstrument(secID);
      }
   }

   /**
    * Merges position-indexed updates into a copy of the previous list, which itself is left
    * unchanged. With an empty previous list every non-DELETE entry is appended in order. Otherwise
    * CHANGE replaces the entry at its position, DELETE cuts the result from its position to the
    * end, and any other action inserts at its position, shifting later entries down; each position
    * applies to the list as earlier entries of the same message left it.
    */
   protected List<MarketDataEntry> aggregate(final List<MarketDataEntry> newEntries, final List<MarketDataEntry> previousEntries) {
      final List<MarketDataEntry> res = new ArrayList<MarketDataEntry>(previousEntries);

      if (previousEntries.isEmpty()) {
         for (MarketDataEntry newEntry : newEntries) {
            if (UpdateAction.DELETE() == newEntry.getUpdateAction()) {
               /*
                * If previous mds is empty then a full insert has been
                * correctly built but when parsing entries we append them
                * and we get extra entries that are in delete mode (from
                * original injected mds).
                */
               continue;
            }
            res.add(newEntry);
         }
         return res;
      }

      // Holds the position of the last truncation, or -1 when no DELETE has cut the list yet.
      int lastDeletePosition = -1;
      for (Iterator<MarketDataEntry> iterator = newEntries.iterator(); iterator.hasNext();) {
         final MarketDataEntry newEntry = iterator.next();
         final int depthPosition = newEntry.getDepthPosition();

         if (UpdateAction.CHANGE() == newEntry.getUpdateAction()) {
            // Missing price, quantity and in-house quantity are taken from the previous entry, and
            // the incoming entry object is changed in place. Example: previous [A, B, C], CHANGE
            // at 1 with no quantity and then NEW at 0 gives [A, B', C] and then [X, A, B', C].
            final MarketDataEntry previousEntry = previousEntries.get(depthPosition);
            if (newEntry.getPrice() == null) {
               newEntry.setPrice(previousEntry.getPrice());
            }
            if (newEntry.getQuantity() == null) {
               newEntry.setQuantity(previousEntry.getQuantity());
            }
            if (newEntry.getInHouseQuantity() == null) {
               newEntry.setInHouseQuantity(previousEntry.getInHouseQuantity());
            }
            res.set(depthPosition, newEntry);
         }
         else if (UpdateAction.DELETE() == newEntry.getUpdateAction()) {
            if (depthPosition < res.size()) {
               // Deleting several entries in a single injected MDS. All
               // those entries must be
               // deleted from previous event.
               // Example:
               // previous injected MDS - DELETE 1.0. Last deletePosition
               // is 1.
               // new injected MDS - DELETE 0.0. Now, under our
               // assumption, it means that
               // entries 0 and 1 must be deleted. deletePostion is now 0.
               res.subList(depthPosition, res.size()).clear();
               lastDeletePosition = depthPosition;
            }
            else if (lastDeletePosition != -1 && ++lastDeletePosition != depthPosition) {
               log.warn("Injected incremental mds with delete updateactions were not correctly ordered.");
            }
         }
         else {
            res.add(depthPosition, newEntry);
         }
      }

      // After the loop the deletes are expected to have reached the last previous position: with
      // three previous entries, DELETE 1 then DELETE 2 ends at 2 and passes, while DELETE 1 alone
      // ends at 1 and warns, though the truncation has already been applied.
      if (lastDeletePosition != -1 && lastDeletePosition != previousEntries.size() - 1) {
         log.warn("Injected incremental mds was not correctly constructed" + ". deletePostion=" + lastDeletePosition + " size="
                  + previousEntries.size());
      }

      return res;
   }

   /**
    * Applies NEW, CHANGE and DELETE entries, matched by MDEntryID, to the
    * previous entries and returns the resulting list.
    */
   protected List<MarketDataEntry> aggregateDelta(final List<MarketDataEntry> newEntries, final List<MarketDataEntry> previousEntries) {
      // CHANGE and DELETE look entries up by MDEntryID in this working copy, so earlier entries of
      // the same message are visible to later ones.
      final List<MarketDataEntry> res = new ArrayList<MarketDataEntry>(previousEntries);

      if (previousEntries.isEmpty()) {
         // same as snapshot
         for (MarketDataEntry newEntry : newEntries) {
            if (UpdateAction.DELETE() == newEntry.getUpdateAction()) {
               /*
                * If previousEntries is empty then a full insert has been
                * correctly built but when parsing entries we append them
                * and we get extra entries that are in delete mode (from
                * original injected mds).
                */
               continue;
            }
            res.add(newEntry);
         }
         return res;
      }

      for (MarketDataEntry newEntry : newEntries) {
         final UpdateAction updateAction = newEntry.getUpdateAction();
         // NEW is appended with no ID check, so a NEW for an ID already present leaves two entries
         // with that ID, and a later CHANGE or DELETE reaches only the first one.
         if (UpdateAction.NEW() == updateAction) {
            res.add(newEntry);
            continue;
         }

         MDEntryID newMDEntryID = newEntry.getMDEntryID();
         boolean mdeEntryMatch = false;
         Iterator<MarketDataEntry> resIter = res.iterator();
         while (resIter.hasNext()) {
            MarketDataEntry previousEntry = resIter.next();
            if (!previousEntry.getMDEntryID().equals(newMDEntryID)) {
               continue;
            }
            mdeEntryMatch = true;
            if (UpdateAction.CHANGE() == updateAction) {
               if (newEntry.getPrice() == null) {
                  newEntry.setPrice(previousEntry.getPrice());
               }
               if (newEntry.getQuantity() == null) {
                  newEntry.setQuantity(previousEntry.getQuantity());
               }
               // A changed entry moves to the end of the list: [a, b, c] with CHANGE b gives [a,
               // c, b'].
               resIter.remove();
               res.add(newEntry);
               break;
            }
            else if (UpdateAction.DELETE() == updateAction) {
               resIter.remove();
               break;
            }
         }

         // A DELETE whose ID is not present is ignored.
         if (!mdeEntryMatch && updateAction != UpdateAction.DELETE()) {
            // this means it's a change action when there is no previous
            // record with the same MDEntryID(MDEntryID=5, for example).
            // Assume this means a NEW action.
            res.add(newEntry);
         }
      }

      return res;
   }

   /**
    * This build the full MDS for a {@link MarketDataGroup}. It looks up in the last values cache
    * the snapshots of all requests that belong to the group and transforms them.
    */
   private MarketDataSnapshot getGroupMDS(final MarketDataGroup group) {
      // A cached group result is returned as is; otherwise every cached venue value of the group's
      // outgoing requests is replayed and whatever the group has cached afterwards is returned,
      // which can still be null.
      MarketDataSnapshot groupMDS = group.getCachedMDS();
      if (groupMDS != null) {
         return groupMDS;
      }
      else {
         SafeIterator<MarketDataRequest> safeReadIterator = subscriptionsByMDGroup.safeReadIterator(group);
         try {
            for (MarketDataRequest mdr : safeReadIterator) {
               final MarketDataSnapshot lvc = lastValuesCache.get(mdr.getMDReqID());
               group.transform(lvc);
            }
            return group.getCachedMDS();
         }
         finally {
            safeReadIterator.close();
         }
      }
   }

   /**
    * Re-sends data on demand. With only a security, each venue's non-empty cached books for it are
    * replayed as if just received. For a user with subscriptions, each of that user's requests, on
    * every security or only the given one, gets a fresh snapshot from snapshotMarket. For a user
    * that is a venue, its cached books for the given security are replayed; a null security
    * matches none of them. Otherwise only a warning is logged.
    */
   @Override
   public void forceResendMarketDataSnapshot(SecurityID secID, UserID userID) {
      if (userID == null && secID == null) {
         throw new RuntimeException("Cannot forceResendMarketDataSnapshot with null secID and userID");
      }
      if (userID == null) {
         forceResendMarketDataSnapshot(secID);
         return;
      }

      if (requestInfosByOwnerAndMDReqID.containsKey(userID)) {
         SafeIterator<Map.Entry<SecurityID, List<MarketDataGroup>>> ite = mdGroupsBySecID.entrySetSafeIterator();
         try {
            for (Map.Entry<SecurityID, List<MarketDataGroup>> entry : ite) {
               if (secID != null && !secID.equals(entry.getKey())) {
                  continue;
               }
               for (MarketDataGroup group : entry.getValue()) {
                  for (MarketDataRequestInfo mdri : group.getMarketDataRequestInfos()) {
                     if (mdri.getSenderSubID().equals(userID)) {
                        MarketDataSnapshot mds = snapshotMarket(mdri.getMarketDataRequest());
                        mds.setTrigger(Trigger.ADMIN());
                        // sendTransformedSnapshot is used because snapshotMarket has already
                        // applied the transformer; sendMarketDataSnapshot would apply it a second
                        // time.
                        sendTransformedSnapshot(mdri, mds);
                     }
                  }
               }
            }
         }
         finally {
            ite.close();
         }
      }
      else if (!subscriptionsByLP.isEmpty(userID)) {
         SafeIterator<MarketDataRequest> ite = subscriptionsByLP.safeReadIterator(userID);
         try {
            recontributeOutgoingSubscriptions(secID, ite);
         }
         finally {
            ite.close();
         }
      }
      else {
         log.warn("forceResendMarketDataSnapshot not possible, no data for " + userID);
      }
   }

   /**
    * Replays the given security's cached books for all venues.
    */
   private void forceResendMarketDataSnapshot(SecurityID secID) {
      SafeIterator<Map.Entry<UserID, Set<MarketDataRequest>>> ite = subscriptionsByLP.entrySetSafeIterator();
      try {
         for (Map.Entry<UserID, Set<MarketDataRequest>> entry : ite) {
            recontributeOutgoingSubscriptions(secID, entry.getValue());
         }
      }
      finally {
         ite.close();
      }
   }

   /**
    * Replays non-empty cached venue snapshots for the given security through onMarketDataSnapshot,
    * so they go through the normal merge and are queued again to every group on their MDReqID.
    */
   private void recontributeOutgoingSubscriptions(SecurityID secID, Iterable<MarketDataRequest> mdrs) {
      for (MarketDataRequest mdr : mdrs) {
         if (!mdr.getSecurityDefinition().getSecurityID().equals(secID)) {
            continue;
         }
         MarketDataSnapshot mds = lastValuesCache.get(mdr.getMDReqID());
         if (mds != null && (mds.getBidEntryCount() != 0 || mds.getOfferEntryCount() != 0)) {
            onMarketDataSnapshot(mds);
         }
      }
   }

   @Override
   public void haltMarketData(UserID userID, SecurityID securityID, String reason) {
      log.warn("haltMarketData is not supported");
   }

   @Override
   public void restoreMarketData(UserID userID, SecurityID secID) {
      log.warn("restoreMarketData is not supported");
   }

   /**
    * User-level queue with one session per request info; process amends the shared group snapshot
    * into the request's own snapshot and delivers it, logging any failure. It is created with the
    * engine, so unlike the group worker it exists before start.
    */
   protected final ThrottlingMultiSessionsBlockingQueue<MarketDataRequestInfo, MarketDataSnapshot> userMDSStreamMultiSessionWorker = new ThrottlingMultiSessionsBlockingQueue<MarketDataRequestInfo, MarketDataSnapshot>() {

      @Override
      public void mergeElements(MarketDataRequestInfo sessionKey, MarketDataSnapshot dest, MarketDataSnapshot src) {
         // no need
      }

      @Override
      protected void process(MarketDataSnapshot mds, MarketDataRequestInfo requestInfo) {
         try {
            sendMarketDataSnapshot(requestInfo, amendUserMarketDataSnapshot(requestInfo, mds));
         }
         catch (Throwable e) {
            log.error("Error while processing mds", e);
         }
      }
   };

   /**
    * Copies book and state from a group snapshot into the request's reusable snapshot and returns
    * that same object, so each request has one snapshot instance that is overwritten on every
    * update. Entries and custom fields are replaced; each listed scalar field is copied only when
    * set on the group snapshot, so a value written earlier stays when the group omits it. The
    * trigger falls back to LP, and checkpoints are replaced by the group's.
    */
   protected MarketDataSnapshot amendUserMarketDataSnapshot(MarketDataRequestInfo requestInfo, MarketDataSnapshot groupMDS) {
      // we reuse the MDS, no need to create a new one
      MarketDataSnapshot mds = requestInfo.getMarketDataSnapshot();

      // TODO: handle IncrementalRefresh

      mds.getBidEntries().clear();
      mds.appendBidEntries(groupMDS.getBidEntries());
      mds.getOfferEntries().clear();
      mds.appendOfferEntries(groupMDS.getOfferEntries());
      mds.setBestAggregatedBid(groupMDS.getBestAggregatedBid());
      mds.setBestAggregatedOffer(groupMDS.getBestAggregatedOffer());

      MessageRouting messageRouting = mds.getMessageRouting();
      // The sender is copied only when the group snapshot has one, otherwise the request snapshot
      // keeps its previous sender.
      if (groupMDS.getMessageRouting().isSetSenderSubID()) {
         messageRouting.setSenderSubID(groupMDS.getMessageRouting().getSenderSubID());
      }

      mds.clearCustomFields();
      mds.copyCustomFieldsFrom(groupMDS);
      // as a subscription's custom fields with same name could override
      // the mds's ones, we copy the custom fields of the subscription at
      // last
      mds.copyCustomFieldsFrom(requestInfo.getMarketDataRequest()); // FIXME
                                                                    // performance
                                                                    // here
      if (groupMDS.isSetLocallyTradableMDS()) {
         mds.setLocallyTradableMDS(groupMDS.getLocallyTradableMDS());
      }
      if (groupMDS.isSetClosePx()) {
         mds.setClosePx(groupMDS.getClosePx());
      }
      if (groupMDS.isSetHighPx()) {
         mds.setHighPx(groupMDS.getHighPx());
      }
      if (groupMDS.isSetLastContributor()) {
         mds.setLastContributor(groupMDS.getLastContributor());
      }
      if (groupMDS.isSetLastNegoPxDirection()) {
         mds.setLastNegoPxDirection(groupMDS.getLastNegoPxDirection());
      }
      if (groupMDS.isSetLastNegoSize()) {
         mds.setLastNegoSize(groupMDS.getLastNegoSize());
      }
      if (groupMDS.isSetLastPx()) {
         mds.setLastPx(groupMDS.getLastPx());
      }
      if (groupMDS.isSetLastPxDirection()) {
         mds.setLastPxDirection(groupMDS.getLastPxDirection());
      }
      if (groupMDS.isSetLastSize()) {
         mds.setLastSize(groupMDS.getLastSize());
      }
      if (groupMDS.isSetLastTradeDate()) {
         mds.setLastTradeDate(groupMDS.getLastTradeDate());
      }
      if (groupMDS.isSetLocalTradingStatus()) {
         mds.setLocalTradingStatus(groupMDS.getLocalTradingStatus());
      }
      if (groupMDS.isSetLowPx()) {
         mds.setLowPx(groupMDS.getLowPx());
      }
      if (groupMDS.isSetNegotiationID()) {
         mds.setNegotiationID(groupMDS.getNegotiationID());
      }
      if (groupMDS.isSetNegotiationState()) {
         mds.setNegotiationState(groupMDS.getNegotiationState());
      }
      if (groupMDS.isSetNotNullClosePx()) {
         mds.setNotNullClosePx(groupMDS.getNotNullClosePx());
      }
      if (groupMDS.isSetOpenPx()) {
         mds.setOpenPx(groupMDS.getOpenPx());
      }
      if (groupMDS.isSetTriggerID()) {
         mds.setTriggerID(groupMDS.getTriggerID());
      }
      if (groupMDS.isSetText()) {
         mds.setText(groupMDS.getText());
      }
      if (groupMDS.isSetVol()) {
         mds.setVol(groupMDS.getVol());
      }
      if (groupMDS.isSetTimeStamp()) {
         mds.setTimeStamp(groupMDS.getTimeStamp());
      }
      if (groupMDS.isSetSpreadGroupID()) {
         mds.setSpreadGroupID(groupMDS.getSpreadGroupID());
      }
      if (groupMDS.isSetTrigger()) {
         mds.setTrigger(groupMDS.getTrigger());
      }
      else {
         mds.setTrigger(Trigger.LP());
      }

      messageRouting.getCheckPoints().clear();
      messageRouting.appendCheckPoints(groupMDS.getMessageRouting().getCheckPoints());
      return mds;
   }

   /**
    * Collects distinct MDReqIDs and closes the iterable when it is a SafeIterator, so callers can
    * pass a safe read iterator straight in without closing it themselves.
    */
   private Set<MDReqID> collectMDReqIDs(Iterable<MarketDataRequest> ite) {
      Set<MDReqID> ret = new HashSet<MDReqID>();
      try {
         for (MarketDataRequest mdr : ite) {
            ret.add(mdr.getMDReqID());
         }
      }
      finally {
         if (ite instanceof SafeIterator<?>) {
            ((SafeIterator<MarketDataRequest>) ite).close();
         }
      }
      return ret;
   }

   /**
    * Handles a group whose outgoing venue requests changed. If the set of MDReqIDs is unchanged,
    * each request is just re-sent to its venue; otherwise all old registrations are dropped and
    * the new ones registered. Example: old {R1, R2} to new {R1, R3} unregisters both and registers
    * R1 and R3, cancelling and re-sending R1 only when no other group still holds it. Every
    * request of the group is then queued the group's current book.
    */
   public void onOutgoingMarketDataRequestChange(final MarketDataGroup marketDataGroup) {
      if (!subscriptionsByMDGroup.containsKey(marketDataGroup)) {
         log.warn("Unknown MarketDataGroup: " + marketDataGroup);
         return;
      }

      Set<MDReqID> oldMDReqIDs = collectMDReqIDs(subscriptionsByMDGroup.safeReadIterator(marketDataGroup));
      Set<MDReqID> newMDReqIDs = collectMDReqIDs(marketDataGroup.getOutgoingMarketDataRequests());
      // Set comparison ignores order and duplicate requests, so reordered requests count as an
      // update only.
      final boolean isUpdateOnly = newMDReqIDs.equals(oldMDReqIDs);
      if (log.isInfoEnabled()) {
         log.info("OutgoingMarketDataRequestChange from " + oldMDReqIDs + " to " + newMDReqIDs + " = "
                  + (isUpdateOnly ? "UPDATE" : "RE-SUBSCRIBE") + ", group: " + marketDataGroup);
      }
      if (isUpdateOnly) {
         for (MarketDataRequest mdr : marketDataGroup.getOutgoingMarketDataRequests()) {
            sendMarketDataRequestToVenue(mdr, null); // this should act as an
                                                     // update
         }
      }
      else {
         unregisterOutgoingGroupMDRs(marketDataGroup, null);
         registerOutgoingGroupMDRs(marketDataGroup, null);
      }

      // then send the last known values of these subscriptions
      MarketDataSnapshot mds = getGroupMDS(marketDataGroup);
      // With no book yet nothing is queued; the same snapshot object is queued for every request.
      if (mds != null) {
         for (MarketDataRequestInfo requestInfo : marketDataGroup.getMarketDataRequestInfos()) {
            userMDSStreamMultiSessionWorker.execute(mds, requestInfo, null);
         }
      }
   }

   /**
    * Re-homes the given infos: each is removed from its owner and group, then registered again
    * with its own listener and no report, which attaches it to whichever group now corresponds or
    * to a new one and sends it a fresh snapshot.
    */
   public void onMarketDataRequestInfoMoved(final MarketDataGroup marketDataGroup, Collection<MarketDataRequestInfo> mdris) {
      for (MarketDataRequestInfo mdri : mdris) {
         removeRequestInfo(mdri, null);
         registerSusbcription(mdri.getMarketDataRequest(), mdri.getMarketListener(), false);
      }
   }

   @Override
   public void onUserConnection(User user) {
      // nothing to do
   }

   /**
    * For a venue, pushes an empty snapshot through onMarketDataSnapshot for each of its MDReqIDs
    * with a non-empty cached book, so each is handled as a new update from that venue. For any
    * other user, every stored request of that user is removed along with its group memberships.
    */
   @Override
   public void onUserDisconnection(User user) {
      UserID userID = user.getUserID();
      if (Profile.LIQUIDITY_PROVIDER().equals(user.getProfile())) {
         if (!subscriptionsByLP.isEmpty(userID)) {
            // One empty message is reused for every MDReqID; its security and MDReqID are
            // overwritten before each call.
            MarketDataSnapshot emptyMds = STMessageFactory.newMarketDataSnapshot();
            emptyMds.getMessageRouting().setSenderSubID(userID);
            int count = 0;
            SafeIterator<MarketDataRequest> ite = subscriptionsByLP.safeReadIterator(userID);
            try {
               for (MarketDataRequest mdr : ite) {
                  MarketDataSnapshot mds = lastValuesCache.get(mdr.getMDReqID());
                  if (mds != null && (mds.getBidEntryCount() != 0 || mds.getOfferEntryCount() != 0)) {
                     emptyMds.setSecurityDefinition(mds.getSecurityDefinition());
                     emptyMds.setMDReqID(mdr.getMDReqID());
                     onMarketDataSnapshot(emptyMds);
                  }
                  // The count covers every subscription of the venue, including those skipped
                  // because their cached book was empty.
                  count++;
               }
            }
            finally {
               ite.close();
            }
            if (log.isInfoEnabled()) {
               log.info(count + " last value caches cleaned for venue " + userID);
            }
         }
      }
      else {
         final Map<MDReqID, MarketDataRequestInfo> requestInfosByMDReqID = requestInfosByOwnerAndMDReqID.get(userID);
         if (requestInfosByMDReqID == null || requestInfosByMDReqID.isEmpty()) {
            return;
         }

         if (log.isInfoEnabled()) {
            log.info("Disconnection of #" + userID + ", RequestInfo count: " + requestInfosByMDReqID.size());
         }
         int count = 0;
         // Removing entries while iterating works because the inner maps are created as
         // ConcurrentHashMap, whose iterators tolerate concurrent removal.
         for (Iterator<Map.Entry<MDReqID, MarketDataRequestInfo>> ite = requestInfosByMDReqID.entrySet().iterator(); ite.hasNext(); count++) {
            Map.Entry<MDReqID, MarketDataRequestInfo> entry = ite.next();
            MarketDataRequestInfo requestInfo = entry.getValue();
            removeRequestInfo(requestInfo, null);

            userMDSStreamMultiSessionWorker.removeSession(requestInfo);
         }
         if (log.isInfoEnabled()) {
            log.info(count + " Requests removed for #" + userID);
         }
      }
   }

   /**
    * On restate of a non-halted venue, re-sends each of its outgoing requests with the restate's
    * checkpoints; restates of other users are ignored.
    */
   @Override
   public void onUserRestate(User user, GatewayRestate gatewayRestate) {
      if (user == null || user.getHalted()) {
         return;
      }
      UserID userID = user.getUserID();
      if (Profile.LIQUIDITY_PROVIDER() == (user.getProfile())) {
         SafeIterator<MarketDataRequest> ite = subscriptionsByLP.safeReadIterator(userID);
         try {
            for (MarketDataRequest mdr : ite) {
               sendMarketDataRequestToVenue(mdr, gatewayRestate.getMessageRouting().getCheckPoints());
            }
         }
         finally {
            ite.close();
         }
         if (log.isInfoEnabled()) {
            log.info("Venue #" + userID + " restate");
         }
      }
   }

   /**
    * Registers an in-process subscription: no report is produced and snapshots go to the listener
    * instead of the invocation service. Unlike onMarketDataRequest it runs without the instrument
    * lock.
    */
   @Override
   public void registerMarketListener(final MarketDataRequest mdr, final MarketListener marketListener) throws IllegalArgumentException {
      registerSusbcription(mdr, marketListener, false);
   }

   /**
    * In-process cancel; the outcome is not reported, neither on success nor when the subscription
    * is unknown.
    */
   @Override
   public void removeMarketListener(final CancelMarketDataRequest cmdr, final MarketListener marketListener)
            throws IllegalArgumentException {
      onCancelMarketDataRequest(cmdr, marketListener, false);
   }

   @Override
   public boolean isMarketListenerRegistered(SecurityID securityID, UserID observer, MarketListener marketListener) {
      return false;// TODO
   }

   @Override
   public void setBaseInvokationService(BaseInvokationService baseInvokationService) {
      this.baseInvokationService = baseInvokationService;
   }

   /**
    * Builds a one-off snapshot for a request without registering anything: a throwaway group is
    * created, fed the cached values of its outgoing requests, read and discarded. A request
    * without sender gets null; when no book results, an empty snapshot for the security and
    * MDReqID is returned untransformed. Otherwise the new info's snapshot is amended, tagged ADMIN
    * and passed through the transformer, which may also yield null.
    */
   @Override
   public MarketDataSnapshot snapshotMarket(MarketDataRequest mdr) {
      final UserID senderSubID = mdr.getMessageRouting().getSenderSubID();
      if (senderSubID == null) {
         return null;
      }

      MarketDataRequestInfo requestInfo = new MarketDataRequestInfo(mdr, null);
      // group is marked as snapshot
      MarketDataGroup marketDataGroup = marketDataGroupFactory.newMarketDataGroup(this, requestInfo.getMarketDataRequest());
      marketDataGroup.setOrigin("snapshotMarket");

      for (MDReqID mdReqID : collectMDReqIDs(marketDataGroup.getOutgoingMarketDataRequests())) {
         final MarketDataSnapshot lvc = lastValuesCache.get(mdReqID);
         if (lvc != null) {
            marketDataGroup.transform(lvc);
         }
      }
      MarketDataSnapshot groupMDS = marketDataGroup.getCachedMDS();
      marketDataGroup.notifyDiscarded();

      if (groupMDS != null) {
         MarketDataSnapshot userMDS = amendUserMarketDataSnapshot(requestInfo, groupMDS);
         userMDS.setTrigger(Trigger.ADMIN());
         return transformIfRequired(userMDS);
      }
      else {
         return emptyMDS(requestInfo);
      }
   }

   protected void logWarn(String message, Throwable th) {
      log.warn("An exception occurs when calling " + message, th);
   }

   /**
    * Exposed over JMX; counts stored subscriber requests across all owners, each sender and
    * MDReqID pair once.
    */
   @ManagedAttribute
   public int getUserSubscriptionCount() {
      int size = 0;
      for (Map<MDReqID, MarketDataRequestInfo> requestInfoByID : requestInfosByOwnerAndMDReqID.values()) {
         size += requestInfoByID.size();
      }
      return size;
   }

   /**
    * Reads the group worker, which is null until start runs or a worker is injected.
    */
   @ManagedAttribute
   public int getCalculationGroupQueueSize() {
      return calculationGroupMultiSessionWorker.size();
   }

   @ManagedAttribute
   public int getCalculationGroupQueueSessionCount() {
      return calculationGroupMultiSessionWorker.getSessionCount();
   }
   
   @ManagedAttribute
   public long getCalculationGroupThrottledItemsNumber(){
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
   
   @ManagedAttribute
   public long getUserMDSStreamThrottledItemsNumber(){
      return userMDSStreamMultiSessionWorker.getThrottledCount();
   }  

   /**
    * Counts outgoing venue requests across venues; each distinct MDReqID is counted once however
    * many groups share it.
    */
   @ManagedAttribute
   public int getSourceSubscriptionCount() {
      int size = 0;
      SafeIterator<Map.Entry<UserID, Set<MarketDataRequest>>> ite = subscriptionsByLP.entrySetSafeIterator();
      try {
         for (Map.Entry<UserID, Set<MarketDataRequest>> entry : ite) {
            size += entry.getValue().size();
         }
      }
      finally {
         ite.close();
      }
      return size;
   }

   /**
    * Counts securities that currently have at least one group; keys whose group list has become
    * empty are skipped.
    */
   @ManagedAttribute
   public int getCurrentSecurityCount() {
      int size = 0;
      SafeIterator<Map.Entry<SecurityID, List<MarketDataGroup>>> ite = mdGroupsBySecID.entrySetSafeIterator();
      try {
         for (Map.Entry<SecurityID, List<MarketDataGroup>> entry : ite) {
            if (!entry.getValue().isEmpty()) {
               size++;
            }
         }
      }
      finally {
         ite.close();
      }
      return size;
   }

   /**
    * Must run before any report or snapshot is sent, since those paths dereference nodeController.
    */
   @Override
   public void setIBusRegistry(IBusRegistry registry) {
      nodeController = registry.getNodeController();
      peeringController = registry.getPeeringController();
   }

   public void setScheduledExecutorNbThreads(int scheduledExecutorNbThreads) {
      this.scheduledExecutorNbThreads = scheduledExecutorNbThreads;
   }

   @Override
   public void rollbackMarketDataRequest(MarketDataRequest message) {
      // TODO Auto-generated method stub

   }

   @Override
   public void rollbackCancelMarketDataRequest(CancelMarketDataRequest message) {
      // TODO Auto-generated method stub

   }

   /**
    * Answers false when the sender has no requests or lacks the given MDReqID, or when the
    * security has no group. A null sender skips the owner checks and a null security definition
    * skips the group check, so a request with neither returns true.
    */
   @Override
   public boolean isSubscribed(MarketDataRequest message) {
      UserID senderSubID = message.getMessageRouting().getSenderSubID();
      if (senderSubID != null) {
         Map<MDReqID, MarketDataRequestInfo> requestInfosByMDReqID = requestInfosByOwnerAndMDReqID.get(senderSubID);
         if (requestInfosByMDReqID == null || requestInfosByMDReqID.isEmpty()) {
            return false;
         }
         if (message.getMDReqID() != null && !requestInfosByMDReqID.containsKey(message.getMDReqID())) {
            return false;
         }
      }
      if (message.getSecurityDefinition() != null && mdGroupsBySecID.isEmpty(message.getSecurityDefinition().getSecurityID())) {
         return false;
      }
      return true;
   }

   /**
    * Flattens all stored subscriber requests of all owners into a new list.
    */
   @Override
   public Collection<MarketDataRequest> getAllMarketDataRequests() {
      Collection<MarketDataRequest> ret = new ArrayList<MarketDataRequest>();
      for (Map<MDReqID, MarketDataRequestInfo> entry : requestInfosByOwnerAndMDReqID.values()) {
         for (MarketDataRequestInfo ri : entry.values()) {
            ret.add(ri.getMarketDataRequest());
         }
      }
      return ret;
   }

   @Override
   public void invalidateDistribution(UserID subscriber, MDReqID mdReqID) {
      // TODO Auto-generated method stub
   }

   @Override
   public void invalidateRequest(UserID subscriber, MDReqID mdReqID) {
      // TODO Auto-generated method stub
   }

   @Override
   public void resetInstrumentStats(SecurityID securityID) {
      // TODO Auto-generated method stub
   }

   /**
    * Copies the given checkpoints into the request, which are null when called from
    * onOutgoingMarketDataRequestChange, and sends it to its target venue; returns whether it was
    * sent.
    */
   protected boolean sendMarketDataRequestToVenue(final MarketDataRequest mdr, final List<CheckPoint> lstCP) {
      final UserID venueID = mdr.getMessageRouting().getTargetSubID();
      final boolean isLPConnected = isLPConnected(venueID);
      if (isLPConnected) {
         if (logMDSubscriptions.isInfoEnabled()) {
            logMDSubscriptions.info("Subscribing to " + mdr.getSecurityDefinition().getSecurityID() + " / " + venueID + " ("
                     + mdr.getMDReqID() + "): " + mdr);
         }
         CheckPointProvider.getInstance().copyCheckPoints(lstCP, mdr);
         baseInvokationService.sendMessage(mdr);
         return true;
      }
      return false;
   }

   private boolean isLPConnected(UserID venueID) {
      final boolean isLPConnected = true;
      return isLPConnected;
   }

   /**
    * Builds a cancel carrying the same security, MDReqID and target venue as the original request,
    * so the venue can match it to that subscription.
    */
   protected void sendCancelMarketDataRequestToVenue(final MarketDataRequest mdr, final List<CheckPoint> lstCP) {
      final UserID venueID = mdr.getMessageRouting().getTargetSubID();
      final boolean isLPConnected = isLPConnected(venueID);
      if (isLPConnected) {
         final CancelMarketDataRequest cmdr = STMessageFactory.newCancelMarketDataRequest(mdr.getSecurityDefinition());
         cmdr.setMDReqID(mdr.getMDReqID());
         cmdr.getMessageRouting().setTargetSubID(venueID);

         if (logMDSubscriptions.isInfoEnabled()) {
            logMDSubscriptions.info("Un-subscribing from " + mdr.getSecurityDefinition().getSecurityID() + " / " + venueID + " ("
                     + cmdr.getMDReqID() + ")");
         }

         CheckPointProvider.getInstance().copyCheckPoints(lstCP, cmdr);
         baseInvokationService.sendMessage(cmdr);
      }
   }

   /**
    * Send a {@link MarketDataReport} to the listener.
    */
   protected void sendMarketDataReport(MarketDataRequest mdr, String reason, Status status, MarketListener marketListener) {
      // Addressed back to the request's sender. A listener gets the report directly; otherwise it
      // goes over the invocation service only while the node is active, so an inactive node sends
      // nothing.
      final MarketDataReport report = STMessageFactory.newMarketDataReport(mdr.getSecurityDefinition(), mdr.getMDReqID());
      report.getMessageRouting().setTargetSubID(mdr.getMessageRouting().getSenderSubID());
      report.setReason(reason);
      report.setStatus(status);
      report.setRequestType(MDRequestType.MDR());
      report.copyCustomFieldsFrom(mdr);
      CheckPointProvider.getInstance().copyCheckPoints(mdr, report);
      if (status == Status.KO()) {
         log.warn("Sending Market Data Report " + status + " to " + report.getMessageRouting().getTargetSubID() + ": " + reason);
      }
      if (marketListener == null) {
         if (nodeController.isActive()) {
            baseInvokationService.sendMessage(report);
         }
      }
      else {
         marketListener.onMarketDataReport(report);
      }
   }

   /**
    * Same routing as the request report, but typed as a cancel report and copying from the cancel.
    */
   private void sendMarketDataReport(CancelMarketDataRequest cmdr, String reason, Status status, MarketListener marketListener) {
      final MarketDataReport report = STMessageFactory.newMarketDataReport(cmdr.getSecurityDefinition(), cmdr.getMDReqID());
      report.getMessageRouting().setTargetSubID(cmdr.getMessageRouting().getSenderSubID());
      report.setReason(reason);
      report.setStatus(status);
      report.setRequestType(MDRequestType.CMDR());
      report.copyCustomFieldsFrom(cmdr);
      CheckPointProvider.getInstance().copyCheckPoints(cmdr, report);

      if (status == Status.KO()) {
         log.warn("Sending Market Data Report " + status + " to " + report.getMessageRouting().getTargetSubID() + ": " + reason);
      }
      if (marketListener == null) {
         if (nodeController.isActive()) {
            baseInvokationService.sendMessage(report);
         }
      }
      else {
         marketListener.onMarketDataReport(report);
      }
   }

   /**
    * Send a {@link MarketDataReport} to the listener.
    */
   protected void sendMarketDataReport(final MarketDataRequestInfo requestInfo, final CancelMarketDataRequest cmdr, final String reason,
            final Status status, final List<CheckPoint> lstCP) {
      // Built from the stored request info: sent from the venue the original request targeted back
      // to its sender, with the original's conflation settings and custom fields forced in first
      // and the cancel's custom fields copied afterwards. Delivery follows the same listener or
      // active-node rule as the other reports.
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
      report.copyCustomFieldsFrom(cmdr);
      CheckPointProvider.getInstance().copyCheckPoints(lstCP, report);
      if (requestInfo.getMarketListener() == null) {
         if (nodeController.isActive()) {
            baseInvokationService.sendMessage(report);
         }
      }
      else {
         requestInfo.getMarketListener().onMarketDataReport(report);
      }
   }

   /**
    * Transform and transmit the MDS to the target
    * 
    * @param requestInfo
    *           contains info for transformation
    * @param mds
    *           snapshot
    */
   public void sendMarketDataSnapshot(final MarketDataRequestInfo requestInfo, final MarketDataSnapshot mds) {
      // A null result from the transformer means nothing is sent.
      final MarketDataSnapshot transformed = transformIfRequired(mds);
      sendTransformedSnapshot(requestInfo, transformed);
   }

   /**
    * Listener subscriptions always receive the snapshot; others get it over the invocation service
    * only when the request has market change feedback enabled and the node is active. Tracking
    * runs before delivery whenever MarketTracker reports active.
    */
   private void sendTransformedSnapshot(final MarketDataRequestInfo requestInfo, final MarketDataSnapshot transformed) {
      if (transformed == null) {
         // nothing to send
         return;
      }

      if (MarketTracker.isActive()) {
         MarketTracker.trackMarketDataSnapshot(transformed);
      }
      MarketListener marketListener = requestInfo.getMarketListener();
      if (marketListener != null) {
         marketListener.onMarketDataSnapshot(transformed);
      }
      else {
         if (requestInfo.getMarketChangeFeedbackEnabled() && nodeController.isActive()) {
            baseInvokationService.sendMessage(transformed);
         }
      }
   }

   /**
    * With no transformer the same object is returned; otherwise the transformer works on a clone,
    * so the request's reusable snapshot is left as it was, and an exception yields null, which
    * sendTransformedSnapshot treats as nothing to send.
    */
   protected MarketDataSnapshot transformIfRequired(MarketDataSnapshot mds) {
      if (marketDataTransformer == null) {
         return mds;
      }

      final MarketDataSnapshot transformed;
      transformerLatencyMonitor.start();
      try {
         transformed = marketDataTransformer.transform(mds.clone());
      }
      catch (Exception ex) {
         log.warn("Failed transforming " + mds, ex);
         return null;
      }
      finally {
         transformerLatencyMonitor.stop();
      }

      return transformed;
   }

   public void setMarketDataGroupFactory(MarketDataGroupFactory marketDataGroupFactory) {
      this.marketDataGroupFactory = marketDataGroupFactory;
   }

   /**
    * An injected worker is used by start instead of the default inner queue, so it must be set
    * before start.
    */
   public void setCalculationGroupMultiSessionWorker(
            ThrottlingMultiSessionsBlockingQueue<MarketDataGroup, MarketDataSnapshot> calculationGroupMultiSessionWorker) {
      this.calculationGroupMultiSessionWorker = calculationGroupMultiSessionWorker;
   }

   /**
    * Exposed over JMX; lists each owner's id followed by one indented line per MDReqID with its
    * request summary.
    */
   @ManagedAttribute
   public String[] getRequestInfo() {
      List<String> ret = new ArrayList<String>();
      for (Map.Entry<UserID, Map<MDReqID, MarketDataRequestInfo>> entry : requestInfosByOwnerAndMDReqID.entrySet()) {
         ret.add(entry.getKey().getValue());
         for (Map.Entry<MDReqID, MarketDataRequestInfo> data : entry.getValue().entrySet()) {
            MarketDataRequestInfo ri = data.getValue();
            ret.add("    " + data.getKey() + ": " + requestInfoToString(ri));
         }
      }
      return ret.toArray(new String[0]);
   }

   /**
    * The client is shown only when it differs from the sender, and a depth equal to
    * MarketDepth.FULL is shown as the word full.
    */
   private String requestInfoToString(MarketDataRequestInfo ri) {
      StringBuilder buff = new StringBuilder();
      buff.append(ri.getSecurityID());
      MarketDataRequest mdr = ri.getMarketDataRequest();
      UserID client = mdr.getClient();
      if (client != null && !client.equals(mdr.getMessageRouting().getSenderSubID())) {
         buff.append(" (");
         buff.append(client);
         buff.append(')');
      }
      if (mdr.getMarketDepth() != null) {
         buff.append(" depth=");
         buff.append(mdr.getMarketDepth() == MarketDepth.FULL ? "full" : mdr.getMarketDepth());
      }
      if (mdr.getDepthType() != null) {
         buff.append(' ');
         buff.append(mdr.getDepthType());
      }
      if (mdr.getvwapQuantityCount() > 0) {
         buff.append(' ');
         buff.append(mdr.getVwapQuantities());
      }
      if (mdr.hasCustomFields()) {
         buff.append(' ');
         buff.append(mdr.getCustomFields());
      }
      return buff.toString();
   }

   /**
    * Logs every index map and both collaborators at info level; the output grows with the number
    * of subscriptions and groups.
    */
   @ManagedOperation
   public void dump() {
      log.info("*********************");
      log.info("Distributor data dump");
      log.info("*********************");
      log.info("    requestInfosByOwnerAndMDReqID=" + requestInfosByOwnerAndMDReqID);
      log.info("    lastValuesCache=" + lastValuesCache);
      log.info("    mdReqIDByLP=" + mdReqIDByLP);
      log.info("    subscriptionsByLP=" + subscriptionsByLP);
      log.info("    subscriptionsByMDGroup=" + subscriptionsByMDGroup);
      log.info("    mdGroupsByMDReqID=" + mdGroupsByMDReqID);
      log.info("    mdGroupsBySecID=" + mdGroupsBySecID);
      log.info("    marketDataGroupFactory=" + marketDataGroupFactory);
      log.info("    marketDataTransformer=" + marketDataTransformer);
      log.info("***********************");
      log.info("End of Distrubutor dump");
      log.info("***********************");
   }

}
