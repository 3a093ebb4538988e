package com.ixvalio.ibus.txn;

/**
 * Raised by a transaction listener to veto a commit.
 */
public class TxnException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message tells why the commit is vetoed.
	 */
	public TxnException(String message) {
		super(message);
	}
}
