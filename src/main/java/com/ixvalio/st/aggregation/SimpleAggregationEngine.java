package com.ixvalio.st.aggregation;

import com.ixvalio.ibus.aggregation.Aggregation;
import com.ixvalio.ibus.aggregation.AggregationRequestInfo;
import com.ixvalio.ibus.aggregation.MarketDataEntryImpl;
import com.ixvalio.ibus.aggregation.SimpleAggregationFactory;
import com.ixvalio.ibus.distribution.MarketDataTransformer;
import com.ixvalio.ibus.feed.MarketListener;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.DepthType;
import com.ixvalio.messages.fields.EndPointType;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.fields.SubscriptionType;
import com.ixvalio.messages.fields.Trigger;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.CheckPoint;
import com.ixvalio.messages.structures.DistribEndPoint;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.User;
import com.ixvalio.st.matchingengine.exception.DistributionException;
import com.ixvalio.st.orchestration.AbstractOrchestrator;
import com.ixvalio.util.concurrent.ConcurrentHashList;
import com.ixvalio.util.concurrent.SafeIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * This class is responsible of aggregating received MarketDataSnapshot for a specific security from the different liquidity providers, it then 
 * distribute the aggregated results depending on the client's MarketDataRequest.
 * 
 * There can be many MarketDataRequest for the same instruments, to avoid processing the same aggregation over and over, the SimpleAggregationEngine
 * finds or generates a previously generated Aggregation which is a registration list of all the incoming MarketDataSnapshot.
 * 
 * See {@link Aggregation} for more info.
 *
 */
@ManagedResource
public class SimpleAggregationEngine extends AbstractAggregationEngine {

    /**
     * Minimal mutable entry used to store provider-prefixed custom fields in an aggregation's
     * field set; equals and hashCode are not overridden, so two entries with the same key are
     * still distinct set members.
     */
    private static class SimpleEntry implements Entry<String,Object> {
        private String key;
        private Object value;

        public static SimpleEntry from(Entry<String,Object> entry,String cfKey) {
            SimpleEntry res = new SimpleEntry();
            // A key that already carries the provider prefix is left as it is, so a field received
            // already prefixed is not prefixed twice; for example "7#px" stays "7#px" while "px"
            // becomes "7#px".
            res.key = entry.getKey().startsWith(cfKey) ? entry.getKey() : cfKey + entry.getKey();
            res.value = entry.getValue();
            return res;
        }

        /**
         * Unlike Map.Entry.setValue this returns the new value rather than the old one.
         */
        public Object setValue(Object value) {
            this.value = value;
            return value;
        }

        public Object getValue() {
            return value;
        }

        public String getKey() {
            return key;
        }

    }

    /**
     * Maps {@link MarketDataRequest} by user identifier and {@link MDReqID}
     * This map is primarily used when a {@link CancelMarketDataRequest} is sent to cancel a specific {@link MarketDataRequest}.
     * And during a user disconnection, all {@link AggregationRequestInfo} related to the given UserID are automatically canceled.
     * See {@link #onUserDisconnection(User)}
     */
    protected final ConcurrentMap<UserID,Map<MDReqID,AggregationRequestInfo>> requestInfosByOwnerAndMDReqID = new ConcurrentHashMap<UserID,Map<MDReqID,AggregationRequestInfo>>();

    /**
     * Maps {@link AggregationRequestInfo} by subscriber user identifier.
     *
     */
    private final ConcurrentHashList<UserID,AggregationRequestInfo> requestInfosByUserID = new ConcurrentHashList<UserID,AggregationRequestInfo>();

    /**
     * Keep track of the last market data providers who sent market data
     */
    private final ConcurrentHashMap<SecurityID,UserID> lastContributorBySecID = new ConcurrentHashMap<SecurityID,UserID>();

    private static final String CANCELED_STATUS = "Canceled";

    private static final String SUBSCRIBED_STATUS = "Subscribed";

    private static final String UPDATED_STATUS = "Updated";

    /**
     * When merging custom fields originating from different market data providers, SimpleAggregationEngine
     * prepend each custom field name with the market data provider user id. Another behavior is defined
     * with this flag. If set to true, custom field from different
     * lps with the same name will override each others. It's up to the customer to ensure uniqueness of the name for 
     * the given instrument. 
     * 
     */
    private boolean mergeCustomFieldWithoutLPPrefix = false;

    /**
     * Uses the default factory; the comparator setters below cast aggregationFactory to
     * SimpleAggregationFactory and assume it was not replaced with another type.
     */
    public SimpleAggregationEngine() {
        aggregationFactory = new SimpleAggregationFactory();
    }

