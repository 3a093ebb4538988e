/*
 * Applies each batch of transaction data replicated from another server to this server's order
 * book, pending trades and aggregation engine, as a TransactionDataListener. A batch is applied in
 * a fixed order: orders, pending trades, market data request, then cancel request. An active order
 * is reloaded through loadOrder, and its previous book entry and expiration command are replaced.
 * A terminal order is removed from the book, presenter and execution group, and its lock is
 * released. A pending trade is added while its confirmation is neither ALLOCATED nor REJECTED, and
 * removed otherwise. Any failure is logged and rethrown as IxvaLioException.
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
import com.ixvalio.ibus.replication.TransactionDataListener;
import com.ixvalio.ibus.store.TransactionData;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.TradeConfirmationState;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.PendingTrade;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.st.replication.ReplicationHandler;
import com.ixvalio.st.usermgt.UsersManager;
import com.ixvalio.stm.datamodel.PendingTradeImpl;
import com.ixvalio.util.Expirable;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies replicated orders, pending trades and market data requests received from the master server.
 */
public class TradingReplicationHandler extends AbstractFailoverManager implements TransactionDataListener {

    private final static Logger log = LoggerFactory.getLogger(TradingReplicationHandler.class.getSimpleName());

    public TradingReplicationHandler(InstrumentProvider instrumentProvider, CrosserOrderBook crosserOrderBook,
            OrderPresenter crosserOrderPresenter, ExecutionGroupProvider executionGroupProvider, UsersManager usersManager,
            OrderTransactionHandler orderTransactionHandler, ReplicationHandler replicationHandler, PendingTradeManager pendingTradeManager,
            PendingTradeTransactionHandler pendingTradeTransactionHandler) {
        super(instrumentProvider, crosserOrderBook, crosserOrderPresenter, executionGroupProvider, usersManager, orderTransactionHandler, replicationHandler,
                pendingTradeManager, pendingTradeTransactionHandler);
    }

    @Override
    public void onTransactionData(TransactionData transactionData) {
        try {
            // Orders are applied before pending trades so that createPendingTradeImpl links trades
            // to the order instances just updated in the book.
            loadOrders(transactionData.getOrders(), transactionData.getSourceID());
            loadPendingTrades(transactionData.getPendingTrades());
            loadActiveMarketDataRequest(transactionData.getMarketDataRequest());
            removeInactiveMarketDataRequest(transactionData.getCancelMarketDataRequest());
        } catch (Throwable t) {
            log.error("", t);
            throw new IxvaLioException(t);
        }
    }

    private void loadOrders(List<Order> orders, Integer sourceID) {
        for (Order order : orders) {
            // Active orders pass the batch's source ID so loadOrder can tie their execution group
            // lock to that replication source.
            if (isActiveOrder(order)) {
                loadOrder(order, sourceID);
            } else {
                // For a terminal order the existing execution group is fetched rather than
                // created. The order is updated with its final fields before being removed from
                // the book and presenter.
                ExecutionGroupLock executionGroupLock = executionGroupProvider.getExecutionGroup(order);

                CrosserOrder crosserOrder = CrosserOrderDuplicator.updateCrosserOrder(order, getExistingOrder(order, executionGroupLock), orderTransactionHandler,
                        usersManager, instrumentProvider);
                crosserOrderBook.removeOrder(crosserOrder);
                crosserOrderPresenter.destroyOrder(crosserOrder);

                // After the group removal, the lock is also detached from its replication session
                // when a session provider is configured.
                executionGroupProvider.remove(crosserOrder, executionGroupLock);

                // Release the execution group lock of the removed order.
                if(replicationSessionProvider != null) {
                    replicationSessionProvider.unassignExecutionGroupLock(executionGroupLock);
                }

            }
        }
    }

    private void loadActiveMarketDataRequest(MarketDataRequest mdr) {
        // A null request means the batch carried no market data request.
        if (mdr == null) {
            return;
        }

        aggregationEngine.onMarketDataRequest(mdr);
    }

