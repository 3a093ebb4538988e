/*
 * Two singletons tell which request a cancel reject answers, coded '1' and '2'. toString gives the
 * bare code, while getName gives "OCR" or "OCRR".
 */
package com.ixvalio.messages.fields;

/**
 * Request an order cancel reject answers: cancel or cancel/replace.
 */
public final class CxlRejResponseTo extends AbstractCharEnumField {

	private static final CxlRejResponseTo OCR = new CxlRejResponseTo('1', "OCR");
	private static final CxlRejResponseTo OCRR = new CxlRejResponseTo('2', "OCRR");

	private CxlRejResponseTo(char value, String name) {
		super(value, name);
	}

	public static CxlRejResponseTo OCR() {
		return OCR;
	}

	public static CxlRejResponseTo OCRR() {
		return OCRR;
	}
}
