/*
 * Executes a trade against an RFQ's proposed price on behalf of a quoter. checkQuoterMessage first
 * applies the base checks. It then requires a BUY or SELL side and a matching proposed entry with
 * both price and quantity. doTransactionalAction depends on that check, since it reads the entry
 * without testing it. It marks the RFQ executed and builds two filled orders at the entry's price
 * and quantity: the requester's on the opposite side, and the quoter's on the message side. It
 * writes them and a trade, fires the STP notification and sends execution reports. Finally it
 * cancels the remaining quotes, drops the expirables, removes the RFQ from the book and reports it
 * as MATCHED.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.structures.FailoverData;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.messages.structures.TradeQuoteRequest;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.stm.datamodel.FailoverDataImpl;
import com.ixvalio.stm.datamodel.OrderImpl;
import com.ixvalio.util.DateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trades on a quote. <br>
 */
public class TradeQuoteRequestCommand extends AbstractQuoterRFQCommand<TradeQuoteRequest> {
    private static final String NAME = "TradeQuoteRequestCommand";

    protected static final Logger log = LoggerFactory.getLogger(NAME);

    public TradeQuoteRequestCommand(TradeQuoteRequest msg) {
        super(msg);
    }

    /**
     * @see com.ixvalio.st.commands.user.UserCommand#getName()
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * @see com.ixvalio.st.rfqengine.commands.AbstractQuoterRFQCommand
     * #doTransactionalAction()
     */
    @Override
    protected void doTransactionalAction() throws Exception {
        rfq.setRFQStatus(RFQStatus.EXECUTED_ME());
        Side requesterSide = null;
        MarketDataEntry entry = null;
        // A quoter buying means the requester sells on the proposed offer; any other side is a
        // sell, since the check rejected the rest, so the requester buys on the proposed bid. For
        // example, a BUY against an offer of 100 at 1.5 gives a requester SELL of 100 at 1.5 and a
        // quoter BUY of 100 at 1.5.
        if (Side.BUY().equals(message.getSide())) {
            requesterSide = Side.SELL();
            entry = rfq.getProposedOffer();
        } else {
            requesterSide = Side.BUY();
            entry = rfq.getProposedBid();
        }
        // One timestamp is shared by both orders and the quote cancellations, so all records of
        // the execution carry the same time.
        final DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
        // A null quoter message selects the requester branch in createOrder, which takes client,
        // owner and ids from the RFQ.
        OrderImpl oh = createOrder(requesterSide, entry, null, now);
        transaction.writeOrder(oh);
        oh.copyCustomFieldsFrom(message);
        OrderImpl qh = createOrder(message.getSide(), entry, message, now);
        transaction.writeOrder(qh);
        // The trade is built from bean copies of the two orders just written.
        Trade trade = createTrade(OrderUtil.toOrderBean(oh), OrderUtil.toOrderBean(qh), null);
        transaction.writeTrade(trade);
        transaction.fireStpNotification(getSecurityDefinition(), trade);
        sendExecutionReports(oh, qh, trade);
        RFQHelper.cancelQuotes(rfq, quoteBook, transaction, now);
        // Removing both expirables keeps expiry from acting on an RFQ that is then taken out of
        // the book.
        ExpirationManager.getInstance().remove(rfq.getProposedPriceExpirable());
        ExpirationManager.getInstance().remove(rfq.getRequestForQuoteExpirable());
        rfqBook.removeRfq(rfq);
        sendRFQReports(message.getMessageRouting().getSenderSubID(), "MATCHED");
    }

    /**
     * @see com.ixvalio.st.rfqengine.commands.AbstractQuoterRFQCommand#getLog()
     */
    @Override
    protected Logger getLog() {
        return log;
    }

    /**
     * @see com.ixvalio.st.rfqengine.commands.AbstractQuoterRFQCommand#checkQuoterMessage()
     */
    @Override
    protected String checkQuoterMessage() {
        final String rc = super.checkQuoterMessage();
        if (rc != null) {
            return rc;
        }
        MarketDataEntry entry = null;
        // A quoter selling trades on the proposed bid and a quoter buying trades on the proposed
        // offer, mirroring the choice in doTransactionalAction.
        if (Side.SELL().equals(message.getSide())) {
            entry = rfq.getProposedBid();
        } else if (Side.BUY().equals(message.getSide())) {
            entry = rfq.getProposedOffer();
        } else {
            return "Unsupported side for trade " + message.getSide();
        }
        // Price and quantity must both be present because createOrder reads both from the entry.
        if (entry == null || entry.getPrice() == null || entry.getQuantity() == null) {
            return "The RFQ can not be traded";
        }
        return null;
    }

    /**
     * @param side requester/quoter side
     * @param entry proposed price and quantity to trade on
     * @param tqr quoter message, if quoter side order, else null
     * @param date transaction date
     * @return the created order
     * @throws Exception
     */
    private OrderImpl createOrder(Side side, MarketDataEntry entry, TradeQuoteRequest tqr, DateField date)
            throws Exception {
        // Orders are created already fully filled: leaves quantity is zero and cumulated quantity
        // equals the entry quantity.
        OrderImpl order = new OrderImpl(executionGroupLock, orderTransactionHandler);
        order.setOrderID(transactionalStore.getNextOrderID());
        order.setSecurityDefinition(rfq.getSecurityDefinition());
        order.setSide(side);
        order.setPrice(entry.getPrice());
        order.setQuantity(entry.getQuantity());
        order.setOrdStatus(OrdStatus.FILLED());
        order.setOrdType(OrdType.Limit());
        order.setTimeInForce(TimeInForce.GTC());
        order.setRFQID(rfq.getRFQID());
        if (tqr != null) {
            order.setClient(tqr.getClient());
            // The quoter order's owner is resolved from the message's sender sub id through the
            // directory provider.
            order.setOwner(directoryProvider.getUser(tqr.getMessageRouting().getSenderSubID()));
            order.copyCustomFieldsFrom(message);
        } else {
            order.setClient(rfq.getClient());
            order.setOwner(rfq.getRequester());
            order.setClientRFQID(rfq.getClientRFQID());
            // Custom fields are copied from the RFQ first, then from the proposed bid and then
            // from the proposed offer, whichever are present.
            order.copyCustomFieldsFrom(rfq);
            if(rfq.getProposedBid() != null) {
                order.copyCustomFieldsFrom(rfq.getProposedBid());
            }
            if(rfq.getProposedOffer() != null) {
                order.copyCustomFieldsFrom(rfq.getProposedOffer());
            }
        }
        order.setLeavesQuantity(Quantity.ZERO);
        order.setCumulatedQuantity(entry.getQuantity());
        order.setDate(date);
        order.setInitialDate(date);
        order.setTimeStamp(date);
        order.setCreationDate(date);
        order.setTransactTimeStamp(date);
        FailoverData failoverDataImpl = new FailoverDataImpl(order);
        order.setFailoverData(failoverDataImpl);
        // Failover data is marked archived, and its version id reuses the order id.
        order.getFailoverData().setDBStatus(OrderUtil.DBStatus.ARCHIVED());
        order.getFailoverData().setVersionID(order.getOrderID());

        return order;
    }
}
