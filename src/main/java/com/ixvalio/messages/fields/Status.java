/*
 * Holds the request results as shared instances: OK on code '0', KO on '1' and NOMORE_LICENCETOKEN
 * on '2'. Each accessor returns the same object, and the private constructor allows no others.
 */
package com.ixvalio.messages.fields;

/**
 * Result of a request.
 */
public final class Status extends AbstractCharEnumField {

	private static final Status OK = new Status('0', "OK");
	private static final Status KO = new Status('1', "KO");
	private static final Status NOMORE_LICENCETOKEN = new Status('2', "NOMORE_LICENCETOKEN");

	private Status(char value, String name) {
		super(value, name);
	}

	public static Status OK() {
		return OK;
	}

	public static Status KO() {
		return KO;
	}

	public static Status NOMORE_LICENCETOKEN() {
		return NOMORE_LICENCETOKEN;
	}
}
