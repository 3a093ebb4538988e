/*
 * Forces executions for the requesting user through the ExecutionProvider and answers with one
 * ExecutionReportListReport. The OK report is built first and sent only if forceExecutions returns
 * normally. Any throwable instead sends a KO report that carries the exception message, and marks
 * the command rejected. Trades are returned in the report only when the request asks for
 * validation.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.ibus.execution.ExecutionProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ExecutionReportListStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionReportList;
import com.ixvalio.messages.structures.ExecutionReportListReport;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionReportListCommand extends UserCommand<ExecutionReportList> {

    private static final String NAME = "ExecutionReportListCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);
    // global dependencies
    private final ExecutionProvider executionProvider;

    /**
     * used to force executions.
     */
    public ExecutionReportListCommand(ExecutionReportList message, ExecutionProvider executionProvider) {
        super(message);
        this.executionProvider = executionProvider;
    }

    @Override
    protected void execute() {

        UserID senderSubID = message.getMessageRouting().getSenderSubID();

        ExecutionReportListReport erlStatus = STMessageFactory.newExecutionReportListReport();
        erlStatus.setERListID(message.getERListID());
        erlStatus.setStatus(ExecutionReportListStatus.OK());
        erlStatus.getMessageRouting().setTargetSubID(senderSubID);

        try {
            // WithValidation is optional: an unset field counts as false, and getWithValidation is
            // only read when the field is set.
            boolean withValidation = message.isSetWithValidation() && message.getWithValidation();
            UserID subID = message.getMessageRouting().getSenderSubID();
            List<Trade> trades = executionProvider.forceExecutions(subID, message, withValidation);

            // Without validation the returned trade list is dropped and the OK report carries no
            // trades.
            if (withValidation)
                erlStatus.setTrades(trades);
        } catch (Throwable e) {
            log.error("Error while forcing execution", e);
            rejectExecutionReportList(e.getMessage());
            // Returning here keeps the OK report from also being sent after the KO report.
            return;
        }

        AbstractTransaction.getCurrent().sendMessage(erlStatus);
    }


    private void rejectExecutionReportList(String reason) {
        // Sets the base-class rejection flag before the KO report goes out, whether the call came
        // from execute or from a reject override.
        commandRejected = true;

        UserID senderSubID = message.getMessageRouting().getSenderSubID();

        ExecutionReportListReport erlStatus = STMessageFactory.newExecutionReportListReport();
        erlStatus.setERListID(message.getERListID());
        erlStatus.getMessageRouting().setTargetSubID(senderSubID);
        erlStatus.setReason(reason);
        erlStatus.setStatus(ExecutionReportListStatus.KO());

        AbstractTransaction.getCurrent().sendMessage(erlStatus);
    }

    @Override
    public void reject(String s) {
        rejectExecutionReportList(s);
    }

    @Override
    public void reject(Throwable e) {
        rejectExecutionReportList(e.getMessage());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected Logger getLog() {
        return log;
    }
}
