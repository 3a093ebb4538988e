/*
 * Wraps a RequestForQuoteList message in a MessageCommand, passing the message to the base class
 * and supplying a fixed command name and a logger registered under that same name.
 */
package com.ixvalio.st.commands;

import com.ixvalio.messages.structures.RequestForQuoteList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestForQuoteListCommand extends MessageCommand<RequestForQuoteList>{

	/**
	 * Doubles as the logger name, so log lines from this command are grouped under it.
	 */
	private static final String NAME = "RequestForQuoteListCommand";
	private static final Logger log = LoggerFactory.getLogger(NAME);
	
	public RequestForQuoteListCommand(RequestForQuoteList message) {
		super(message);
	}

	@Override
	protected void execute() {
	
	}

	@Override
	protected void acquireLocks() {
	}


	@Override
	protected void releaseLocks() {
	
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected Logger getLog() {
		return log;
	}

}