    /**
     * When a new MarketDataSnapshot is received from a market data provider, the SimpleAggregationEngine must 
     * first compare the current market data snapshot with the previous one registered on the same instruments for 
     * the same market data provider. This comparison generate a delta, a set of MarketDataEntries, which is 
     * then aggregated with the deltas received from others market data providers.
     * 
     * @param mds {@link MarketDataSnapshot} received from a market data provider
     */
    @Override
    public void onMarketDataSnapshot(MarketDataSnapshot mds) {
        UserID lp = mds.getMessageRouting().getSenderSubID();
        if (lp == null) {
            return;
        }
        SecurityDefinition secDef = mds.getSecurityDefinition();
        if (secDef == null) {
            return;
        }
        SecurityID secID = secDef.getSecurityID();
        if (secID == null) {
            return;
        }
        UserID onBehalf = mds.getClient();
        User senderUser = usersManager.getUser(lp);
        acquireInstrument(secID);
        try {
            // The disconnected-provider check only drops a snapshot when both sides carry entries;
            // a snapshot with an empty bid or offer side still passes, so a one-sided or clearing
            // update from a provider marked disconnected is still processed.
            if (!peeringController.isUserConnected(lp) && !mds.getBidEntries().isEmpty() && !mds.getOfferEntries().isEmpty()) {
                if (log.isDebugEnabled()) {
                    log.debug(new StringBuilder().append("Can't process MDS, user #").append(lp).append(" is not connected:").append(mds).toString());
                }
                return;
            }
            
            ConcurrentMap<UserID,MarketDataSnapshot> mdsByLp = lastValuesCache.get(secID);
            if (mdsByLp == null) {
                mdsByLp = new ConcurrentHashMap<UserID,MarketDataSnapshot>();
                lastValuesCache.put(secID,mdsByLp);
            }
            MarketDataSnapshot previousMds = null;
            List<MarketDataEntry> bids = null, offers = null;
            // A snapshot without a subscription type is treated as FULL, which sends it to the
            // default branch of the switch below.
            if (mds.getSubscriptionType() == null) {
                mds.setSubscriptionType(SubscriptionType.FULL());
            }
            switch (mds.getSubscriptionType().getValue()) {
                case '1':
                    // putIfAbsent keeps the older snapshot in the cache when one exists; the
                    // merged entry lists are written back into that cached object after
                    // distribution, so the cache always holds the accumulated book rather than the
                    // raw incoming message.
                    previousMds = mdsByLp.putIfAbsent(lp,mds);
                    if (previousMds != null) {
                        bids = aggregate(mds.getBidEntries(),previousMds.getBidEntries(),senderUser,onBehalf);
                        offers = aggregate(mds.getOfferEntries(),previousMds.getOfferEntries(),senderUser,onBehalf);
                    } else {
                        // On the first snapshot from this provider the incoming message itself
                        // becomes the cached one, and it is diffed against an empty list so every
                        // entry counts as new.
                        previousMds = mds;
                        List<MarketDataEntry> entries = Collections.emptyList();
                        bids = aggregate(mds.getBidEntries(),entries,senderUser,onBehalf);
                        offers = aggregate(mds.getOfferEntries(),entries,senderUser,onBehalf);
                    }
                    break;
                case '2':
                    previousMds = mdsByLp.putIfAbsent(lp,mds);
                    if (previousMds != null) {
                        bids = aggregateDelta(mds.getBidEntries(),previousMds.getBidEntries(),senderUser,onBehalf);
                        offers = aggregateDelta(mds.getOfferEntries(),previousMds.getOfferEntries(),senderUser,onBehalf);
                    } else {
                        previousMds = mds;
                        List<MarketDataEntry> entries = Collections.emptyList();
                        bids = aggregateDelta(mds.getBidEntries(),entries,senderUser,onBehalf);
                        offers = aggregateDelta(mds.getOfferEntries(),entries,senderUser,onBehalf);
                    }
                    break;
                default:
                    // Any subscription type other than '1' or '2' is treated as a full
                    // replacement: the new snapshot overwrites the cached one and its entries are
                    // only normalized, not diffed, so bids and offers stay null and previousMds is
                    // never rewritten below.
                    previousMds = mdsByLp.put(lp,mds);
                    for (MarketDataEntry newEntry : mds.getBidEntries()) {
                        normalizeMarketDataEntry(senderUser,onBehalf,(MarketDataEntryImpl) newEntry);
                    }
                    for (MarketDataEntry newEntry : mds.getOfferEntries()) {
                        normalizeMarketDataEntry(senderUser,onBehalf,(MarketDataEntryImpl) newEntry);
                    }
                    break;
            }

            contributionsByLp.put(lp,secDef);

            // Keep track of the last market data providers who sent a MDS
            lastContributorBySecID.put(secID,lp);
            // Distribution must run before the cached snapshot's entry lists are replaced, because
            // aggregateAndSort compares the incoming snapshot against previousMds as it stands
            // now; swapping the lists first would leave no difference to apply.
            processEnteringMarketDataSnapshot(secID,mds,previousMds,senderUser,onBehalf);
            if (bids != null) {
                previousMds.setBidEntries(bids);
            }
            if (offers != null) {
                previousMds.setOfferEntries(offers);
            }
        } finally {
            releaseInstrument(secID);
        }
    }

    private void processEnteringMarketDataSnapshot(SecurityID secID,MarketDataSnapshot mds,MarketDataSnapshot previousMds,User senderLP,UserID onBehalf) {
        ConcurrentHashList<UserID,Aggregation> lpAggregations = aggregationsBySecAndLps.get(secID);
        if (lpAggregations == null) {
            return;
        }
        SafeIterator<Aggregation> safeReadIterator = lpAggregations.safeReadIterator(senderLP.getUserID());
        try {
            for (Aggregation simpleAggregation : safeReadIterator) {
                Set<Entry<String,Object>> customFields = aggregateCustomFields(simpleAggregation,mds.getCustomFields(),senderLP.getUserID());

                // Compare incoming MarketDataEntries with the current bid and offer list and update the latter
                simpleAggregation.aggregateAndSort(mds,previousMds,senderLP);
                // A snapshot with depth type NONE is sent on as trade information only.
                boolean tradeInfoOnly = false;
                if (mds.getDepthType() == DepthType.NONE()) {
                    tradeInfoOnly = true;
                }
                simpleAggregation.sendMarketDataSnapshots(senderLP.getUserID(),customFields,mds.getTradeInformations(),tradeInfoOnly,mds.getMessageRouting().getCheckPoints());
            }
        } finally {
            // The iterator is always closed, even when distribution throws, so the provider's
            // aggregation list is released.
            safeReadIterator.close();
        }
    }

