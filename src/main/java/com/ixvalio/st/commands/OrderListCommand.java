/*
 * Command for an OrderList message that gets only the base class checks on construction. execute,
 * acquireLocks and releaseLocks do nothing, so running it sends nothing and changes no state.
 */
package com.ixvalio.st.commands;

import com.ixvalio.messages.structures.OrderList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderListCommand extends MessageCommand<OrderList>
{
	private static final String NAME = "OrderListCommand";
	
	private static final Logger log =  LoggerFactory.getLogger(NAME);

	public OrderListCommand(OrderList message)
	{
		super(message);
	}

	@Override
	protected void execute() 
	{
	}

	@Override
	protected void acquireLocks() 
	{
	}

	@Override
	protected void releaseLocks() 
	{
	}
	
	@Override
	public String getName() 
	{
		return NAME;
	}
	
	@Override
	protected Logger getLog() 
	{
		return log;
	}
}
