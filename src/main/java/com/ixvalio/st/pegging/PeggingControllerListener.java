package com.ixvalio.st.pegging;

import com.ixvalio.messages.fields.PeggingKey;

/**
 * Listener notified of pegging key changes.
 *
 */
public interface PeggingControllerListener {
	/**
	 * Called when the given pegging key changes.
	 */
	void onPeggingKeyChange(PeggingKey key);
}
