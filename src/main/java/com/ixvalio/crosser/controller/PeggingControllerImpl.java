/*
 * Turns a pegging key change notification into a PeggingKeyChangeCommand and processes it right
 * away, keeping no state of its own.
 */
package com.ixvalio.crosser.controller;

import com.ixvalio.crosser.commands.PeggingKeyChangeCommand;
import com.ixvalio.ibus.pegging.PeggingController;
import com.ixvalio.messages.fields.PeggingKey;

public class PeggingControllerImpl implements PeggingController {

	public PeggingControllerImpl() {
	}

	public void notifyPeggingKeyChange(PeggingKey peggingKey) {
		PeggingKeyChangeCommand command = new PeggingKeyChangeCommand(peggingKey);
		command.process();
	}


}
