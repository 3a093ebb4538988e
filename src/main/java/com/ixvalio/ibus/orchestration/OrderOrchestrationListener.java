/*
 * Callback interface of the order orchestrator. The origin methods each take the origin order,
 * along with the cancel, replace, suspend or resume request when there is one. The routed methods
 * take a report and the parent orchestration ID it belongs to.
 */
package com.ixvalio.ibus.orchestration;

import com.ixvalio.messages.fields.NegoID;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderCancelReplaceRequest;
import com.ixvalio.messages.structures.OrderCancelRequest;
import com.ixvalio.messages.structures.OrderResumeRequest;
import com.ixvalio.messages.structures.OrderSuspendRequest;
import com.ixvalio.messages.structures.TradeAcknowledgementReport;

/**
 * The order orchestrator: told of origin orders and their requests, and of the reports of the
 * orders it routed.
 */
public interface OrderOrchestrationListener {

    void onOriginOrder(Order order);

    void onOriginOrderCancel(Order order, OrderCancelRequest ocr);

    void onOriginOrderUpdate(Order order, OrderCancelReplaceRequest ocrr);

    void onOriginOrderSuspend(Order order, OrderSuspendRequest osr);

    void onOriginOrderResume(Order order, OrderResumeRequest orr);

    void onOriginOrderCircuitBroken(Order order);

    /**
     * The report arrives with its parent orchestration ID, which ties it to the orchestration that
     * routed the order.
     */
    void onRoutedExecutionReport(ExecutionReport executionReport, NegoID parentOrchestrationID);

    void onRoutedTradeAcknowledgementReport(TradeAcknowledgementReport report, NegoID parentOrchestrationID);
}
