/*
 * Passes every message through unchanged except market data requests (codec type 57) and their
 * cancels (58), which are counted per target user and security so that only the first request and
 * the final cancel for a pair go on. A suppressed message is returned as null. filterOut also
 * keeps the latest request for each MDReqID, adding on a request and dropping on a cancel, then
 * hands both types to filterMarketDataRequest. Counts live in the nested MarketDataSubscriptionSet
 * as one AtomicInteger per user and security, held in concurrent maps whose entries are created
 * lazily under a lock so that concurrent callers share one counter.
 */
package com.ixvalio.st.aggregation;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.SecurityMessage;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service for filtering of messages based on user subscription requests to market data.
 * Ensures that the feed does not receive a new MarketDataRequest when a user already has an entry and
 * does not cancel the corresponding MarketDataRequest while the user still has an entry for the same
 * instrument.
 */
public class MarketDataSubscriptionMgr {
    final Logger log = LoggerFactory.getLogger(MarketDataSubscriptionMgr.class);
    private final MarketDataSubscriptionSet dataSubscriptionSet = new MarketDataSubscriptionSet();
    /**
     * Latest request per MDReqID: a second request with the same ID replaces the first, and a
     * cancel removes the entry by key alone, whatever security it names. Messages with a null
     * MDReqID are skipped, since ConcurrentHashMap rejects null keys.
     */
    private final Map<MDReqID, MarketDataRequest> marketDataRequests = new ConcurrentHashMap<MDReqID, MarketDataRequest>();

    public MarketDataSubscriptionMgr() {
    }

    /**
     * Callers must forward a non-null result and drop a null one. For types 57 and 58 the request
     * map is updated before counting, so it changes even when the message is then suppressed or
     * passed on unfiltered.
     */
    public Message filterOut(final Message message) {
        // 57: MarketDataRequest, 58: CancelMarketDataRequest
        switch (message.getCodecType()) {
            case 57:
            case 58:
                // Both codec types share the counting path below; this second check only picks
                // which cast and map update apply.
                if (message.getCodecType() == 57) {
                    MarketDataRequest mdr = (MarketDataRequest) message;
                    if ((mdr.getMDReqID() != null)) {
                        marketDataRequests.put(mdr.getMDReqID(), mdr);
                    }
                } else {
                    CancelMarketDataRequest cmdr = (CancelMarketDataRequest) message;
                    if ((cmdr.getMDReqID() != null)) {
                        marketDataRequests.remove(cmdr.getMDReqID());
                    }
                }
                // Both request types are read as SecurityMessage to reach their routing and
                // security definition.
                return filterMarketDataRequest((SecurityMessage) message);
            default:
                return message;
        }
    }

    /**
     * Example for user U on security S: the first request makes the count 1 and passes, and a
     * second makes it 2 and returns null. The first cancel drops it to 1 and returns null, and a
     * second drops it to 0 and passes. A cancel with no recorded count also yields 0 and so
     * passes.
     */
    private Message filterMarketDataRequest(final SecurityMessage message) {
        UserID userID = message.getMessageRouting().getTargetSubID();
        // Without a target user or a security there is no key to count under, so the message goes
        // on unfiltered after a warning.
        if (userID == null) {
            log.warn("No TargetSubID in MarketData " + message);
            return message;
        }

        SecurityDefinition secDef = message.getSecurityDefinition();
        if (secDef == null) {
            log.warn("No security definition in MarketData " + message);
            return message;
        }

        if (message.getCodecType() == 57) {
            // A subscription is already in place, we will not send the request to the feed
            int count = dataSubscriptionSet.addSubscription(userID, secDef);
            if (count > 1) {
                if (log.isDebugEnabled()) {
                    log.debug(new StringBuilder().append("Ignoring MarketDataRequest already subscribed for #").append(userID)
                            .append(" on ").append(secDef).toString());
                }
                return null;
            }
        } else if (message.getCodecType() == 58) {
            // We remove a user subscription and if there are still subscriptions registered we will not send the request to the feed
            int count = dataSubscriptionSet.removeSubscription(userID, secDef);
            if (count > 0) {
                if (log.isDebugEnabled()) {
                    log.debug(new StringBuilder().append("Ignoring CancelMarketDataRequest for user #").append(userID)
                            .append(" on ").append(secDef).append(": still subscribed").toString());
                }
                return null;
            }
        }

        // Reached for a first subscription (count 1), for a cancel that leaves no count for the
        // pair, or for any codec type other than 57 and 58.
        return message;
    }

    /**
     * Represents the subscription of every user to each security.
     */
    public class MarketDataSubscriptionSet {
        /**
         * Outer key is the user and inner key the SecurityID taken from the definition, so two
         * definitions with an equal SecurityID share one count. Counters are changed in place and
         * never replaced once created.
         */
        private final Map<UserID, Map<SecurityID, AtomicInteger>> subscriptionsByUserID = new ConcurrentHashMap<UserID, Map<SecurityID, AtomicInteger>>();

