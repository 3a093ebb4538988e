/*
 * Keeps the engine's live RFQs in two concurrent indexes: one by RFQ ID and, for each requesting
 * user, one by client RFQ ID. addRfq fills both, removeRfq clears both, and updateClientRFQID
 * re-keys the per-user entry when the client ID changes and drops the old client ID from the
 * execution group provider. Lookups read these maps directly, while the list methods return
 * copies.
 */
package com.ixvalio.st.rfq;

import com.ixvalio.ibus.executiongroup.ExecutionGroupProvider;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.UserID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RfqEngineRfqBook {

    protected static final Logger log = LoggerFactory.getLogger("RfqEngineRfqBook");

    /**
     * Primary index; getSize and getAllRequestForQuotes count and copy from this map only.
     */
    private final ConcurrentHashMap<RFQID, RFQRequestForQuoteImpl> rfqsByID = new ConcurrentHashMap();

    /**
     * Entries are created on a user's first add and never removed here, so a user's UserRfq
     * remains even once empty.
     */
    private final ConcurrentHashMap<UserID, UserRfq> userRfqByOwnerID = new ConcurrentHashMap();

    private final ExecutionGroupProvider executionGroupProvider;

    public RfqEngineRfqBook(final ExecutionGroupProvider executionGroupProvider) {
        this.executionGroupProvider = executionGroupProvider;
    }

    public void addRfq(final RFQRequestForQuoteImpl rfq) {
        rfqsByID.put(rfq.getRFQID(), rfq);
        final UserID userID = rfq.getRequester().getUserID();
        UserRfq userRfq = userRfqByOwnerID.get(userID);

        // Get then putIfAbsent: if another thread installed a UserRfq first, putIfAbsent returns
        // it and the local temp is discarded, so both threads share one map.
        if (userRfq == null) {
            UserRfq temp = new UserRfq();
            userRfq = userRfqByOwnerID.putIfAbsent(userID, temp);
            if (userRfq == null) {
                userRfq = temp;
            }
        }

        // A second RFQ with the same client ID for this user replaces the first in this index,
        // while both stay in the ID index.
        userRfq.rfqsByClientID.put(rfq.getClientRFQID(), rfq);
    }

    public RFQRequestForQuoteImpl removeRfq(final RFQRequestForQuoteImpl rfq) {
        if (log.isDebugEnabled()) {
            log.debug(rfq.getRFQStatus() + ": removing " + rfq);
        }
        final RFQID rfqID = rfq.getRFQID();
        RFQRequestForQuoteImpl removedRfQ = rfqsByID.remove(rfqID);
        // An unknown ID leaves the per-user index untouched and yields null.
        if (removedRfQ == null) {
            if (log.isDebugEnabled()) {
                log.debug(rfq + " not found by ID ");
            }
            return null;
        }

        final UserID userID = rfq.getRequester().getUserID();
        // Assumes a UserRfq exists, which holds for any RFQ added through addRfq.
        final UserRfq userRfq = userRfqByOwnerID.get(userID);

        if (rfq.getOrigClientRFQID() != null) {
            removedRfQ = userRfq.rfqsByClientID.remove(rfq.getOrigClientRFQID());
            if (removedRfQ == null) {
                if (log.isDebugEnabled()) {
                    log.debug(rfq + " not found for user by OrigClientRFQID");
                }
            }
        }

        // The method returns the result of this last removal, so it can be null even when the
        // removal by ID succeeded.
        removedRfQ = userRfq.rfqsByClientID.remove(rfq.getClientRFQID());
        if (removedRfQ == null) {
            if (log.isDebugEnabled()) {
                log.debug(rfq + " not found for user by ClientRFQID");
            }
        }
        return removedRfQ;
    }

    public RFQRequestForQuoteImpl getRfq(final UserID ownerID, final ClientRFQID clientRfqID) {
        final UserRfq userRfq = userRfqByOwnerID.get(ownerID);
        if (userRfq == null) {
            return null;
        }

        return userRfq.rfqsByClientID.get(clientRfqID);
    }

    public RFQRequestForQuoteImpl getRfq(final RFQID rfqID) {
        return rfqsByID.get(rfqID);
    }

    public List<RFQRequestForQuoteImpl> getRfqByOwner(final UserID ownerID) {
        final UserRfq userRfq = userRfqByOwnerID.get(ownerID);
        if (userRfq == null) {
            return Collections.emptyList();
        }

        // A snapshot copy that later changes to the book do not reach; an owner with no entry gets
        // an immutable empty list.
        return new ArrayList(userRfq.rfqsByClientID.values());
    }

    protected class UserRfq {
        final ConcurrentHashMap<ClientRFQID, RFQRequestForQuoteImpl> rfqsByClientID = new ConcurrentHashMap();
    }


    public int getSize() {
        return rfqsByID.size();
    }

    /**
     * Requires a non-null OrigClientRFQID, since equals is called on it. Example: RFQ R1 of user U
     * moves from client ID C1 to C2; U's C1 entry is dropped, C2 then maps to the instance stored
     * under R1, and the provider removes (U, C1).
     */
    public void updateClientRFQID(RFQRequestForQuoteImpl rfq) {
        RFQRequestForQuoteImpl previousRfq = rfqsByID.get(rfq.getRFQID());
        ClientRFQID previousClientRFQID = rfq.getOrigClientRFQID();
        ClientRFQID clientRFQID = rfq.getClientRFQID();

        if (!previousClientRFQID.equals(clientRFQID)) {
            final UserID userID = rfq.getRequester().getUserID();
            final UserRfq userOrder = userRfqByOwnerID.get(userID);
            userOrder.rfqsByClientID.remove(previousClientRFQID);
            userOrder.rfqsByClientID.put(clientRFQID, previousRfq);

            executionGroupProvider.remove(userID, previousClientRFQID);
        }
    }

    public List<RFQRequestForQuoteImpl> getAllRequestForQuotes() {
        List<RFQRequestForQuoteImpl> rfqs = new ArrayList<>();
        rfqs.addAll(rfqsByID.values());
        return rfqs;
    }

}
