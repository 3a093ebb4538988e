package com.ixvalio.messages.fields;

/**
 * Login name of a user.
 */
public final class Login extends AbstractStringField {

	private Login(String value) {
		super(value);
	}

	/**
	 * An empty login passes; only null is refused by the base constructor.
	 */
	public static Login createLogin(String value) {
		return new Login(value);
	}
}