    /**
     * The user map is built as follow : all fields with key prefixed with "senderUserId#" 
     * should be removed and replaced with the new map from the sender user.
     * These fields with following implementation equivalent to the following code : 
     * <pre>
     * previousMap - previousdMap.get(senderUserId) + currentMap;
     * newMap = previousMap + currentMap'
     * where (previousdMap.get(senderUserId) = filtering onn prefix "senderUserId#"
     * </pre> 
     *
     * @param aggregation
     * @param newCustomFields
     * @param senderUserID
     * @return
     */
    private Set<Entry<String,Object>> aggregateCustomFields(Aggregation aggregation,Set<Entry<String,Object>> newCustomFields,UserID senderUserID) {
        Set<Entry<String,Object>> customFields = aggregation.getCustomFields();
        boolean debug = log.isDebugEnabled();
        if (debug) {
            log.debug("senderSubID = " + senderUserID);
            String old = "[";
            for (Entry<String,Object> entry : customFields) {
                old += entry.getKey() + "=" + entry.getValue() + ", ";
            }
            old += "]";
            log.debug("old " + old);
            log.debug("new " + newCustomFields);
        }

        // With a single provider, or when prefixing is turned off, the provider's fields replace
        // the whole set outright. Otherwise each provider's fields are kept under a "senderId#"
        // prefix, so a new snapshot from provider 7 removes only keys starting with "7#" and adds
        // its own fields back as "7#name".
        if (aggregation.getLpSet().size() == 1 || mergeCustomFieldWithoutLPPrefix) {
            customFields.clear();
            customFields.addAll(newCustomFields);
        } else {
            // without a sender id, every previous field is dropped
            String cfKey = senderUserID + "#";
            Iterator<Entry<String,Object>> iterator = customFields.iterator();
            for (;iterator.hasNext();) {
                Entry<String,Object> previousEntry = iterator.next();
                // A null sender removes every previous field, because no prefix can single out its
                // own entries.
                if (senderUserID == null || previousEntry.getKey().startsWith(cfKey)) {
                    iterator.remove();
                }
            }
            for (Entry<String,Object> entry : newCustomFields) {
                Entry<String,Object> newEntry = SimpleEntry.from(entry,cfKey);
                customFields.add(newEntry);
            }
        }

        if (debug) {
            String current = "[";
            for (Entry<String,Object> entry : customFields) {
                current += entry.getKey() + "=" + entry.getValue() + ", ";
            }
            current += "]";
            log.debug("current " + current);
            log.debug("");
        }
        return customFields;
    }

    /**
     * When a new MarketDataRequest is received from a client, the SimpleAggregationEngine registers the
     * {@link AggregationRequestInfo} containing the MarketDataRequest (for later response) into a maps. The engine 
     * first tries to find an existing {@link Aggregation} on the security using the {@link SecurityID} contained in the 
     * incoming MarketDataRequest. If the existing Aggregation does not exists, a new Aggregation is generated using
     * the factory {@link SimpleAggregationFactory}. On the first request of a market data, marketDataRequest
     * are sent to the needed MDProvider, in the send time the request feed can be filtered to send one request if and only
     * if no other client has already request this feed for the same Client identifier. 
     * 
     * To Prevent repetition of the same information, a 'last value cache' is then checked if a aggregated market data have been
     * already computed and cached, if yes this aggregated market data is sent to the client.
     * 
     * @param mdr received from a client containing all the needed information to register the Information about this incoming request
     * 
     */
    @Override
    public void onMarketDataRequest(MarketDataRequest mdr) {
        mdrDataMonitor.increment(1L);
        SecurityID securityID = mdr.getSecurityDefinition().getSecurityID();
        acquireInstrument(securityID);
        try {
            registerSusbcription(mdr,null);
        } finally {
            releaseInstrument(securityID);
        }
    }

    private void registerSusbcription(MarketDataRequest mdr,MarketListener marketListener) {
        UserID subscriber = mdr.getMessageRouting().getSenderSubID();
        if (subscriber == null) {
            // A request without a sender is attributed to the orchestrator user and stamped with
            // it, so later lookups and cancels key on that same id.
            subscriber = AbstractOrchestrator.orchestratorUserID;
            mdr.getMessageRouting().setSenderSubID(subscriber);
        }

        String subscribedStatus = SUBSCRIBED_STATUS;

        Map<MDReqID,AggregationRequestInfo> requestInfosByMDReqID = requestInfosByOwnerAndMDReqID.get(subscriber);

        if (requestInfosByMDReqID != null) {
            AggregationRequestInfo previousRequestInfo = requestInfosByMDReqID.get(mdr.getMDReqID());
            if (previousRequestInfo != null) {
                // Is it a new request, or an edition of a previously created request ?
                if (!previousRequestInfo.getSecurityID().equals(mdr.getSecurityDefinition().getSecurityID())) {
                    sendMarketDataReport(mdr,new StringBuilder().append("MDReqID '").append(mdr.getMDReqID()).append("' already used on previous subscription on '").append(previousRequestInfo.getSecurityID()).append("'").toString(),Status.KO(),marketListener);
                    return;
                }
                // Removing the previous request
                requestInfosByMDReqID.remove(mdr.getMDReqID());
                removeRequestInfo(previousRequestInfo);
                subscribedStatus = UPDATED_STATUS;
                if (log.isInfoEnabled()) {
                    log.info(new StringBuilder().append("Updating MarketDataRequest: ").append(mdr.getMDReqID()).append(": ").append(mdr).toString());
                }
            }
        } else {
            // This is the first subscription from this client:
            requestInfosByMDReqID = new ConcurrentHashMap<MDReqID,AggregationRequestInfo>();
            // Another thread may register the same subscriber's map at the same moment;
            // putIfAbsent makes every caller end up sharing the single map that won.
            Map<MDReqID,AggregationRequestInfo> temp = requestInfosByOwnerAndMDReqID.putIfAbsent(subscriber,requestInfosByMDReqID);
            if (temp != null) {
                requestInfosByMDReqID = temp;
            }
        }

        // subscription now:
        Set<UserID> lpEndPoints = getLPEndPoints(mdr);
        AggregationRequestInfo requestInfo = new AggregationRequestInfo(mdr,marketListener);
        requestInfosByMDReqID.put(mdr.getMDReqID(),requestInfo);
        requestInfosByUserID.put(subscriber,requestInfo);
        registerAndNotifyMDS(requestInfo,lpEndPoints,mdr.getMessageRouting().getCheckPoints());

        sendMarketDataReport(mdr,subscribedStatus,Status.OK(),marketListener);
    }

