package com.ixvalio.st.matchingengine.methods;

/**
 * Used by assertions to fail
 */
public class AssertionViolationException extends RuntimeException {
	/**
	 * Unchecked, so any method can throw it without declaring it.
	 */
	public AssertionViolationException(String s) {
		super(s);
	}
}
