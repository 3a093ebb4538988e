/*
 * Restores the matching engine state on a backup server from the transactional store's active
 * context. The work is driven by synchronizeTopologyFromTransactionalLogs. When the instrument
 * provider is a SecurityMaster, a placeholder definition is first registered for every security
 * referenced by an active order but unknown locally. Each active order is then loaded through the
 * inherited loadOrder. Last, every stored pending trade is rebuilt and linked to the loaded order
 * instances. The order of these steps matters, because pending trades look up their buyer and
 * seller orders in the book. setTransactionalStore must have been called beforehand.
 */
package com.ixvalio.crosser.failover;

import com.ixvalio.crosser.commands.OrderExpirationCommand;
import com.ixvalio.crosser.matching.PendingTradeManager;
import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.crosser.order.CrosserOrderBook;
import com.ixvalio.crosser.order.OrderPresenter;
import com.ixvalio.crosser.stm.OrderTransactionHandler;
import com.ixvalio.crosser.stm.PendingTradeTransactionHandler;
import com.ixvalio.exception.IxvaLioException;
import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.ibus.executiongroup.ExecutionGroupProvider;
import com.ixvalio.ibus.instruments.InstrumentProvider;
import com.ixvalio.ibus.instruments.SecurityMaster;
import com.ixvalio.ibus.store.ContextData;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.SecurityClassID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.PendingTrade;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.SecurityList;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.st.replication.ReplicationHandler;
import com.ixvalio.st.usermgt.UsersManager;
import com.ixvalio.stm.datamodel.PendingTradeImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used during failover to restore exactly the same state on the backup server.
 */
public class FailoverManager extends AbstractFailoverManager {

    private final static Logger log = LoggerFactory.getLogger(FailoverManager.class);
    /**
     * Times each getInstrumentBySecurityID call made while scanning active orders for unknown
     * securities.
     */
    private final static LatencyMonitor instrumentProviderLatencyMonitor = Monitor.getLatencyMonitor("InstrumentProvider_getInstrumentBySecurityIDProcessingLatency");

    /**
     * Instantiate a {@link FailoverManager}.
     *
     * @param instrumentProvider {@link InstrumentProvider}
     * @param crosserOrderBook {@link CrosserOrderBook}
     * @param executionGroupProvider
     * @param usersManager
     * @param orderTransactionHandler
     * @param replicationHandler
     * @param pendingTradeManager
     * @param pendingTradeTransactionHandler
     */
    public FailoverManager(InstrumentProvider instrumentProvider,
            CrosserOrderBook crosserOrderBook,
            OrderPresenter crosserOrderPresenter,
            ExecutionGroupProvider executionGroupProvider,
            UsersManager usersManager,
            OrderTransactionHandler orderTransactionHandler,
            ReplicationHandler replicationHandler,
            PendingTradeManager pendingTradeManager,
            PendingTradeTransactionHandler pendingTradeTransactionHandler) {
        super(instrumentProvider, crosserOrderBook, crosserOrderPresenter, executionGroupProvider, usersManager,
                orderTransactionHandler, replicationHandler, pendingTradeManager, pendingTradeTransactionHandler);
    }

    @Override
    protected void loadOrderInCrosserOrderBook(Order order, ExecutionGroupLock executionGroup) {
        // The order is registered with both the book and the presenter before any expiration
        // handling. An order with an expire timestamp gets a command that is scheduled with
        // ExpirationManager and also attached to the order.
        crosserOrderBook.addOrder(order);
        crosserOrderPresenter.addOrder(order);
        if (order.getExpireTimeStamp() != null) {
            OrderExpirationCommand cmd = new OrderExpirationCommand((CrosserOrder) order, executionGroup, replicationHandler);
            ExpirationManager.getInstance().add(cmd);
            ((CrosserOrder) order).setExpirableCommand(cmd);
        } else if (order.getTimeInForce() == TimeInForce.DAY()) {
            // A DAY order without an expire timestamp gets an expiration command attached to the
            // order, but the command is not added to ExpirationManager here.
            OrderExpirationCommand cmd = new OrderExpirationCommand((CrosserOrder) order, executionGroup, replicationHandler);
            ((CrosserOrder) order).setExpirableCommand(cmd);
        }
    }

    /**
     * Load the topology from the transactional logs.
     */
    public void synchronizeTopologyFromTransactionalLogs() {
        log.info("FailoverManager synchronize topology from transactionalLogs");

        log.info("Force context loading");

        // All loading happens in this one call; any failure surfaces as an IxvaLioException thrown
        // from here.
        loadMatchingEngineContext();

    }

