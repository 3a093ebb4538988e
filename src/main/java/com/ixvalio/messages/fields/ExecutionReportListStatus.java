/*
 * The two outcomes of an execution report list request, OK as '0' and KO as '1', are shared
 * singletons compared with ==.
 */
package com.ixvalio.messages.fields;

/**
 * Result of an execution report list request.
 */
public final class ExecutionReportListStatus extends AbstractCharEnumField {

	private static final ExecutionReportListStatus OK = new ExecutionReportListStatus('0', "OK");
	private static final ExecutionReportListStatus KO = new ExecutionReportListStatus('1', "KO");

	private ExecutionReportListStatus(char value, String name) {
		super(value, name);
	}

	public static ExecutionReportListStatus OK() {
		return OK;
	}

	public static ExecutionReportListStatus KO() {
		return KO;
	}
}
