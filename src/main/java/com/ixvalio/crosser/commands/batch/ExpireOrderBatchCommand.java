/*
 * Expires the orders that match an STQL query and records the IDs of those that expired. Depending
 * on isDay, it picks either day orders or non-day orders that hold an expirable command. Distinct
 * security IDs are gathered from all orders first. For each security the instrument is then
 * locked, matching orders are collected while the iterator is open, and each one is expired
 * afterwards in its own persisting transaction under its expirable command's lock. Failures are
 * logged per order, per security or for the whole query, and no report is sent.
 */
package com.ixvalio.crosser.commands.batch;

import com.ixvalio.crosser.commands.OrderCommand;
import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.crosser.order.CrosserOrderBook;
import com.ixvalio.ibus.stql.STQLObjectFilter;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.st.commands.Command;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.Expirable;
import com.ixvalio.util.concurrent.SafeIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpireOrderBatchCommand extends Command
{
	private static final String NAME = "ExpireOrderBatchCommand";

	private static final Logger log = LoggerFactory.getLogger(NAME);

	private final Query query;
	/**
	 * True selects orders whose time in force is DAY; false selects non-DAY orders that still hold
	 * an expirable command.
	 */
	private boolean isDay = false;
	private final List<OrderID> expiredOrders = new ArrayList<OrderID>();

	public ExpireOrderBatchCommand(final Query query, final boolean isDay)
	{
		this.query = query;
		this.isDay = isDay;
	}

	/**
	 * Left empty because instruments are locked one at a time inside execute instead.
	 */
	@Override
	protected void acquireLocks()
	{

	}

	@Override
	public void execute()
	{
		CrosserOrderBook orderBook = (CrosserOrderBook) OrderCommand.orderBook;
		// A set, so each security is locked and scanned once however many orders it has.
		Collection<SecurityID> securities = new HashSet<SecurityID>();
		try {
			STQLObjectFilter<Order> filter = new STQLObjectFilter<Order>(query.toString());
			Collection<Order> allOrders = orderBook.getAllOrders();
			for (Order order : allOrders) {
				securities.add(order.getSecurityDefinition().getSecurityID());
			}
			for (SecurityID securityID : securities) {
				AbstractTransaction.getCurrent().acquireInstrument(securityID);
				try {
					List<CrosserOrder> toExpire = new ArrayList<CrosserOrder>();
					SafeIterator<Order> ordersBySecurityID = orderBook.getOrdersBySecurityID(securityID);
					try {
						while (ordersBySecurityID.hasNext()) {
							CrosserOrder order = (CrosserOrder) ordersBySecurityID.next();
							boolean isFiltered = isDay ? (order.getTimeInForce() == TimeInForce.DAY()) : (order.getTimeInForce() != TimeInForce.DAY() && order
									.getExpirableCommand() != null);
							if (isFiltered && filter.isMatch(order)) {
								toExpire.add(order);
							}
						}
					}
					finally {
						ordersBySecurityID.close();
					}

					// Expiry runs only after the iterator is closed, so the book is not being
					// walked while orders expire.
					for (CrosserOrder order : toExpire) {
						transaction.beginPersistingTransaction();

						try {
							// Acquire lock for expirable command.
							Expirable expirableCommand = order.getExpirableCommand();
							// The expirable command's lock is held across expire and commit, and
							// it is released in finally even when either fails.
							expirableCommand.lockBeforeExpiration();
							try {
								expirableCommand.expire();
								expiredOrders.add(order.getOrderID());

								transaction.commitPersistingTransaction();
							}
							finally {
								expirableCommand.unlockAfterExpiration();
							}
						}
						catch (Throwable e) {
							log.error("Failed to expire " + OrderUtil.toOrderBeanString(order), e);
							transaction.rollbackPersistingTransaction();

							// Removes an ID that was added before a failed commit, so the list
							// holds only committed expiries.
							expiredOrders.remove(order.getOrderID());
						}
					}
				}
				catch (Exception e) {
					// A failure here ends the current security only; the loop goes on with the
					// next one.
					log.error("Cannot batch delete orders. ", e);
				}
				finally {
					AbstractTransaction.getCurrent().releaseInstrument(securityID);
				}
			}
		}
		catch (Exception e) {
			log.error("Cannot execute query :" + query, e);
		}
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public void reject(Throwable e)
	{
		// Only sets the flag; unlike the order commands, no report is sent.
		this.commandRejected = true;
	}

	@Override
	public void reject(String s)
	{
		this.commandRejected = true;
	}

	@Override
	protected void releaseLocks()
	{

	}

	/**
	 * Returns the live list that execute fills, not a copy.
	 */
	public List<OrderID> getExpiredOrders()
	{
		return expiredOrders;
	}

	@Override
	protected Logger getLog()
	{
		return log;
	}
}
