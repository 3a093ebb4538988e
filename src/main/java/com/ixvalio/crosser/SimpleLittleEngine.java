/*
 * Benchmark driver that builds a minimal crosser engine with no server. It fills the static
 * contexts of AbstractTransaction, Transaction and OrderMatcher by hand and seeds one security's
 * matching book with 500 bids and 500 offers. It then times a loop of adding a buy at 10, matching
 * the book on the buy side and adding a sell at 10, and prints the statistics in microseconds.
 */
package com.ixvalio.crosser;

import com.ixvalio.crosser.instruments.InstrumentStatsManagerImpl;
import com.ixvalio.crosser.matching.DefaultOrderMatcherProvider;
import com.ixvalio.crosser.matching.OrderMatcher;
import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.crosser.order.DefaultMatchingBookFactory;
import com.ixvalio.crosser.order.MatchingBook;
import com.ixvalio.crosser.order.MatchingManager;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.ibus.IBus;
import com.ixvalio.ibus.store.InMemoryTransactionalStore;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.User;
import com.ixvalio.st.config.engine.EngineConfiguration;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.replication.ReplicationHandler;
import com.ixvalio.st.stp.StpNotifier;
import com.ixvalio.tests.MiniBencher;
import com.ixvalio.util.DateUtil;

import java.util.concurrent.TimeUnit;

public class SimpleLittleEngine {

    public static void main(String[] args) throws Exception {
        EngineConfiguration engineConfiguration = new EngineConfiguration();

        // Statics normally set by the server assembler are assigned directly here, all before
        // Transaction.init() and before any order is added.
        AbstractTransaction.engineConfiguration = engineConfiguration;
        AbstractTransaction.replicationHandler = new ReplicationHandler(engineConfiguration, "a");
        AbstractTransaction.stpNotifier = new StpNotifier(new IBus(), false);

        Transaction.orderMatcherProvider = new DefaultOrderMatcherProvider();

        OrderMatcher.marketLifeCycleManager = new MarketLifeCycleManager();
        OrderMatcher.matchingProvider = new STMatchingProvider();
        OrderMatcher.transactionalStore = new InMemoryTransactionalStore();
        // The stats manager gets null for both its instrument provider and its enricher.
        OrderMatcher.instrumentStatsManager = new InstrumentStatsManagerImpl(null, null);

        Transaction.init();

        final MatchingManager matchingManager = new MatchingManager(new DefaultMatchingBookFactory());

        final User aggressor = STMessageFactory.newUser(UserID.createUserID("a"), "a");
        final User bidowner = STMessageFactory.newUser(UserID.createUserID("buy"), "buy");
        final User offerowner = STMessageFactory.newUser(UserID.createUserID("offer"), "offer");
        final SecurityDefinition secDef = STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID("1"));

        // Bid prices are built as text: i=5 gives "0.5" and i=99 gives "0.99", so the highest bid
        // is 0.99 and every bid stays below the offers.
        for (int i = 0; i < 500; i++) {
            createOrder(matchingManager, Side.BUY(), bidowner, secDef, Price.createPrice("0." + i));
        }

        // Offer prices are "1" followed by i: i=0 gives 10 and i=499 gives 1499, so the lowest
        // offer is 10, the price the benchmark's buy orders use.
        for (int i = 0; i < 500; i++) {
            createOrder(matchingManager, Side.SELL(), offerowner, secDef, Price.createPrice("1" + i));
        }

        // Fetched once before the benchmark and reused in every iteration, together with the
        // matching book of the single security.
        final Transaction transaction = (Transaction) AbstractTransaction.getCurrent();

        final MatchingBook mb = matchingManager.getMatchingBook(secDef.getSecurityID());

        // End of initialization...
        MiniBencher mb1 = new MiniBencher("SCrosser", 1000L) {
            // Each iteration adds a buy at 10, runs the matcher on the buy side, then adds a sell
            // at 10 so an offer at that price is put back for the next iteration.
            @Override
            public void toBench(long i) {
                try {
                    createOrder(matchingManager, Side.BUY(), aggressor, secDef, Price.createPrice("10"));

                    transaction.getOrderMatcher(secDef).match(mb, Side.BUY());

                    createOrder(matchingManager, Side.SELL(), offerowner, secDef, Price.createPrice("10"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        mb1.startBench();
        mb1.printStats(TimeUnit.MICROSECONDS, TimeUnit.MICROSECONDS);

    }

    /**
     * Adds a fully open 100-lot GTC limit order for the given owner; despite its name, offerowner
     * is used for buyers and sellers alike.
     */
    protected static void createOrder(MatchingManager matchingManager, Side side, User offerowner, SecurityDefinition secDef, Price price)
            throws Exception {
        // Both constructor arguments are null; every field the matcher needs is set through the
        // setters below.
        CrosserOrder order = new CrosserOrder(null, null);
        order.setSide(side);
        order.setTimeInForce(TimeInForce.GTC());
        order.setOrdType(OrdType.Limit());
        order.setPrice(price);
        order.setQuantity(Quantity.createQuantity("100"));
        // Leaves quantity equal to quantity with zero cumulated quantity marks the order as
        // unfilled.
        order.setLeavesQuantity(Quantity.createQuantity("100"));
        order.setLeavesQuantity(Quantity.createQuantity("100"));
        order.setCumulatedQuantity(Quantity.ZERO);
        // One timestamp is taken and reused for all four date fields, so they are identical for
        // each order.
        DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
        order.setDate(now);
        order.setInitialDate(now);
        order.setTimeStamp(now);
        order.setCreationDate(now);
        order.setOwner(offerowner);
        order.setSecurityDefinition(secDef);
        matchingManager.add(order);
    }

}