    private void registerAndNotifyMDS(AggregationRequestInfo requestInfo,Set<UserID> lpEndPoints,List<CheckPoint> lstCP) {
        SecurityID securityID = requestInfo.getSecurityID();
        Aggregation aggregation = lookForAnExistingAggregation(securityID,requestInfo.getMarketDataRequest(),lpEndPoints);
        boolean newAggregation = false;
        if (aggregation == null) {
            aggregation = aggregationFactory.newAggregation(this,requestInfo.getMarketDataRequest(),lpEndPoints,aggregationScopeDefinerFactory);
            aggregationsBySecID.put(securityID,aggregation);
            newAggregation = true;
        }
        requestInfo.setAggregation(aggregation);
        aggregation.addChildAggregationRequestInfo(requestInfo);
        // Read before the aggregation is populated; it names the provider that last sent data on
        // this security and is passed to the initial snapshot.
        UserID lastContributor = lastContributorBySecID.get(securityID);
        if (newAggregation) {
            ConcurrentHashList<UserID,Aggregation> aggregationsByExecAuthority = aggregationsBySecAndLps.get(securityID);
            if (aggregationsByExecAuthority == null) {
                aggregationsByExecAuthority = new ConcurrentHashList<UserID,Aggregation>();
                aggregationsBySecAndLps.put(securityID,aggregationsByExecAuthority);
            }
            for (UserID lp : lpEndPoints) {
                // A request goes to a provider only when no other aggregation on this security
                // already uses that provider, so each provider is asked for a given security at
                // most once however many aggregations share it.
                if (aggregationsByExecAuthority.isEmpty(lp)) {
                    sendMarketDataRequestToVenue(requestInfo.getAggregation(),lp,lstCP);
                }
                aggregationsByExecAuthority.put(lp,aggregation);
            }

            Map<UserID,MarketDataSnapshot> mdsByLp = lastValuesCache.get(securityID);
            if (mdsByLp != null) {
                Set<Entry<String,Object>> customFields = Collections.emptySet();
                for (UserID lp : lpEndPoints) {
                    MarketDataSnapshot mds = mdsByLp.get(lp);
                    // Cached snapshots with no bids, no offers and no custom fields are skipped so
                    // they cannot wipe the custom fields collected so far.
                    if ((mds != null) && ((mds.getBidEntryCount() != 0) || (mds.getOfferEntryCount() != 0) || (mds.getCustomFields().size() != 0))) {
                        User senderLP = usersManager.getUser(lp);
                        aggregation.aggregateAndSort(mds,null,senderLP);
                        // Only the custom field set returned for the last contributing provider is
                        // passed on, but that set is the aggregation's own accumulated set, so it
                        // already holds the fields of every provider merged before it.
                        customFields = aggregateCustomFields(aggregation,mds.getCustomFields(),lp);
                    }
                }
                MarketDataSnapshot mds = aggregation.getSnapshotFor(requestInfo,lastContributor,customFields);
                if (mds != null) {
                    mds.setTrigger(Trigger.ADMIN());
                    sendMarketDataSnapshot(requestInfo,mds);
                }
                return;
            } else {
                Set<Entry<String,Object>> customFields = Collections.emptySet();
                MarketDataSnapshot mds = aggregation.getSnapshotFor(requestInfo,lastContributor,customFields);
                if (mds != null) {
                    mds.setTrigger(Trigger.ADMIN());
                    sendMarketDataSnapshot(requestInfo,mds);
                }
                return;

            }
        } else {
            // An existing aggregation already holds the merged book, so the new subscriber just
            // gets its current state marked as an ADMIN-triggered snapshot.
            MarketDataSnapshot mds = aggregation.getSnapshotFor(requestInfo,lastContributor,aggregation.getCustomFields());
            if (mds != null) {
                mds.setTrigger(Trigger.ADMIN());
                sendMarketDataSnapshot(requestInfo,mds);
            }
        }
    }

    /**
     * When a new CancelMarketDataRequest is received from a client, the SimpleAggregationEngine will cancel the subscription associated with the MDReqID from the same user.
     *
     * @param cmdr
     */
    @Override
    public void onCancelMarketDataRequest(CancelMarketDataRequest cmdr) {
        cmdrDataMonitor.increment(1L);
        SecurityID securityID = cmdr.getSecurityDefinition().getSecurityID();
        acquireInstrument(securityID);
        try {
            MDReqID reqID = cmdr.getMDReqID();
            UserID senderSubID = cmdr.getMessageRouting().getSenderSubID();
            if (senderSubID == null) {
                senderSubID = AbstractOrchestrator.orchestratorUserID;
            }
            Map<MDReqID,AggregationRequestInfo> requestInfosByMDReqID = requestInfosByOwnerAndMDReqID.get(senderSubID);
            if (requestInfosByMDReqID != null) {
                AggregationRequestInfo requestInfo = requestInfosByMDReqID.remove(reqID);
                if (requestInfo != null) {
                    removeRequestInfo(requestInfo);
                    if (requestInfo.getMarketListener() != null) {
                        marketListenerQueue.removeSession(requestInfo);
                    }
                    sendMarketDataReport(requestInfo,CANCELED_STATUS,Status.OK(),cmdr.getMessageRouting().getCheckPoints());
                    return;
                }
            }
            log.warn(new StringBuilder().append("Un-existing subscription: ").append(reqID).append(": ").append(cmdr).toString());
            // if we went this far, it wasn't found
            sendMarketDataReport(cmdr,"Invalid MDReqID",Status.KO(),null);
        } finally {
            releaseInstrument(securityID);
        }
    }

