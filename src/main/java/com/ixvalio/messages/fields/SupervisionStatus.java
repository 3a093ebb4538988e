/*
 * Holds three supervision states as shared instances, ACTIVE on code '0', CANCELED on '4' and
 * REJECTED on '8', so the codes are spaced rather than consecutive. Each accessor returns its
 * static instance, and the private constructor keeps others from being made.
 */
package com.ixvalio.messages.fields;

/**
 * Status of a supervised item.
 */
public final class SupervisionStatus extends AbstractCharEnumField {

	private static final SupervisionStatus ACTIVE = new SupervisionStatus('0', "ACTIVE");
	private static final SupervisionStatus CANCELED = new SupervisionStatus('4', "CANCELED");
	private static final SupervisionStatus REJECTED = new SupervisionStatus('8', "REJECTED");

	private SupervisionStatus(char value, String name) {
		super(value, name);
	}

	public static SupervisionStatus ACTIVE() {
		return ACTIVE;
	}

	public static SupervisionStatus CANCELED() {
		return CANCELED;
	}

	public static SupervisionStatus REJECTED() {
		return REJECTED;
	}
}
