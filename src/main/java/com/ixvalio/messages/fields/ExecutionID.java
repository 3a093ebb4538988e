/*
 * Wraps a non-null string as an execution report identifier, with a new instance for each factory
 * call.
 */
package com.ixvalio.messages.fields;

/**
 * Identifier of an execution report.
 */
public final class ExecutionID extends AbstractStringField {

	private ExecutionID(String value) {
		super(value);
	}

	public static ExecutionID createExecutionID(String value) {
		return new ExecutionID(value);
	}
}