    private void removeRequestInfo(AggregationRequestInfo requestInfo) {
        UserID subscriber = requestInfo.getSenderSubID();
        // The cleanup runs only when the request was still listed for its subscriber, so removing
        // the same request twice does nothing the second time.
        if (requestInfosByUserID.remove(subscriber,requestInfo)) {
            Aggregation aggregation = requestInfo.getAggregation();
            aggregation.removeAggregationRequestInfo(requestInfo);
            if (aggregation.isAggregationRequestInfoEmpty()) {
                // The aggregation is dropped from the per-security index only when its last
                // request has gone, and only if it is still the instance registered there.
                aggregationsBySecID.remove(aggregation.getSecurityID(),aggregation);
            }
            removeRequestFromExecAuthorities(aggregation,requestInfo);
        }
    }

    /**
     * When a user is disconnected, the SimpleAggregationEngine is checking all registration info related to 
     * the given user. All previously received {@link MarketDataSnapshot} are removed from the 
     * aggregations associated with this user and all corresponding {@link AggregationRequestInfo} are removed.
     *
     * @param user
     */
    @Override
    public void onUserDisconnection(final User user) {
        UserID userID = user.getUserID();
        // A user with subscriptions is treated as a client and its requests are cancelled; only a
        // user with none is treated as a liquidity provider and its contributed markets are
        // cleaned. A user that is both is handled only as a client.
        List<AggregationRequestInfo> requestInfos = requestInfosByUserID.remove(userID);
        if (!requestInfos.isEmpty()) {
            // It appears that the user represent a final client, removing all request related to this one.
            if (log.isInfoEnabled()) {
                log.info(new StringBuilder().append("Disconnection of #").append(userID).append(", RequestInfo count: ").append(requestInfos.size()).toString());
            }
            int count = 0;
            for (AggregationRequestInfo requestInfo : requestInfos) {
                // The instrument lock is taken per request, because one user's requests can cover
                // many securities.
                acquireInstrument(requestInfo.getSecurityID());
                try {
                    Map<MDReqID,AggregationRequestInfo> requestInfosByMDReqID = requestInfosByOwnerAndMDReqID.get(userID);
                    if (requestInfosByMDReqID != null) {
                        requestInfosByMDReqID.remove(requestInfo.getMDReqID());
                    }
                    Aggregation aggregation = requestInfo.getAggregation();
                    aggregation.removeAggregationRequestInfo(requestInfo);
                    if (aggregation.isAggregationRequestInfoEmpty()) {
                        aggregationsBySecID.remove(aggregation.getSecurityID(),aggregation);
                    }
                    removeRequestFromExecAuthorities(aggregation,requestInfo);
                    sendMarketDataReport(requestInfo,CANCELED_STATUS,Status.OK(),null);
                    ++count;
                } finally {
                    releaseInstrument(requestInfo.getSecurityID());
                }
            }
            if (log.isInfoEnabled()) {
                log.info(new StringBuilder().append(count).append(" user requests removed for #").append(userID).toString());
            }
        } else {
            // This assumes the provider has a contribution entry; it comes from contributionsByLp,
            // which is filled in onMarketDataSnapshot.
            Set<SecurityDefinition> secDefs = contributionsByLp.remove(userID);
            for (SecurityDefinition secDef : secDefs) {
                cleanMarketForLP(userID,secDef);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder().append("User=").append(userID).append(" context has been cleaned").toString());
        }
    }

    @Override
    public void registerMarketListener(MarketDataRequest mdr,MarketListener marketListener) throws IllegalArgumentException {
        SecurityID securityID = mdr.getSecurityDefinition().getSecurityID();
        acquireInstrument(securityID);
        try {
            registerSusbcription(mdr,marketListener);
        } finally {
            releaseInstrument(securityID);
        }
    }

    @Override
    public void removeMarketListener(CancelMarketDataRequest cmdr,MarketListener marketListener) throws IllegalArgumentException {
        SecurityID securityID = cmdr.getSecurityDefinition().getSecurityID();
        acquireInstrument(securityID);
        try {
            // onCancelMarketDataRequest takes the same instrument lock again inside, so this
            // relies on acquireInstrument allowing re-entry by the same thread.
            onCancelMarketDataRequest(cmdr);
        } finally {
            releaseInstrument(securityID);
        }
    }

    @Override
    public boolean isMarketListenerRegistered(SecurityID securityID,UserID observer,MarketListener marketListener) {
        List<AggregationRequestInfo> requests = requestInfosByUserID.get(observer);
        if (requests == null) {
            return false;
        }

        for (Iterator iterator = requests.iterator();iterator.hasNext();) {
            AggregationRequestInfo requestInfo = (AggregationRequestInfo) iterator.next();
            if (requestInfo.getSecurityDefinition().getSecurityID().equals(securityID) && (marketListener == requestInfo.getMarketListener()))
                return true;
        }
        return false;
    }

