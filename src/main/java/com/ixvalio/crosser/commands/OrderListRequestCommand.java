/*
 * Handles an order-list request and answers it with OrderList messages. The framework-facing
 * checkMessage validates field combinations for each request type and refuses with every problem
 * found at once; execute then calls getOrders and either streams the result back in packets of at
 * most maxPacketLength orders with OK status, or sends one KO OrderList carrying the failure text.
 * Types 52 and 50 are served by the blotter provider. Type 51 reads the static order book, then
 * narrows the list by an optional STQL query and by the contributed/locally-tradable flags.
 */
package com.ixvalio.crosser.commands;

import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.crosser.order.CrosserOrderBook;
import com.ixvalio.ibus.blotter.OrderBlotterProvider;
import com.ixvalio.ibus.stql.ASTQuery;
import com.ixvalio.ibus.stql.ParseException;
import com.ixvalio.ibus.stql.STQLCompiler;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderList;
import com.ixvalio.messages.structures.OrderListRequest;
import com.ixvalio.st.commands.MessageCommand;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.Tools;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderListRequestCommand extends MessageCommand<OrderListRequest> {
    private static final String NAME = "OrderListRequestCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);

    /**
     * Static and shared by every instance; it must be assigned before any type-51 request runs,
     * otherwise getOrders fails and execute turns the failure into a KO reply.
     */
    public static CrosserOrderBook orderBook;
    private final int maxPacketLength;
    private final OrderBlotterProvider orderBlotterProvider;

    public OrderListRequestCommand(OrderListRequest message, OrderBlotterProvider orderBlotterProvider, int maxPacketLength) {
        super(message);
        // Replies, both OK and KO, are sent through the transaction that is current when the
        // command is built.
        transaction = AbstractTransaction.getCurrent();
        this.orderBlotterProvider = orderBlotterProvider;
        this.maxPacketLength = maxPacketLength;
    }

    @Override
    protected void checkMessage() {
        super.checkMessage();

        int requestType = message.getRequestType().getValue();
        // Problems are appended as "; "-terminated pieces so one refusal reports all of them; the
        // string staying empty means the message passed.
        String errorMessage = "";
        switch (requestType) {
        case 52:
            // Type 52 accepts OrderID alone, or the pair UserID plus ClientOrderID. For example,
            // with only UserID set the first test fails because UserID is present, and the second
            // test fires because OrderID and ClientOrderID are both null.
            if ((message.getOrderID() == null) && (message.getClientOrderID() == null)
                    && (message.getUserID() == null)) {
                errorMessage += "At least OrderID or (UserID, ClientOrderID) must be set when querying by OrderID; ";
            } else if ((message.getOrderID() == null)
                    && ((message.getClientOrderID() == null) || (message.getUserID() == null))) {
                errorMessage += "ClientOrderID and UserID must be set when querying by clientOrderID; ";
            }
            break;
        case 50:
            if ((message.getQuery() == null) || message.getQuery().getValue().isEmpty()) {
                errorMessage += "Query must not be empty; ";
            }
            // fetchSubOrders is accepted only on type 52; types 50 and 51 refuse it. An unknown
            // type raises no error here and is instead caught by getOrders' default branch.
            if (message.getFetchSubOrders()) {
                errorMessage += "fetchSubOrders parameter is incompatible with this request type "
                        + message.getRequestType().getName() + ", only accepted on "
                        + "ORD_BY_ID" + "; ";
            }
            break;
        case 51:
            if (message.getFetchSubOrders()) {
                errorMessage += "fetchSubOrders parameter is incompatible with request type: "
                        + message.getRequestType().getName() + ", only accepted on " + "ORD_BY_ID"
                        + "; ";
            }
            break;
        }
        if (!errorMessage.isEmpty()) {
            refuseExecution(errorMessage);
        }
    }

    @Override
    protected void execute() {
        if (log.isDebugEnabled()) {
            log.debug("sendOrderListRequest ==> " + message);
        }
        // Catching Throwable turns any failure, including runtime errors from the providers or the
        // query compiler, into a KO reply instead of letting it escape the command.
        Throwable reason = null;
        List<Order> orders = Collections.emptyList();
        try {
            orders = getOrders();
        } catch (Throwable ex) {
            reason = ex;
            log.warn("Invalid OrderListRequest: " + reason + ": " + message, reason);
        }
        if (reason == null) {
            log.debug(orders.size() + " orders found for " + message);
            sendOrderListBack(message, orders);
        } else {
            rejectOrderListRequest(reason.getMessage());
        }
    }

    public List<Order> getOrders() throws ParseException, Exception {
        List<Order> orders = new ArrayList<>();
        int requestType = message.getRequestType().getValue();
        // Each optional flag counts as false when the request leaves it unset.
        boolean fetchUser = message.isSetFetchUser() ? message.getFetchUser() : false;
        boolean fetchInstrument = message.isSetFetchInstrument() ? message.getFetchInstrument() : false;
        boolean fetchSubOrders = message.isSetFetchSubOrders() ? message.getFetchSubOrders() : false;
        boolean fetchVersions = message.isSetFetchVersions() ? message.getFetchVersions() : false;

        switch (requestType) {
        case 52:
            if (message.getOrderID() != null) {
                orders = orderBlotterProvider.getOrderByID(message.getOrderID(), fetchSubOrders, fetchVersions);
            } else {
                orders = orderBlotterProvider.getOrderByID(message.getUserID(), message.getClientOrderID(), fetchSubOrders,
                        fetchVersions);
            }
            break;
        case 50:
            orders.addAll(orderBlotterProvider.getOrdersByQuery(message.getQuery(), fetchUser, fetchInstrument,
                    fetchVersions));
            break;
        case 51:
            if (message.getUserID() == null) {
                // addAll copies the whole book into the local ArrayList, so the removals below act
                // on that copy; the by-owner branch instead uses the returned list itself.
                orders.addAll(orderBook.getAllOrders());
            } else {
                orders = orderBook.getOrderByOwner(message.getUserID());
            }

            // handle subsequent query
            STQLCompiler compiler = new STQLCompiler();
            // The query filter runs only when there is at least one order and the query text is
            // non-blank; a null or empty query keeps every order.
            if (!orders.isEmpty() && (message.getQuery() != null) && !message.getQuery().getValue().isEmpty()) {
                ASTQuery qry = compiler.compile(message.getQuery().getValue());
                compiler.filterPojos(qry, orders);
            }

            // When contributed orders are requested, only locally tradable orders are kept;
            // otherwise every order flagged as contributed is dropped. Removal goes through the
            // iterator so the list can shrink while it is being walked.
            if (message.getIncludeContributedOrders()) {
                Iterator<Order> iterator = orders.iterator();
                while (iterator.hasNext()) {
                    Order order = iterator.next();
                    if (!order.getLocallyTradable()) {
                        iterator.remove();
                    }
                }
            } else {
                Iterator<Order> iterator = orders.iterator();
                while (iterator.hasNext()) {
                    CrosserOrder order = ((CrosserOrder) iterator.next());
                    if (order.isContributed()) {
                        iterator.remove();
                    }
                }
            }
            break;
        default:
            // Caught by execute, so an unknown type reaches the requester as a KO reply containing
            // this text.
            throw new InvalidParameterException(
                    "Unhandled Request Type in OrderListRequest: " + requestType);
        }
        return orders;
    }

    private void sendOrderListBack(OrderListRequest msg, List<Order> allOrders) {
        // Results are chunked to bound message size: for example, 25 orders with maxPacketLength
        // 10 give chunks of 10, 10 and 5, and only the third chunk has LastPacket set.
        List<List<Order>> split = Tools.splitList(allOrders, maxPacketLength);
        for (int i = 0; i != split.size(); i++) {
            List<Order> orders = split.get(i);
            OrderList ol = STMessageFactory.newOrderList();
            ol.setOrders(orders);
            ol.setOLReqID(msg.getOLReqID());
            // Each packet echoes the request ID and custom fields and is routed back to the
            // sender's sub ID, so the requester can match every packet to its request.
            ol.copyCustomFieldsFrom(msg);
            ol.getMessageRouting().setTargetSubID(msg.getMessageRouting().getSenderSubID());
            ol.setStatus(QueryStatus.OK());
            ol.setLastPacket(i == split.size() - 1);
            transaction.sendMessage(ol);
        }
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * This command takes no locks; the lock hooks are intentionally empty.
     */
    @Override
    protected void acquireLocks() {
    }

    @Override
    protected void releaseLocks() {
    }

    @Override
    public void reject(Throwable e) {
        log.error("Error on processing: ", e);
        rejectOrderListRequest(e.getMessage());
    }

    @Override
    public void reject(String s) {
        log.error("Error on processing: " + s);
        rejectOrderListRequest(s);
    }

    private void rejectOrderListRequest(String reason) {
        // The KO reply carries the same request ID, custom fields and routing as an OK packet, but
        // it has no orders and includes the reason.
        commandRejected = true;
        OrderList ol = STMessageFactory.newOrderList();
        ol.setOLReqID(message.getOLReqID());
        ol.copyCustomFieldsFrom(message);
        ol.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
        ol.setStatus(QueryStatus.KO());
        ol.setReason(reason);
        transaction.sendMessage(ol);
    }
}