    /**
     * Loads the active context: registers unknown securities, then active orders and pending trades.
     */
    private void loadMatchingEngineContext() {
        // Any Throwable, including errors, is logged and rethrown wrapped in IxvaLioException, so
        // a partial restore stops rather than continuing silently.
        try {
            ContextData contextData = transactionalStore.getActiveContext();
            Collection<Order> orders = contextData.getActiveOrders();

            // Placeholder securities are only registered when the provider can accept a security
            // list; otherwise orders on unknown securities are later skipped by loadOrder.
            if (instrumentProvider instanceof SecurityMaster) {
                String sourceName = "FAILOVER";
                SecurityList secList = STMessageFactory.newSecurityList(getClass().getSimpleName());
                SecurityClassID tmpClassID = SecurityClassID.createSecurityClassID("FAILOVER_CLS");
                String tmpClassName = "FAILOVER security class";
                // Tracks securities already added so each unknown security gets one placeholder.
                // For example, three orders on the same unknown security yield one
                // SecurityDefinition, because the second and third hit the contains check.
                List<SecurityID> temp = new ArrayList<SecurityID>();

                for (Order order : orders) {
                    SecurityID secID = order.getSecurityDefinition().getSecurityID();
                    instrumentProviderLatencyMonitor.start();
                    // The stop call is in finally so the monitor is closed even when the lookup
                    // throws or the loop continues past a known security.
                    try {
                        if (instrumentProvider.getInstrumentBySecurityID(secID) != null) {
                            continue;
                        }
                    } finally {
                        instrumentProviderLatencyMonitor.stop();
                    }
                    if (temp.contains(secID)) {
                        continue;//already processed
                    }

                    temp.add(secID);

                    SecurityDefinition secDef = STMessageFactory.newSecurityDefinition(secID);
                    secDef.setSecurityClassID(tmpClassID);
                    secDef.setSecurityClassName(tmpClassName);
                    secList.addSecurityDefinition(secDef);
                }

                // The SecurityMaster is only called when at least one unknown security was found.
                if (!secList.getSecurities().isEmpty()) {
                    ((SecurityMaster) instrumentProvider).onSecurityList(secList);
                }
            }

            // Orders are loaded only after the placeholders have been handed to the
            // SecurityMaster. Pending trades follow so their order lookups find the loaded
            // instances. Any order whose security still cannot be resolved is skipped with a
            // warning inside loadOrder.
            loadActiveOrders(contextData.getActiveOrders());
            loadPendingTrades(contextData.getPendingTrades());

        } catch (Throwable t) {
            log.error("", t);
            throw new IxvaLioException(t);
        }
    }

    /**
     * @param activateOrderList
     */
    private void loadActiveOrders(Collection<Order> activateOrderList) {
        log.info("Loading active LIVE orders from store...");

        for (Order order : activateOrderList) {
            // A null source ID means no execution group lock is assigned to a replication session
            // for restored orders.
            loadOrder(order, null);
        }

        // Both counts are the size of the input collection, so they include orders that loadOrder
        // skipped for a missing owner or security.
        log.info("Loaded " + activateOrderList.size() + " orders : " + "crosser(" + activateOrderList.size() + ")");
    }

    /**
     * @param pendingTrades
     */
    private void loadPendingTrades(Collection<PendingTrade> pendingTrades) {
        for (PendingTrade pendingTrade : pendingTrades) {
            // Every stored pending trade is added, with no filtering by confirmation state.
            pendingTradeManager.addPendingTrade(createPendingTradeImpl(pendingTrade));
        }
    }

    // create PendingTradeImpl from the pending trade recovered from the store, linked to the orders of the crosser order book
    private PendingTrade createPendingTradeImpl(PendingTrade pendingTradeBean) {
        PendingTradeImpl newPendingTrade = new PendingTradeImpl(pendingTradeTransactionHandler);
        newPendingTrade.setTradeID(pendingTradeBean.getTradeID());
        newPendingTrade.setDate(pendingTradeBean.getDate());
        newPendingTrade.setAggressorSide(pendingTradeBean.getAggressorSide());
        newPendingTrade.setSecurityDefinition(pendingTradeBean.getSecurityDefinition());
        newPendingTrade.setPrice(pendingTradeBean.getPrice());
        newPendingTrade.setQuantity(pendingTradeBean.getQuantity());
        newPendingTrade.setPendingTradeType(pendingTradeBean.getPendingTradeType());
        newPendingTrade.setTradeConfirmation(pendingTradeBean.getTradeConfirmation());
        newPendingTrade.setInternalMarketSnapshots(pendingTradeBean.getInternalMarketSnapshots());
        newPendingTrade.setExternalMarketSnapshots(pendingTradeBean.getExternalMarketSnapshots());
        newPendingTrade.setTransactionID(pendingTradeBean.getTransactionID());

        // Buyer and seller are replaced by whatever the book holds under the same order IDs, so
        // the trade points at the restored CrosserOrder instances rather than the stored beans.
        Order buyerOrder = crosserOrderBook.getOrder(pendingTradeBean.getBuyerOrder().getOrderID());
        Order sellerOrder = crosserOrderBook.getOrder(pendingTradeBean.getSellerOrder().getOrderID());

        newPendingTrade.setBuyerOrder(buyerOrder);
        newPendingTrade.setSellerOrder(sellerOrder);
        newPendingTrade.copyCustomFieldsFrom(pendingTradeBean);

        return newPendingTrade;
    }

}
