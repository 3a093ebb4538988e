package com.ixvalio.messages.fields;

/**
 * Identifier of an orchestration state.
 */
public final class OrchestrationStateID extends AbstractStringField {

	/**
	 * There is no factory here; null is still refused by the base constructor.
	 */
	private OrchestrationStateID(String value) {
		super(value);
	}
}
