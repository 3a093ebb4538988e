/*
 * Reprices every order pegged on a key after that key changes. The constructor resolves the key's
 * security through the static order book, and the lock hooks hold that instrument for the duration
 * of the command. Inside one persisting transaction, each pegged order whose peg price differs is
 * re-inserted into the matching manager with its new price. After that the whole book is matched
 * and a market-data snapshot is forced. The static collaborators are shared by all instances and
 * must be assigned before the first command is constructed.
 */
package com.ixvalio.crosser.commands;

import com.ixvalio.crosser.matching.OrderMatcher;
import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.crosser.order.CrosserOrderBook;
import com.ixvalio.crosser.order.MatchingBook;
import com.ixvalio.crosser.order.MatchingManager;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.pegging.PeggingProvider;
import com.ixvalio.messages.fields.PeggingKey;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.st.commands.Command;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.concurrent.SafeIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeggingKeyChangeCommand extends Command {
    private final SecurityID secID;
    private final PeggingKey peggingKey;

    private static final String NAME = "PeggingKeyChangeCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);

    public static CrosserOrderBook orderBook;
    public static MatchingManager matchingManager;
    public static PeggingProvider peggingProvider;
    public static AggregationEngine aggregationEngine;

    public PeggingKeyChangeCommand(PeggingKey peggingKey) {
        this.peggingKey = peggingKey;
        // This uses the static order book inside the constructor, so orderBook must already be set
        // when the command is created.
        this.secID = orderBook.getSecurityIDFor(peggingKey);
    }

    @Override
    protected void acquireLocks() {
        AbstractTransaction.getCurrent().acquireInstrument(secID);
    }

    @Override
    protected void releaseLocks() {
        AbstractTransaction.getCurrent().releaseInstrument(secID);
    }

    @Override
    protected void execute() {
        transaction.beginPersistingTransaction();
        try {
            SafeIterator<Order> iter = orderBook.getOrdersPeggedOn(peggingKey);
            try {
                for (Order order : iter) {
                    CrosserOrder crosserOrder = (CrosserOrder) order;
                    Price pegPrice = peggingProvider.getPrice(crosserOrder);
                    // Null-aware comparison: a price that became null, or a non-null price not
                    // equal to the stored one, triggers an update. If both prices are null,
                    // nothing changes.
                    if ((pegPrice == null && crosserOrder.getPegPrice() != null)
                            || (pegPrice != null && !pegPrice.equals(crosserOrder.getPegPrice()))) {
                        updatePegPrice(crosserOrder, pegPrice);
                    }
                }
            } finally {
                // The iterator is closed in finally so that it is released even when repricing
                // throws.
                iter.close();
            }

            MatchingBook matchingBook = matchingManager.getMatchingBook(secID);
            OrderMatcher orderMatcher = ((Transaction) transaction).getOrderMatcher(matchingBook.getSecurityDefinition());
            // This call passes no side, unlike the side-specific match calls in the order
            // commands.
            orderMatcher.match(matchingBook);
            aggregationEngine.forceResendMarketDataSnapshot(secID, null);
            transaction.commitPersistingTransaction();
        } catch (Exception e) {
            log.error("Cannot process pegging key change. ", e);
            transaction.rollbackPersistingTransaction();
        }
    }

    private void updatePegPrice(CrosserOrder crosserOrder, Price pegPrice) {
        // The order is removed before its peg price changes and added back afterwards, so the
        // matching manager never holds it under a price that has already been altered.
        matchingManager.remove(crosserOrder);
        crosserOrder.setPegPrice(pegPrice);
        matchingManager.add(crosserOrder);
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void reject(Throwable e) {
        // Rejection only marks the command and logs; no message is sent.
        commandRejected = true;
        log.error("", e);
    }

    @Override
    public void reject(String s) {
        commandRejected = true;
        log.error(s);
    }
}
