package com.ixvalio.ibus.orchestration;

import com.ixvalio.messages.fields.NegoID;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.RFQReport;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.UpdateQuoteRequest;

/**
 * The RFQ orchestrator: told of origin requests for quote, their updates and executions, and of
 * the reports and quotes of the requests it routed.
 */
public interface RFQOrchestrationListener {

    /**
     * Cancels and updates pass the whole request for quote, not just its ID.
     */
    void onOriginQuoteRequest(RequestForQuote rfq);

    void onOriginQuoteRequestCancel(RequestForQuote rfq);

    void onOriginQuoteRequestUpdate(RequestForQuote rfq, UpdateQuoteRequest update);

    void onOriginRequesterExecution(Order order, RequestForQuote rfq);

    /**
     * Routed reports come with the parent orchestration ID, while routed quotes come without one.
     */
    void onRFQRoutedExecutionReport(ExecutionReport executionReport, NegoID parentOrchestrationID);

    void onRoutedRFQReport(RFQReport rfqReport, NegoID parentOrchestrationID);

    void onRoutedQuotes(MarketDataSnapshot quotes);
}
