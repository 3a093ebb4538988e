/*
 * Suspends the engine through a statically assigned lifecycle manager; it takes no locks and does
 * no per-book work.
 */
package com.ixvalio.crosser.commands;

import com.ixvalio.crosser.MarketLifeCycleManager;
import com.ixvalio.st.commands.Command;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineSuspendCommand extends Command {

	private final static String NAME = "EngineSuspendCommand";
	private static final Logger log = LoggerFactory.getLogger(NAME);

	public static MarketLifeCycleManager marketLifeCycleManager;
	
	@Override
	protected void acquireLocks() {
	}

	@Override
	protected void releaseLocks() {
	}

	@Override
	protected void execute() {
		marketLifeCycleManager.suspendEngine();
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public String getName() {
		return NAME;
	}

}