    private void removeInactiveMarketDataRequest(CancelMarketDataRequest cmdr) {
        // A null cancel means the batch carried no market data cancel.
        if (cmdr == null) {
            return;
        }

        aggregationEngine.onCancelMarketDataRequest(cmdr);
    }

    @Override
    protected void loadOrderInCrosserOrderBook(Order order, ExecutionGroupLock executionGroup) {
        // getExistingOrder may have returned the instance already in the book. Removing it from
        // the book and presenter first lets it be re-added with its updated fields.
        crosserOrderBook.removeOrder(order);
        crosserOrderPresenter.destroyOrder(order);

        // cancel the previous expiration command of the order
        Expirable expirableCommand = ((CrosserOrder) order).getExpirableCommand();
        // An order reloaded with new expiry data must not keep its old schedule. The previous
        // command is removed from ExpirationManager and also flagged canceled, and a new command
        // is built below.
        if (expirableCommand != null) {
            ExpirationManager.getInstance().remove(expirableCommand);
            ((OrderExpirationCommand) expirableCommand).setCanceled(true);
        }

        crosserOrderBook.addOrder(order);
        crosserOrderPresenter.addOrder(order);
        // Same expiry rule as FailoverManager: a timestamp schedules the new command with
        // ExpirationManager, while a DAY order without a timestamp only has the command attached.
        if (order.getExpireTimeStamp() != null) {
            OrderExpirationCommand cmd = new OrderExpirationCommand((CrosserOrder) order, executionGroup, replicationHandler);
            ExpirationManager.getInstance().add(cmd);
            ((CrosserOrder) order).setExpirableCommand(cmd);
        } else if (order.getTimeInForce() == TimeInForce.DAY()) {
            OrderExpirationCommand cmd = new OrderExpirationCommand((CrosserOrder) order, executionGroup, replicationHandler);
            ((CrosserOrder) order).setExpirableCommand(cmd);
        }
    }

    /**
     * @param pendingTrades
     */
    private void loadPendingTrades(Collection<PendingTrade> pendingTrades) {
        for (PendingTrade pendingTrade : pendingTrades) {
            // Trades that are no longer active are removed, so a trade the backup already holds
            // leaves once it becomes ALLOCATED or REJECTED.
            if (isActive(pendingTrade)) {
                pendingTradeManager.addPendingTrade(createPendingTradeImpl(pendingTrade));
            }
            // to keep the state consistent for pending trades which are no more active but which we have them on the backup server
            else {
                pendingTradeManager.removePendingTrade(pendingTrade);
            }
        }
    }

    // create PendingTradeImpl from the replicated pending trade, linked to the orders of the crosser order book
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

        // Buyer and seller are resolved by order ID from the book, which the orders step of the
        // same batch has just updated.
        Order buyerOrder = crosserOrderBook.getOrder(pendingTradeBean.getBuyerOrder().getOrderID());
        Order sellerOrder = crosserOrderBook.getOrder(pendingTradeBean.getSellerOrder().getOrderID());

        newPendingTrade.setBuyerOrder(buyerOrder);
        newPendingTrade.setSellerOrder(sellerOrder);

        newPendingTrade.copyCustomFieldsFrom(pendingTradeBean);

        return newPendingTrade;
    }

    /**
     * Pending Trade is ACTIVE for business purpose if
     * TradeConfirmationState != ALLOCATED
     * AND
     * TradeConfirmationState != REJECTED
     */
    private boolean isActive(PendingTrade pendingTrade) {
        // A null confirmation counts as active, because equals on the constant returns false for a
        // null argument.
        return !TradeConfirmationState.ALLOCATED().equals(pendingTrade.getTradeConfirmation())
                && !TradeConfirmationState.REJECTED().equals(pendingTrade.getTradeConfirmation());
    }
}
