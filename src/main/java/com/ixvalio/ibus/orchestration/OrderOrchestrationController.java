/*
 * Contract that gives an order orchestrator its hold on the server. It covers the orchestrator's
 * and crosser's identities, lookup of live orders by order ID or by owner and client ID, and a
 * hook for message listening. It also covers delivery of market data tied to a parent
 * orchestration ID, and routing of child order requests and trade acknowledgements within an
 * OrchestrationContext. Every send method declares OrchestrationException, so routing and
 * reporting failures reach the orchestrator as checked errors.
 */
package com.ixvalio.ibus.orchestration;

import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.NegoID;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.OrchestrationContext;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderCancelReplaceRequest;
import com.ixvalio.messages.structures.OrderCancelRequest;
import com.ixvalio.messages.structures.OrderResumeRequest;
import com.ixvalio.messages.structures.OrderSuspendRequest;
import com.ixvalio.messages.structures.TradeAcknowledgement;

/**
 * What an order orchestrator may do in the server: route child orders and their requests, report
 * back to the origin order, and receive the market data of its subscriptions.
 */
public interface OrderOrchestrationController {

    /**
     * Lets callers check whether an orchestrator is registered before using the routing methods.
     */
    boolean isOrderOrchestratorListenerRegistered();

    UserID getOrchestratorUserID();

    UserID getCrosserUserID();

    /**
     * @return the live order, or null when unknown
     */
    Order getOrderbyId(OrderID orderID);

    /**
     * Needs both the owner and the client order ID, the same pairing ExecutionGroupManager uses as
     * its client-ID key.
     */
    Order getOrderbyClOrdId(UserID ownerID, ClientOrderID clientOrderID);

    void setOrchestrationMessageListener(OrchestrationMessageListener messageListener);

    /**
     * The parent orchestration ID links the incoming market data to the orchestration it belongs
     * to.
     */
    void onMarketDataReport(MarketDataReport message, MDReqID parentOrchestrationID);

    void onMarketDataSnapshot(MarketDataSnapshot message, MDReqID parentOrchestrationID);

    /**
     * Reports an execution of a routed child back to the origin order, found through the context.
     */
    void sendExecutionReportToOrigin(ExecutionReport er, OrchestrationContext context) throws OrchestrationException;

    /**
     * @return the routed order
     */
    Order sendRoutedNewOrderSingle(NewOrderSingle nos, NegoID parentOrchestrationID, OrchestrationContext context) throws OrchestrationException;

    /**
     * Each routed request carries the context of the orchestration it belongs to, as the new order
     * and the execution report do.
     */
    void sendRoutedOrderCancelReplaceRequest(OrderCancelReplaceRequest ocrr, OrchestrationContext context) throws OrchestrationException;

    void sendRoutedOrderCancelRequest(OrderCancelRequest ocr, OrchestrationContext context) throws OrchestrationException;

    void sendRoutedOrderSuspendRequest(OrderSuspendRequest osr, OrchestrationContext context) throws OrchestrationException;

    void sendRoutedOrderResumeRequest(OrderResumeRequest orr, OrchestrationContext context) throws OrchestrationException;

    void sendRoutedTradeAcknowledgement(TradeAcknowledgement tradeAck, OrchestrationContext context) throws OrchestrationException;
}