        /**
         * Returns null for a null user, or when no map exists and createIfNeeded is false. The
         * unlocked get is the fast path. The lock and the second get ensure that two threads
         * racing on a new user end up with the same map rather than one overwriting the other's.
         */
        private Map<SecurityID, AtomicInteger> getSubscriptionsForUser(final UserID userID, final boolean createIfNeeded) {
            if (userID == null) return null;
            Map<SecurityID, AtomicInteger> mdrBysecurityDef = subscriptionsByUserID.get(userID);
            if (mdrBysecurityDef == null) {
                // init in safe mode
                synchronized (subscriptionsByUserID) {
                    // recheck, it might have been init by another thread
                    mdrBysecurityDef = subscriptionsByUserID.get(userID);
                    if (mdrBysecurityDef == null) {
                        if (createIfNeeded == false) {
                            return null;
                        }
                        // create map per user
                        mdrBysecurityDef = new ConcurrentHashMap<SecurityID, AtomicInteger>();
                        if (log.isDebugEnabled()) {
                            log.debug(new StringBuilder().append("Created subscription map for user: ").append(userID).toString());
                        }
                        subscriptionsByUserID.put(userID, mdrBysecurityDef);
                    }
                    return mdrBysecurityDef;
                }
            }
            return mdrBysecurityDef;
        }

        /**
         * Returns the map's live key view, so it follows later additions and clears. A user stays
         * listed after removeUserSubscriptions, because that only empties the user's inner map.
         */
        public Set<UserID> getAllUsers() {
            return subscriptionsByUserID.keySet();
        }

        /**
         * Uses the same double-checked creation as the user map, locking on the user's own map. A
         * new counter starts at 0 and the caller increments it. secDef must be non-null.
         */
        private AtomicInteger getSubscriptionCountForUser(final UserID userID, final SecurityDefinition secDef, final boolean createIfNeeded) {
            Map<SecurityID, AtomicInteger> map = getSubscriptionsForUser(userID, createIfNeeded);
            if (map == null) {
                return null;
            }
            AtomicInteger count = map.get(secDef.getSecurityID());
            if (count == null) {
                // init in safe mode
                synchronized (map) {
                    // recheck, it might have been init by another thread
                    count = map.get(secDef.getSecurityID());
                    if (count == null) {
                        if (createIfNeeded == false) {
                            return null;
                        }
                        count = new AtomicInteger(0);
                        map.put(secDef.getSecurityID(), count);
                    }
                    return count;
                }
            }
            return count;
        }

        /**
         * Needs a non-null user, which filterMarketDataRequest checks before calling. Returns the
         * count after incrementing, so 1 means the pair had no subscription before.
         */
        public int addSubscription(final UserID userID, final SecurityDefinition secDef) {
            int ret = getSubscriptionCountForUser(userID, secDef, true).incrementAndGet();
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder().append("Subscription added for user: ").append(userID)
                        .append(" on security ").append(secDef.getSecurityID())
                        .append(" new count = ").append(ret)
                        .toString());
            }

            return ret;
        }

        /**
         * Never creates entries. A missing or non-positive counter is logged and reported as 0
         * without decrementing, so a cancel beyond the recorded requests leaves the count at 0.
         */
        public int removeSubscription(final UserID userID, final SecurityDefinition secDef) {
            AtomicInteger ret = getSubscriptionCountForUser(userID, secDef, false);
            if ((ret == null) || (ret.get() <= 0)) {
                // no subscription found for this user/symbol -> we log and skip
                log.info(new StringBuilder().append("No subscription to remove available for user: ").append(userID)
                        .append(" on: ")
                        .append(secDef.getSecurityID())
                        .toString());
                return 0;
            }

            // The counter stays in the map at 0 rather than being removed.
            int newvalue = ret.decrementAndGet();
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder().append("Subscription removed for user: ").append(userID)
                        .append(" on security ")
                        .append(secDef)
                        .append(" new count = ").append(newvalue)
                        .toString());
            }
            return newvalue;
        }

        /**
         * Empties the user's inner map but keeps the user key, so later requests create fresh
         * counters starting at 0.
         */
        public void removeUserSubscriptions(final UserID userID) {
            Map<SecurityID, AtomicInteger> map = getSubscriptionsForUser(userID, false);
            if (map == null) {
                return;
            }
            map.clear();
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder().append("All subscriptions removed for ").append(userID).toString());
            }
        }

        /**
         * True only when a counter exists and is above zero; a counter brought back to 0 by
         * cancels counts as not subscribed.
         */
        public boolean isUserSubscribed(final UserID userID, final SecurityDefinition secDef) {
            AtomicInteger ret = getSubscriptionCountForUser(userID, secDef, false);
            if (ret == null) {
                return false;
            }
            if (ret.get() > 0) {
                return true;
            }
            return false;
        }

        /**
         * Drops every user's map at once, so all counts restart from zero.
         */
        public void clean() {
            Set<SecurityID> ret = new HashSet<SecurityID>();
            for (Map<SecurityID, AtomicInteger> maps : subscriptionsByUserID.values()) {
                for (SecurityID sec : maps.keySet()) ret.add(sec);
            }
            subscriptionsByUserID.clear();
        }
    }
}