    @Override
    public MarketDataSnapshot snapshotMarket(MarketDataRequest mdr) {
        if (mdr.getQuery() != null) {
            throw new UnsupportedOperationException("Queries not supported");
        }
        if ((mdr.getSubscriptionType() != null) && (mdr.getSubscriptionType() == SubscriptionType.INCREMENTAL())) {
            throw new UnsupportedOperationException("INCREMENTAL not supported");
        }
        if (mdr.getWithTradeInformation()) {
            throw new UnsupportedOperationException("Trade Feed not supported");
        }

        Map<UserID,MarketDataSnapshot> mdsByLp = lastValuesCache.get(mdr.getSecurityDefinition().getSecurityID());
        if (mdsByLp != null) {
            Set<UserID> lpEndPoints = getLPEndPoints(mdr);
            // With a single provider its cached snapshot is copied straight into the reply without
            // building an aggregation; if that provider has sent nothing the reply carries only
            // the request's fields.
            if (lpEndPoints.size() == 1) {
                final MarketDataSnapshot res = STMessageFactory.newMarketDataSnapshot();
                MarketDataSnapshot mds = mdsByLp.get(lpEndPoints.iterator().next());
                fillMDSForSnapShot(res,mdr,mds);
                return transformIfRequired(res);
            }
            // A throwaway aggregation is built for this one-off query and never registered, so it
            // gets no live updates and no provider requests are sent.
            Aggregation aggregation = aggregationFactory.newAggregation(this,mdr,lpEndPoints,aggregationScopeDefinerFactory);
            Set<Entry<String,Object>> customFields = Collections.emptySet();

            for (UserID lp : lpEndPoints) {
                MarketDataSnapshot mds = mdsByLp.get(lp);
                if (mds != null) {
                    User senderLP = usersManager.getUser(lp);
                    aggregation.aggregateAndSort(mds,null,senderLP);
                    customFields = aggregateCustomFields(aggregation,mds.getCustomFields(),lp);
                }
            }

            AggregationRequestInfo requestInfo = new AggregationRequestInfo(mdr,null);
            requestInfo.setAggregation(aggregation);
            aggregation.addChildAggregationRequestInfo(requestInfo);

            // No last contributor is given for one-off snapshots.
            MarketDataSnapshot res = aggregation.getSnapshotFor(requestInfo,null,customFields);
            if (res != null) {
                res.setTrigger(Trigger.ADMIN());
            }
            return transformIfRequired(res);
        } else {
            // With no cached data for the security the reply is an empty snapshot that only echoes
            // the request's identity and settings.
            final MarketDataSnapshot res = STMessageFactory.newMarketDataSnapshot();
            fillMDSForSnapShot(res,mdr,null);
            return transformIfRequired(res);
        }
    }

    private void fillMDSForSnapShot(MarketDataSnapshot mdsTofill,MarketDataRequest mdr,MarketDataSnapshot lpMds) {
        mdsTofill.setSecurityDefinition(mdr.getSecurityDefinition());
        mdsTofill.getMessageRouting().setTargetSubID(mdr.getMessageRouting().getSenderSubID());
        mdsTofill.setMDReqID(mdr.getMDReqID());
        mdsTofill.setSubscriptionType(mdr.getSubscriptionType());
        if (mdr.isSetWithTradeInformation()) {
            mdsTofill.setWithTradeInformation(mdr.getWithTradeInformation());
        }
        if (mdr.isSetConflationEnabled()) {
            mdsTofill.setConflationEnabled(mdr.getConflationEnabled());
        }
        if (mdr.isSetConflationPeriod()) {
            mdsTofill.setConflationPeriod(mdr.getConflationPeriod());
        }
        // The request's custom fields are copied first, so any field of the same name from the
        // provider snapshot copied afterwards is applied over it.
        mdsTofill.copyCustomFieldsFrom(mdr);
        mdsTofill.setDistrib(mdr.getDistrib());

        if (lpMds == null) {
            // nothing more to do, we have to return a empty mds
        } else {
            mdsTofill.appendBidEntries(lpMds.getBidEntries());
            mdsTofill.appendOfferEntries(lpMds.getOfferEntries());
            mdsTofill.copyCustomFieldsFrom(lpMds);
            mdsTofill.setLocallyTradableMDS(lpMds.getLocallyTradableMDS());
        }

        mdsTofill.setTrigger(Trigger.ADMIN());
    }

    @Override
    public void forceResendMarketDataSnapshot(SecurityID secID,UserID contributor) {
        acquireInstrument(secID);
        try {
            // A null contributor resends every aggregation on the security; otherwise only
            // aggregations that include that provider are resent.
            SafeIterator<Aggregation> safeIter = aggregationsBySecID.safeReadIterator(secID);
            try {
                for (Aggregation aggregation : safeIter) {
                    if ((contributor == null) || aggregation.getLpSet().contains(contributor)) {
                        aggregation.sendMarketDataSnapshots(null,aggregation.getCustomFields(),null,false,null);
                    }
                }
            } finally {
                safeIter.close();
            }
        } catch (Throwable e) {
            log.error("Error in forceResendMarketDataSnapshot call: ",e);
        } finally {
            releaseInstrument(secID);
        }
    }

    @ManagedAttribute(description = "")
    public int getNbMDReqID() {
        int count = 0;
        for (Map<MDReqID,AggregationRequestInfo> entry : requestInfosByOwnerAndMDReqID.values()) {
            count += entry.size();
        }
        return count;
    }

    @Override
    public void setMarketDataTransformer(MarketDataTransformer marketDataTransformer) {
        this.marketDataTransformer = marketDataTransformer;
    }

    @Override
    public void rollbackMarketDataRequest(MarketDataRequest message) {
        // not needed for simpleaggregation engine
    }

    @Override
    public void rollbackCancelMarketDataRequest(CancelMarketDataRequest message) {
        // not needed for simpleaggregation engine        
    }

    @Override
    public boolean isSubscribed(MarketDataRequest mdr) {
        // True only when the security has an aggregation, the sender (if given) has requests, and
        // the MDReqID (if given) is registered for that sender. Omitted fields are not checked.
        boolean yes = !aggregationsBySecID.isEmpty(mdr.getSecurityDefinition().getSecurityID());
        if (yes && (mdr.getMessageRouting().getSenderSubID() != null)) {
            yes &= requestInfosByUserID.containsKey(mdr.getMessageRouting().getSenderSubID());
        }

        if (yes && (mdr.getMDReqID() != null) && (mdr.getMessageRouting().getSenderSubID() != null)) {
            Map<MDReqID,AggregationRequestInfo> requestInfosByMDReqID = requestInfosByOwnerAndMDReqID.get(mdr.getMessageRouting().getSenderSubID());
            yes &= ((requestInfosByMDReqID != null) && requestInfosByMDReqID.containsKey(mdr.getMDReqID()));
        }

        return yes;
    }

