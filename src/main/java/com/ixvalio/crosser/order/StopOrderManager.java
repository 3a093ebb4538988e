/*
 * Releases stop orders of a security once a reference price crosses their stop price, turning them
 * into live orders. triggerOnTrade tests the trigger codes it lists against a trade's price, and
 * triggerOnMartket tests other codes against a matching book's top bid, top offer or their
 * midpoint, only after the book reports a change in them. A released order leaves the stop list
 * through the iterator, becomes a limit or market order, is handed to the matching manager and
 * announced with a TRIGGERED execution report in the current transaction. Both entry points return
 * whether any order was released.
 */
package com.ixvalio.crosser.order;

import com.ixvalio.crosser.MessagesBuilder;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TriggerPriceType;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.st.common.data.ScaledDecimal;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.concurrent.SafeIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopOrderManager {

    protected final static Logger log = LoggerFactory.getLogger("StopOrderManager");

    private final CrosserOrderBook orderBook;
    private final MatchingManager matchingManager;

    public StopOrderManager(CrosserOrderBook orderBook, MatchingManager matchingManager) {
        this.orderBook = orderBook;
        this.matchingManager = matchingManager;
    }

    public boolean triggerOnTrade(Trade trade) {
        boolean orderTriggered = false;

        // The iterator is closed in finally so it is released even if triggering throws.
        SafeIterator<Order> iter = orderBook.getStopOrdersBySecurityID(trade.getSecurityDefinition().getSecurityID());
        try {
            while (iter.hasNext()) {
                Order order = iter.next();

                TriggerPriceType triggerPriceType = order.getTriggerPriceType();
                // An order without a trigger type is treated as TriggerPriceType.TRADE here,
                // whereas triggerOnMartket skips it.
                if (triggerPriceType == null) {
                    triggerPriceType = TriggerPriceType.TRADE();
                }

                // The listed cases share one body; codes 4 and 5 are also checked on market
                // changes, so such orders can fire from either path. Any other code is ignored
                // here.
                switch (triggerPriceType.getValue()) {
                    case '2':
                    case '4':
                    case '5':
                        if (mustBeTriggered(trade.getPrice(), order)) {
                            // Removed from the stop list before trigger hands the order to
                            // matching.
                            iter.remove();
                            trigger(order);
                            orderTriggered = true;
                        }
                }
            }
        } finally {
            iter.close();
        }

        return orderTriggered;
    }

    public boolean triggerOnMartket(MatchingBook matchingBook) {
        // isBestPricesChanged clears the book's flag, so this call consumes the change; a later
        // call with no new top change returns false.
        if (matchingBook.isBestPricesChanged()) {
            // getBestPrice returns null for an empty side, and the private overload then skips the
            // codes that need that side.
            return triggerOnMartket(matchingBook.getSecurityDefinition(), matchingBook.getBestPrice(Side.BUY()),
                    matchingBook.getBestPrice(Side.SELL()));
        }
        return false;
    }

    private boolean triggerOnMartket(SecurityDefinition security, Price topBidPrice, Price topOfferPrice) {
        boolean orderTriggered = false;

        SafeIterator<Order> iter = orderBook.getStopOrdersBySecurityID(security.getSecurityID());
        try {
            while (iter.hasNext()) {
                Order order = iter.next();

                TriggerPriceType triggerPriceType = order.getTriggerPriceType();
                if (triggerPriceType == null) {
                    continue;
                }

                boolean mustBeTriggered = false;

                switch (triggerPriceType.getValue()) {
                    // Codes 1 and 5 compare with the top offer, 3 and 4 with the top bid, 6 with
                    // the midpoint; any other code never fires.
                    case '1':
                    case '5':
                        if (topOfferPrice != null) {
                            mustBeTriggered = mustBeTriggered(topOfferPrice, order);
                        }
                        break;

                    case '3':
                    case '4':
                        if (topBidPrice != null) {
                            mustBeTriggered = mustBeTriggered(topBidPrice, order);
                        }
                        break;

                    case '6':
                        if (topBidPrice != null && topOfferPrice != null) {
                            // Midpoint of the two top prices, e.g. bid 99 and offer 101 give (99 +
                            // 101) / 2 = 100.
                            Price midPrice = topBidPrice.addPrice(topOfferPrice).dividePrice(ScaledDecimal.TWO);
                            mustBeTriggered = mustBeTriggered(midPrice, order);
                        }
                        break;
                }

                if (mustBeTriggered) {
                    iter.remove();
                    trigger(order);
                    orderTriggered = true;
                }
            }
        } finally {
            iter.close();
        }

        return orderTriggered;
    }

    private void trigger(Order order) {
        Transaction transaction = (Transaction) AbstractTransaction.getCurrent();

        // A stop-limit becomes a limit order with its price unchanged; any other type becomes a
        // market order.
        if (OrdType.StopLimit() == order.getOrdType()) {
            order.setOrdType(OrdType.Limit());
        } else {
            order.setOrdType(OrdType.Market());
        }
        order.setOrdStatus(OrdStatus.NEW());
        order.setStopPrice(null);

        if (order.getTriggerPriceType() != null) {
            order.setTriggerPriceType(null);
        }

        matchingManager.add((CrosserOrder) order);

        // The report is built after the order is rewritten, so it carries the new type, NEW status
        // and no stop price; its exec type is then overridden to TRIGGERED.
        ExecutionReport er = MessagesBuilder.newExecutionReport(order);
        er.setExecType(ExecType.TRIGGERED());

        transaction.sendMessage(er);
    }

    /**
     * A buy stop fires when the reference price reaches or exceeds it, e.g. stop 100 fires at 100
     * or 101; a sell stop fires when the price reaches or falls below it, e.g. stop 100 fires at
     * 100 or 99. The stop price must be non-null.
     */
    private boolean mustBeTriggered(Price triggerPrice, Order order) {
        Price stopPrice = order.getStopPrice();

        if (order.getSide() == Side.BUY()) {
            return stopPrice.lesserThanOrEquals(triggerPrice);
        } else {
            return stopPrice.greaterThanOrEquals(triggerPrice);
        }
    }

}
