/*
 * Defines two failure results of a user settings change as singletons coded '1' and '2'.
 */
package com.ixvalio.messages.fields;

/**
 * Result of a change of user settings.
 */
public final class ChangeUserSettingsStatus extends AbstractCharEnumField {

	/**
	 * The base readResolve restores a deserialized value by finding the static field of this type
	 * with the same code, so codes must stay distinct.
	 */
	private static final ChangeUserSettingsStatus NOT_AVAILABLE = new ChangeUserSettingsStatus('1', "NOT_AVAILABLE");
	private static final ChangeUserSettingsStatus TECHNICAL_INCIDENT = new ChangeUserSettingsStatus('2', "TECHNICAL_INCIDENT");

	private ChangeUserSettingsStatus(char value, String name) {
		super(value, name);
	}

	public static ChangeUserSettingsStatus NOT_AVAILABLE() {
		return NOT_AVAILABLE;
	}

	public static ChangeUserSettingsStatus TECHNICAL_INCIDENT() {
		return TECHNICAL_INCIDENT;
	}
}
