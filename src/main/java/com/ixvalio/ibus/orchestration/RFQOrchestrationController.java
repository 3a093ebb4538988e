package com.ixvalio.ibus.orchestration;

import com.ixvalio.messages.fields.NegoID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.structures.CancelQuoteRequest;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.OrchestrationContext;
import com.ixvalio.messages.structures.QuoteRequest;
import com.ixvalio.messages.structures.RFQReport;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.UpdateQuoteRequest;
import java.util.Map;

/**
 * What an RFQ orchestrator may do in the server: route child requests for quote, report quotes,
 * RFQ reports and executions back to the origin, and save its state.
 */
public interface RFQOrchestrationController {

    /**
     * Tells whether an RFQ orchestration listener is registered.
     */
    boolean isRFQOrchestratorListenerRegistered();

    /**
     * @return the live request for quote, or null when unknown
     */
    RequestForQuote getRFQbyID(RFQID rfqID);

    /**
     * Only new quote requests and executions carry the parent orchestration ID; updates and
     * cancels rely on the context alone.
     */
    void sendRoutedQuoteRequest(QuoteRequest newQR, NegoID parentOrchestrationID, OrchestrationContext context) throws OrchestrationException;

    void sendRoutedUpdateQuoteRequest(UpdateQuoteRequest updateQR, OrchestrationContext context) throws OrchestrationException;

    void sendRoutedCancelQuoteRequest(CancelQuoteRequest cancelQR, OrchestrationContext context) throws OrchestrationException;

    /**
     * Every send declares OrchestrationException, so a caller must handle a send that could not be
     * made.
     */
    void sendQuotesToOrigin(MarketDataSnapshot quotes, OrchestrationContext context) throws OrchestrationException;

    void sendRFQReportToOrigin(RFQReport rfqReport, OrchestrationContext context) throws OrchestrationException;

    void sendExecutionReportRFQToOrigin(ExecutionReport executionReport, OrchestrationContext context) throws OrchestrationException;

    /**
     * Executing a routed request for quote takes an order, not a quote, and names the parent
     * orchestration.
     */
    void executeRoutedQuoteRequest(NewOrderSingle nos, NegoID parentOrchestrationID, OrchestrationContext context) throws OrchestrationException;

    /**
     * Stores the orchestrator's state of the request for quote in its custom fields.
     */
    void saveState(RFQID rfqID, Map<String, Object> customFields) throws OrchestrationException;
}