    @ManagedAttribute
    public boolean isMergeCustomFieldWithoutLPPrefix() {
        return mergeCustomFieldWithoutLPPrefix;
    }

    public void setMergeCustomFieldWithoutLPPrefix(boolean mergeCustomFieldWithoutLPPrefix) {
        this.mergeCustomFieldWithoutLPPrefix = mergeCustomFieldWithoutLPPrefix;
    }

    @Override
    @ManagedAttribute
    protected String getName() {
        return "SimpleAggregationEngine";
    }

    @Override
    public Collection<MarketDataRequest> getAllMarketDataRequests() {
        List<MarketDataRequest> marketDataRequests = new ArrayList<MarketDataRequest>();

        for (Map<MDReqID,AggregationRequestInfo> requestInfosByMDReqID : requestInfosByOwnerAndMDReqID.values()) {
            for (AggregationRequestInfo ari : requestInfosByMDReqID.values()) {
                marketDataRequests.add(ari.getMarketDataRequest());
            }
        }

        return marketDataRequests;
    }

    /**
     * Fills the three output collections: endpoints to add, endpoints to drop, and the full new
     * endpoint list as MANUAL distribution endpoints. Returns true when the endpoint sets are
     * equal, so nothing needs to change. For example, current {A,B} and new {B,C} gives subscribe
     * {C} and unsubscribe {A}.
     */
    private boolean spotDifferencesInDistribution(Set<UserID> currentEndPoints,Set<UserID> newEndPoints,Set<UserID> newEndPointsToSubscribe,
            Set<UserID> endPointsToUnsubscribe,List<DistribEndPoint> newDistribEndPoints) {
        for (UserID newUserID : newEndPoints) {
            DistribEndPoint ep = STMessageFactory.newDistribEndPoint(newUserID,EndPointType.MANUAL());
            newDistribEndPoints.add(ep);
            if (!currentEndPoints.contains(newUserID)) {
                newEndPointsToSubscribe.add(newUserID);
            }
        }
        for (UserID currentUserID : currentEndPoints) {
            if (!newEndPoints.contains(currentUserID)) {
                endPointsToUnsubscribe.add(currentUserID);
            }
        }
        if ((newEndPointsToSubscribe.size() == 0) && (endPointsToUnsubscribe.size() == 0)) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateRequest(UserID subscriber,MDReqID mdReqID) {
        Map<MDReqID,AggregationRequestInfo> requestInfosByMDReqID = requestInfosByOwnerAndMDReqID.get(subscriber);
        if (requestInfosByMDReqID == null) {
            log.warn(new StringBuilder().append("Cannot invalidate request, the MDReqID ").append(mdReqID).append(" has not been found for user #").append(subscriber).toString());
            return;
        }

        AggregationRequestInfo previousAggregationRequestInfo = requestInfosByMDReqID.get(mdReqID);
        if (previousAggregationRequestInfo == null) {
            log.warn(new StringBuilder().append("Cannot invalidate request, the MDReqID ").append(mdReqID).append(" has not been found for user #").append(subscriber).toString());
            return;
        }

        SecurityID securityID = previousAggregationRequestInfo.getSecurityID();
        acquireInstrument(securityID);
        try {
            // Re-registering the stored request goes through the update path, so the old request
            // info is removed and rebuilt, and the client gets a fresh snapshot and an "Updated"
            // report.
            registerSusbcription(previousAggregationRequestInfo.getMarketDataRequest(),previousAggregationRequestInfo.getMarketListener());
        } finally {
            releaseInstrument(securityID);
        }
    }

    @Override
    public void invalidateDistribution(UserID subscriber,MDReqID mdReqID) {

        Map<MDReqID,AggregationRequestInfo> requestInfosByMDReqID = requestInfosByOwnerAndMDReqID.get(subscriber);
        if (requestInfosByMDReqID == null) {
            log.warn(new StringBuilder().append("Cannot invalidate request, the MDReqID ").append(mdReqID).append(" has not been found for user #").append(subscriber).toString());
            return;
        }

        AggregationRequestInfo cacheAggregationRequestInfo = requestInfosByMDReqID.get(mdReqID);
        if (cacheAggregationRequestInfo == null) {
            log.warn(new StringBuilder().append("Cannot invalidate distribution, the MDReqID ").append(mdReqID).append(" has not been found for user #").append(subscriber).toString());
            return;
        }

        Aggregation oldAggregation = cacheAggregationRequestInfo.getAggregation();
        MarketDataRequest cacheMDR = cacheAggregationRequestInfo.getMarketDataRequest();
        try {
            // The endpoint comparison runs before the instrument lock is taken; only the changes
            // below are applied under the lock.
            Set<UserID> newEndPoints = getLPEndPoints(cacheMDR);

            Set<UserID> newEndPointsToSubscribe = new HashSet<UserID>();
            List<DistribEndPoint> newDistribEndPoints = new ArrayList<DistribEndPoint>();
            Set<UserID> endPointsToUnsubscribe = new HashSet<UserID>();
            if (spotDifferencesInDistribution(oldAggregation.getLpSet(),newEndPoints,newEndPointsToSubscribe,endPointsToUnsubscribe,newDistribEndPoints)) {
                if (log.isDebugEnabled()) {
                    log.debug(new StringBuilder().append("No distribution changes found for the given MDReqID: ").append(mdReqID).toString());
                }
                return;
            }

            //ok, there are some changes that need to be processed
            SecurityID securityID = cacheMDR.getSecurityDefinition().getSecurityID();
            acquireInstrument(securityID);
            try {
                //update the oldAggregation
                oldAggregation.removeAggregationRequestInfo(cacheAggregationRequestInfo);

                cacheMDR.setDistrib(STMessageFactory.newDistrib(newDistribEndPoints));
                registerAndNotifyMDS(cacheAggregationRequestInfo,newEndPoints,cacheMDR.getMessageRouting().getCheckPoints());

                // The old aggregation and its provider links are cleaned up only after the request
                // has moved and only when no request is left on it; other subscribers sharing it
                // keep receiving data.
                if (oldAggregation.isAggregationRequestInfoEmpty()) {
                    aggregationsBySecID.remove(oldAggregation.getSecurityID(),oldAggregation);
                    removeRequestFromExecAuthorities(oldAggregation,cacheAggregationRequestInfo);
                }
            } finally {
                releaseInstrument(securityID);
            }
        } catch (DistributionException ex) {
            log.error(new StringBuilder().append("Cannot invalidate distribution for the MDReqID ").append(mdReqID).toString(),ex);
        }
    }

    /**
     * Return the aggregations registered for each security
     * 
     * @return array formatted as follow: &lt;secID&gt;: &lt;aggregation&gt;, &lt;aggregation&gt;...
     */
    @ManagedAttribute
    public String[] getAggregations() {
        List<String> ret = new ArrayList<String>();
        SafeIterator<Entry<SecurityID,List<Aggregation>>> ite = aggregationsBySecID.entrySetSafeIterator();
        try {
            StringBuilder buf = new StringBuilder();
            for (;ite.hasNext();) {
                Entry<SecurityID,List<Aggregation>> entry = ite.next();
                // The buffer is reused for each security and cleared at the start of every line.
                buf.setLength(0);
                buf.append(entry.getKey()).append(": ");
                if (!entry.getValue().isEmpty()) {
                    boolean first = true;
                    for (Aggregation agg : entry.getValue()) {
                        if (!first) {
                            buf.append(", ");
                        }
                        buf.append(agg.toString());
                        first = false;
                    }
                } else {
                    buf.append("<empty>");
                }
                ret.add(buf.toString());
            }
        } finally {
            ite.close();
        }

        return ret.toArray(new String[] {});
    }

    /**
     * Return the last values from each market data provider
     *
     * @return array formatted as follow: &lt;secID&gt; &lt;LPID&gt;: &lt;bidCount&gt;/&lt;OfferCount&gt;
     */
    @ManagedAttribute
    public String[] getLastValuesCache() {
        List<String> ret = new ArrayList<String>();

        for (Entry<SecurityID,ConcurrentMap<UserID,MarketDataSnapshot>> entry : lastValuesCache.entrySet()) {
            for (Entry<UserID,MarketDataSnapshot> lpEntry : entry.getValue().entrySet()) {
                StringBuilder buf = new StringBuilder();
                buf.append(entry.getKey()).append(" ").append(lpEntry.getKey()).append(": ");
                MarketDataSnapshot mds = lpEntry.getValue();
                buf.append(mds.getBidEntryCount()).append("/").append(mds.getOfferEntryCount());
                DateField topTimeStamp = getTopTimeStamp(mds);
                if (topTimeStamp != null) {
                    buf.append(" (").append(topTimeStamp).append(")");
                }
                ret.add(buf.toString());
            }
        }

        return ret.toArray(new String[] {});
    }

    /**
     * Uses the snapshot's own timestamp first, then the first bid entry, then the first offer
     * entry; null when none is available.
     */
    private DateField getTopTimeStamp(MarketDataSnapshot mds) {
        if (mds.getTimeStamp() != null) {
            return mds.getTimeStamp();
        }
        if (mds.getBidEntryCount() > 0) {
            return mds.getBidEntries().get(0).getTimeStamp();
        }
        if (mds.getOfferEntryCount() > 0) {
            return mds.getOfferEntries().get(0).getTimeStamp();
        }
        return null;
    }

    /**
     * Return the list of MarketDataRequests for which the engines is subscribed to markets
     * 
     * @return array of MarketDataRequests formatted as follow: &lt;SubscriberID&gt;: &lt;MDReqID&gt; / &lt;SecId&gt;
     */
    @ManagedAttribute
    public String[] getRequestInfos() {
        List<String> ret = new ArrayList<String>();
        for (Map<MDReqID,AggregationRequestInfo> requestInfosByMDReqID : requestInfosByOwnerAndMDReqID.values()) {
            for (AggregationRequestInfo ari : requestInfosByMDReqID.values()) {
                MarketDataRequest mdr = ari.getMarketDataRequest();
                ret.add(ari.getSenderSubID() + ": " + mdr.getMDReqID() + " / " + mdr.getSecurityDefinition().getSecurityID());
            }
        }
        return ret.toArray(new String[] {});
    }

    /**
     * Change the comparator used to order the bid market data entries. This comparator is used to build aggregations
     * for any subscriptions coming after this method is being called. 
     */
    public void setBidPriceComparator(Comparator<MarketDataEntry> bidComparator) {
        ((SimpleAggregationFactory) aggregationFactory).setBidPriceComparator(bidComparator);
    }

    /**
     * Change the comparator used to order the offer market data entries. This comparator is used to build aggregations
     * for any subscriptions coming after this method is being called. 
     */
    public void setOfferPriceComparator(Comparator<MarketDataEntry> offerComparator) {
        ((SimpleAggregationFactory) aggregationFactory).setOfferPriceComparator(offerComparator);
    }

    /**
     * Change the comparator used to order the bid market data entries. This comparator is used to build aggregations
     * for any subscriptions coming after this method is being called. 
     */
    public void setBidYieldComparator(Comparator<MarketDataEntry> bidComparator) {
        ((SimpleAggregationFactory) aggregationFactory).setBidYieldComparator(bidComparator);
    }

    /**
     * Change the comparator used to order the offer market data entries. This comparator is used to build aggregations
     * for any subscriptions coming after this method is being called. 
     */
    public void setOfferYieldcomparator(Comparator<MarketDataEntry> offerComparator) {
        ((SimpleAggregationFactory) aggregationFactory).setOfferYieldcomparator(offerComparator);
    }
}
