/*
 * Checked exception that carries only a message text.
 */
package com.ixvalio.st.messenger;

public class MessengerException extends Exception {
	
	public MessengerException(String message) {
		super(message);
	}
}
