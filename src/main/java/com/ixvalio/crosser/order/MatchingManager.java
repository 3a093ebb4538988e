package com.ixvalio.crosser.order;

import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.SecurityID;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains references to all MatchingBooks, mapped to their respective securities.
 * Each security has (at most) one {@link MatchingBook}.
 *
 */
public class MatchingManager {

    protected static Logger log = LoggerFactory.getLogger(MatchingManager.class);

    /**
     * Keyed by SecurityID; a book is created lazily on the first add for that security and never
     * removed here.
     */
    private final ConcurrentHashMap<SecurityID, MatchingBook> matchingBookBySecID = new ConcurrentHashMap<SecurityID, MatchingBook>();
    public MatchingBookFactory matchingBookFactory;

    public MatchingManager(MatchingBookFactory matchingBookFactory) {
        this.matchingBookFactory = matchingBookFactory;
    }

    /**
     * Passes given {@link CrosserOrder} to the {@link MatchingBook} of the respective security it is related to.
     *
     * @param order The order that is to be added
     */
    public void add(CrosserOrder order) {

        // The book is looked up by the order's security, so an order with no security definition
        // fails here before anything is changed.
        SecurityID securityID = order.getSecurityDefinition().getSecurityID();

        // The book is created atomically, so two threads adding the first order of one security
        // at once share a single book.
        MatchingBook matchingBook = matchingBookBySecID.computeIfAbsent(securityID,
                id -> matchingBookFactory.newMatchingBook(order.getSecurityDefinition()));


        // The book is still created for canceled or expired orders, but such orders are never
        // placed in it.
        if (!OrdStatus.CANCELED().equals(order.getFailoverData().getLastAckedOrdStatus())
                && !OrdStatus.EXPIRED().equals(order.getFailoverData().getLastAckedOrdStatus())) {
            
            matchingBook.add(order);
        }

    }


    /**
     * Removes designated {@link CrosserOrder} from the {@link MatchingBook} of its respective security.
     *
     * @param order The order that is to be removed.
     */
    public void remove(CrosserOrder order) {

        SecurityID securityID = order.getSecurityDefinition().getSecurityID();

        // An order whose security has no book yet is ignored rather than treated as an error.
        MatchingBook matchingBook = matchingBookBySecID.get(securityID);
        if (matchingBook != null) {
            matchingBook.remove(order);
        }
    }

    /**
     * Retrieves {@link MatchingBook} of a security specified by {@link SecurityID}.
     *
     * @param secID Security ID of the security that the desired {@link MatchingBook} contains the orders of.
     *
     * @return {@link MatchingBook} of the desired security
     */
    public MatchingBook getMatchingBook(SecurityID secID) {
        return matchingBookBySecID.get(secID);
    }

    /**
     * Retrieve a list of all the {@link MatchingBook}s contained in current instance.
     *
     * @return a {@link List} of all the {@link MatchingBook}s. Shall not be <code>null</code>.
     */
    public List<MatchingBook> getAllMatchingBook() {
        // Returns a snapshot copy, so callers may iterate it while books are being added.
        return new ArrayList<MatchingBook>(matchingBookBySecID.values());
    }

}
