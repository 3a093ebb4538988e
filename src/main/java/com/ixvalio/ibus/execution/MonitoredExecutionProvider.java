/*
 * Wraps another ExecutionProvider. Each call starts the shared latency monitor, delegates to the
 * wrapped provider, and stops the monitor in a finally block. The wrapper returns the delegate's
 * result unchanged and adds no other logic, so it can sit in front of any provider without
 * changing what that provider does.
 */
package com.ixvalio.ibus.execution;

import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionReportList;
import com.ixvalio.messages.structures.PendingTrade;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import java.util.List;

/**
 * Execution provider wrapper that measures the latency of each call to the wrapped provider.
 */
public class MonitoredExecutionProvider implements ExecutionProvider {

	/**
	 * Static, so every instance of this wrapper, whatever provider it wraps, reports into the one
	 * monitor named ExecutionProvider.
	 */
	private static final LatencyMonitor latencyMonitor = Monitor.getLatencyMonitor("ExecutionProvider");

	private final ExecutionProvider executionProvider;

	public MonitoredExecutionProvider(ExecutionProvider executionProvider) {
		this.executionProvider = executionProvider;
	}

	@Override
	public ConfirmableTradeRejectAction getConfirmableTradeRejectAction(PendingTrade pendingTrade) {
		latencyMonitor.start();
		try {
			return executionProvider.getConfirmableTradeRejectAction(pendingTrade);
		} finally {
			// Stopping in finally means a call that throws still closes its measurement, so no
			// start is left without its matching stop.
			latencyMonitor.stop();
		}
	}

	@Override
	public List<Trade> forceExecutions(UserID senderSubID, ExecutionReportList executionReportList, boolean withValidation)
			throws Exception {
		// Same start and stop pattern as above; an exception from forceExecutions reaches the
		// caller only after the monitor has been stopped.
		latencyMonitor.start();
		try {
			return executionProvider.forceExecutions(senderSubID, executionReportList, withValidation);
		} finally {
			latencyMonitor.stop();
		}
	}

	@Override
	public String toString() {
		// Shows the wrapped provider inside Monitored(...), so a log line shows which provider is
		// being timed.
		return "Monitored(" + executionProvider + ")";
	}
}
