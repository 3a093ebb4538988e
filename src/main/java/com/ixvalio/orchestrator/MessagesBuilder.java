/*
 * Turns an order held by the orchestrator into outgoing venue commands: new order, cancel/replace,
 * cancel, suspend and resume. It also builds execution reports from an order or from an incoming
 * request, plus strategy reports and quote expiration countdowns. Every outgoing command takes its
 * ClOrdID from the order's failover data: the external client order ID prefix, "@", then the
 * pending command counter. Cancel/replace, cancel, suspend and resume also take an OrigClOrdID
 * built the same way from the last acknowledged counter. The static lightSecurityDefinition flag
 * is shared by all order-based builders. It picks either a fresh definition carrying only the
 * security ID or the order's own definition. Building a report from an order may write an
 * execution ID back onto that order.
 */
package com.ixvalio.orchestrator;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.CxlRejResponseTo;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.IDUtils;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.StrategyExecType;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderCancelReplaceRequest;
import com.ixvalio.messages.structures.OrderCancelRequest;
import com.ixvalio.messages.structures.OrderResumeRequest;
import com.ixvalio.messages.structures.OrderSuspendRequest;
import com.ixvalio.messages.structures.PendingData;
import com.ixvalio.messages.structures.Quote;
import com.ixvalio.messages.structures.QuoteExpirationCountdown;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.SecurityMessage;
import com.ixvalio.messages.structures.Strategy;
import com.ixvalio.messages.structures.StrategyReport;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.DateUtil;
import com.ixvalio.util.UID;

/**
 * Stateless static helpers; the only mutable shared state is the public lightSecurityDefinition
 * flag, which any caller can flip and which affects every order-based builder afterwards.
 */
public class MessagesBuilder {

    /**
     * Separator between the external prefix and the command counter in passthrough IDs;
     * getOutSideClientOrderID writes the same character directly as a literal.
     */
    public static final String AT = "@";
    // when set, outgoing messages only carry the security ID instead of the full definition
    public static boolean lightSecurityDefinition = true;

    /**
     * Returns the order's pending client order ID
     *
     * @param o
     *            the requested order
     * @return the order's pending client order ID
     */
    public static ClientOrderID getPendingPassthroughClientID(Order o) {
        // Uses the pending counter as is, so the caller must advance it before building the
        // command; with prefix "X" and counter 7 the result is "X@7".
        return getOutSideClientOrderID(o, o.getFailoverData().getPendingCommandOrderIDCounter());
    }

    /**
     * Returns the client order ID following the order's pending one
     *
     * @param o
     *            the requested order
     * @return the client order ID of the next message
     */

    public static ClientOrderID getNextPendingPassthroughClientID(Order o) {
        // Looks one step ahead without changing the counter: with counter 7 this yields "X@8"
        // while the order still reports 7 as pending.
        return getOutSideClientOrderID(o, o.getFailoverData().getPendingCommandOrderIDCounter() + 1);
    }

    /**
     * Returns the order's last acknowledged client order ID
     *
     * @param o
     *            the requested order
     * @return the order's last acknowledged client order ID
     */
    public static ClientOrderID getLastAckedPassthroughClientID(Order o) {
        // Used as OrigClOrdID by the cancel/replace, cancel, suspend and resume builders, so the
        // venue can tie each new command to the last one it accepted.
        return getOutSideClientOrderID(o, o.getFailoverData().getLastAckedComandOrderIDCounter());
    }

    private static ClientOrderID getOutSideClientOrderID(Order o, long cmdId) {

        // String concatenation renders the counter in decimal, so counter 12 with prefix "AB"
        // gives "AB@12"; the prefix is taken from the order each time rather than cached.
        return com.ixvalio.messages.fields.ClientOrderID.createClientOrderID(o.getExternalClientOrderIDPrefix()
                + "@" + cmdId);

    }

    /**
     * Builds a FIX NewOrderSingle message from an order.
     *
     * @param o
     *            The parent order. May not be <code>null </code>.
     * @return the built message
     */
    public static NewOrderSingle buildNewOrderSingle(Order o) {

        // In light mode a new definition holding only the security ID is created, and a null
        // definition on the order throws NullPointerException here; otherwise the order's own
        // definition object is passed to the factory.
        SecurityDefinition sd = lightSecurityDefinition ? STMessageFactory.newSecurityDefinition(o
                .getSecurityDefinition().getSecurityID()) : o.getSecurityDefinition();
        NewOrderSingle res = STMessageFactory.newNewOrderSingle(sd);
        // The exec authority becomes the target sub ID, which routes the command to the side that
        // executes it.
        res.getMessageRouting().setTargetSubID(o.getExecAuthority());

        res.setClOrdID(getPendingPassthroughClientID(o));
        res.setSide(o.getSide());
        res.setClient(o.getClient());

        res.setCurrency(o.getCurrency());
        res.setMDEntryID(o.getMDEntryID());

        // The child order is sized from the leaves quantity, not the original quantity, so a
        // partly executed order with 70 left is sent for 70.
        Quantity q = o.getLeavesQuantity();
        res.setOrderQty(q);
        res.setMinQty(o.getMinimumQuantity());

        res.setStopPx(o.getStopPrice());

        // Unlike stop price, minimum quantity and price, which are set even when null, the
        // discretion offset is only copied when present.
        if (o.getDiscretionOffsetValue() != null) {
            res.setDiscretionOffsetValue(o.getDiscretionOffsetValue());
        }

        res.setIcebergPeak(o.getIcebergPeak());
        res.setDistrib(o.getDistrib());
        // The optional attributes below are copied only when the order marks them as set, so an
        // unset flag stays unset on the message instead of carrying a default.
        if (o.isSetIcebergRefillPeriod()) {
            res.setIcebergRefillPeriod(o.getIcebergRefillPeriod());
        }
        if (o.isSetDark()) {
            res.setDark(o.getDark());
        }
        if (o.isSetIndicative()) {
            res.setIndicative(o.getIndicative());
        }

        res.setPrice(o.getPrice());

        // Timestamp precedence is the order's transact timestamp, then its generic timestamp, then
        // the current time in milliseconds from DateUtil; each builder below repeats the same
        // chain.
        DateField tts = o.getTransactTimeStamp();
        if (tts == null) {
            if (o.getTimeStamp() != null) {
                res.setTransactTimeStamp(o.getTimeStamp());
            } else {
                res.setTransactTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
            }

        } else {
            res.setTransactTimeStamp(tts);
        }
        if (o.hasCustomFields()) {
            res.copyCustomFieldsFrom(o);
        }
        res.setOrdType(o.getOrdType());
        res.setAcknowledgeOnTradeTimeout(o.getAcknowledgeOnTradeTimeout());
        res.setTimeInForce(o.getTimeInForce());
        // Empty condition collections are left off the message; the emptiness checks assume both
        // getters return non-null collections.
        if (!o.getExecutionConditions().isEmpty()) {
            res.setExecutionConditions(o.getExecutionConditions());
        }
        if (!o.getTradingConditions().isEmpty()) {
            res.setTradingConditions(o.getTradingConditions());
        }

        res.setText(o.getText());
        res.setCounterpartMsg(o.getCounterpartMsg());
        res.setOrchestrationInformation(o.getOrchestrationInformation());
        res.setExpireTimeStamp(o.getExpireTimeStamp());
        if (o.isSetPeggingKey()) {
            res.setPeggingKey(o.getPeggingKey());
        }

        return res;
    }

    /**
     * Builds a new {@link OrderCancelReplaceRequest} using the order's pending
     * data
     *
     * @param o
     *            The order whose pending data (qty, price, type...) is
     *            requested to cancel/replace it
     * @return the new built {@link OrderCancelReplaceRequest}
     */
    public static OrderCancelReplaceRequest buildOrderCancelReplaceRequest(Order o) {

        // Pending data holds the requested modifications and may be null; in that case only
        // identity, routing, counterpart, timestamp and trading-condition fields are sent, and
        // order type, currency and time in force stay unset.
        PendingData pd = o.getFailoverData().getPendingData();
        SecurityDefinition sd = null;
        // A security definition carried in the pending data takes precedence over the order's
        // current one, so a replace can move the order to the pending instrument; either way the
        // light flag decides how much of it is sent.
        if (pd != null && pd.isSetSecurityDefinition()) {
            sd = lightSecurityDefinition ? STMessageFactory.newSecurityDefinition(pd.getSecurityDefinition()
                    .getSecurityID()) : pd.getSecurityDefinition();
        } else {
            sd = lightSecurityDefinition ? STMessageFactory.newSecurityDefinition(o.getSecurityDefinition()
                    .getSecurityID()) : o.getSecurityDefinition();
        }

        OrderCancelReplaceRequest res = STMessageFactory.newOrderCancelReplaceRequest(sd);

        // Side follows the same rule: the pending value if set, else the order's current side.
        if (pd != null && pd.isSetSide()) {
            res.setSide(pd.getSide());
        } else {
            res.setSide(o.getSide());
        }

        res.getMessageRouting().setTargetSubID(o.getExecAuthority());
        res.setClient(o.getClient());
        // The venue's order ID is only known once the venue has returned one; while it is null,
        // the request is identified by client order IDs alone.
        ClientOrderID externOrderId = o.getFailoverData().getExternalOrderID();
        if (externOrderId != null) {
            res.setOrderID(IDUtils.convertClientOrderIDToOrderID(externOrderId));
        }
        // New and original IDs come from two counters: with pending 8 and last acknowledged 7, the
        // request asks to replace "X@7" with "X@8".
        res.setClOrdID(getPendingPassthroughClientID(o));
        res.setOrigClOrdID(getLastAckedPassthroughClientID(o));

        if (!o.getExecutionConditions().isEmpty()) {
            res.setExecutionConditions(o.getExecutionConditions());
        }

        // The order's custom fields are copied first and the pending data's fields later, inside
        // the pending block, so pending custom fields are applied last.
        if (o.hasCustomFields()) {
            res.copyCustomFieldsFrom(o);
        }

        if (pd != null) {
            // Each pending value overrides only when non-null; a null quantity or price leaves
            // that field unset on the request rather than falling back to the order.
            if (pd.getQty() != null) {
                res.setOrderQty(pd.getQty());
            }
            if (pd.getDecimalPrice() != null) {
                res.setPrice(pd.getDecimalPrice());
            }
            if (pd.getIcebergPeak() != null) {
                res.setIcebergPeak(pd.getIcebergPeak());
            }
            if (pd.isSetDark()) {
                res.setDark(pd.getDark());
            }
            if (pd.isSetPeggingKey()) {
                res.setPeggingKey(pd.getPeggingKey());
            }

            if (pd.getMinimumQuantity() != null) {
                res.setMinQty(pd.getMinimumQuantity());
            }
            if (pd.getStopPrice() != null) {
                res.setStopPx(pd.getStopPrice());
            }
            if (pd.getDiscretionOffsetValue() != null) {
                res.setDiscretionOffsetValue(pd.getDiscretionOffsetValue());
            }
            if (pd.hasCustomFields()) {
                res.copyCustomFieldsFrom(pd);
            }

            // A pending timeout is converted by the factory into an absolute expire timestamp,
            // with null as its second argument.
            if (pd.getTimeout() != null) {
                res.setExpireTimeStamp(STMessageFactory.newAbsoluteDate(pd.getTimeout(), null));
            }

            // Order type, currency and time in force are the only pending fields that fall back to
            // the order's current value when absent.
            if (pd.getOrdType() != null) {
                res.setOrdType(pd.getOrdType());
            } else {
                res.setOrdType(o.getOrdType());
            }
            if (pd.getCurrency() != null) {
                res.setCurrency(pd.getCurrency());
            } else {
                res.setCurrency(o.getCurrency());
            }

            if (pd.getTimeInForce() != null) {
                res.setTimeInForce(pd.getTimeInForce());
            } else {
                res.setTimeInForce(o.getTimeInForce());
            }

        }

        String tf = o.getCounterpartMsg();
        if (tf != null) {
            res.setCounterpartMsg(tf);
        }

        DateField tts = o.getTransactTimeStamp();
        if (tts == null) {
            if (o.getTimeStamp() != null) {
                res.setTransactTimeStamp(o.getTimeStamp());
            } else {
                res.setTransactTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
            }

        } else {
            res.setTransactTimeStamp(tts);
        }

        // Trading conditions are set unconditionally here, whereas the new-order builder skips an
        // empty collection.
        res.setTradingConditions(o.getTradingConditions());

        return res;
    }

    /**
     * Builds a new {@link OrderCancelRequest} based on the given
     * {@link Order}
     *
     * @param o
     *            The parent order
     * @return the built {@link OrderCancelRequest}
     */
    public static OrderCancelRequest buildOrderCancelRequest(Order o) {

        // The cancel carries the order's current state, not its pending data: quantity is the
        // total order quantity, whereas the new-order builder sends leaves.
        SecurityDefinition sd = lightSecurityDefinition ? STMessageFactory.newSecurityDefinition(o
                .getSecurityDefinition().getSecurityID()) : o.getSecurityDefinition();
        OrderCancelRequest res = STMessageFactory.newOrderCancelRequest(sd);
        res.getMessageRouting().setTargetSubID(o.getExecAuthority());
        // Client is copied only when present, whereas the new-order and cancel/replace builders
        // set it even when null.
        if (o.getClient() != null) {
            res.setClient(o.getClient());
        }
        ClientOrderID externOrderId = o.getFailoverData().getExternalOrderID();
        if (externOrderId != null) {
            res.setOrderID(IDUtils.convertClientOrderIDToOrderID(externOrderId));
        }
        res.setClOrdID(getPendingPassthroughClientID(o));
        res.setOrigClOrdID(getLastAckedPassthroughClientID(o));
        res.setOrdType(o.getOrdType());
        res.setCurrency(o.getCurrency());
        res.setSide(o.getSide());

        res.setOrderQty(o.getQuantity());
        res.setTimeInForce(o.getTimeInForce());
        if (o.hasCustomFields()) {
            res.copyCustomFieldsFrom(o);
        }

        // Pending data is consulted only for its custom fields, and they are copied whenever
        // pending data exists, with no hasCustomFields check.
        PendingData pd = o.getFailoverData().getPendingData();
        if (pd != null) {
            res.copyCustomFieldsFrom(pd);
        }

        DateField tts = o.getTransactTimeStamp();
        if (tts == null) {
            if (o.getTimeStamp() != null) {
                res.setTransactTimeStamp(o.getTimeStamp());
            } else {
                res.setTransactTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
            }

        } else {
            res.setTransactTimeStamp(tts);
        }

        return res;
    }

    /**
     * Builds a new {@link OrderSuspendRequest} based on the given Order
     *
     * @param o
     *            The parent Order
     * @return the built {@link OrderSuspendRequest}
     */
    public static OrderSuspendRequest buildOrderSuspendRequest(Order o) {

        // Suspend carries only identity and routing fields: security, venue order ID, the two
        // client order IDs and custom fields.
        SecurityDefinition sd = lightSecurityDefinition ? STMessageFactory.newSecurityDefinition(o
                .getSecurityDefinition().getSecurityID()) : o.getSecurityDefinition();
        OrderSuspendRequest res = STMessageFactory.newOrderSuspendRequest(sd);
        res.getMessageRouting().setTargetSubID(o.getExecAuthority());
        ClientOrderID externOrderId = o.getFailoverData().getExternalOrderID();
        if (externOrderId != null) {
            res.setOrderID(IDUtils.convertClientOrderIDToOrderID(externOrderId));
        }
        res.setClOrdID(getPendingPassthroughClientID(o));
        res.setOrigClOrdID(getLastAckedPassthroughClientID(o));
        if (o.hasCustomFields()) {
            res.copyCustomFieldsFrom(o);
        }

        return res;
    }

    /**
     * Builds a new {@link OrderResumeRequest} based on the given Order
     *
     * @param o
     *            The parent order
     * @return the built {@link OrderResumeRequest}
     */
    public static OrderResumeRequest buildOrderResumeRequest(Order o) {

        // Resume is built from the same fields as suspend; only the factory call and message type
        // differ.
        SecurityDefinition sd = lightSecurityDefinition ? STMessageFactory.newSecurityDefinition(o
                .getSecurityDefinition().getSecurityID()) : o.getSecurityDefinition();
        OrderResumeRequest res = STMessageFactory.newOrderResumeRequest(sd);
        res.getMessageRouting().setTargetSubID(o.getExecAuthority());
        ClientOrderID externOrderId = o.getFailoverData().getExternalOrderID();
        if (externOrderId != null) {
            res.setOrderID(IDUtils.convertClientOrderIDToOrderID(externOrderId));
        }
        res.setClOrdID(getPendingPassthroughClientID(o));
        res.setOrigClOrdID(getLastAckedPassthroughClientID(o));
        if (o.hasCustomFields()) {
            res.copyCustomFieldsFrom(o);
        }

        return res;
    }

    /**
     * Builds a new {@link ExecutionReport} with pending clientID and origClient
     * ID to reflect the pending update
     *
     * @param order
     *            The requested order
     * @return The new pending {@link ExecutionReport}
     */
    public static ExecutionReport newPendingExecutionReport(Order order) {
        // Starts from the full report for the order's current state, then swaps in the pending
        // data's ID pair so the report describes the command in flight; with no pending data the
        // order's own IDs remain.
        ExecutionReport er = newExecutionReport(order);
        if (order.getFailoverData().getPendingData() != null) {
            er.setOrigClOrdID(order.getFailoverData().getPendingData().getOrigClientOrderID());
            er.setClOrdID(order.getFailoverData().getPendingData().getClientOrderID());
        }
        return er;
    }

    /**
     *
     * Builds a new {@link ExecutionReport} to reflect the requested Order
     *
     * @param order
     *            The requested order
     * @return The new {@link ExecutionReport}
     */
    public static ExecutionReport newExecutionReport(Order order) {

        // An exec ID is drawn lazily from the current transaction's store and stored on the order.
        // Later reports for the same order therefore reuse it until something else replaces it.
        // When the order has no exec ID yet, this line needs a current transaction.
        if (order.getExecID() == null) {
            order.setExecID(AbstractTransaction.getCurrent().getTransactionalStore().getNextExecutionID());
        }

        SecurityDefinition sd = lightSecurityDefinition ? STMessageFactory.newSecurityDefinition(order
                .getSecurityDefinition().getSecurityID()) : order.getSecurityDefinition();
        ExecutionReport result = STMessageFactory.newExecutionReport(sd);
        // The owner's user ID is used both as routing target and as the report's owner field.
        UserID ownerID = order.getOwner().getUserID();
        result.getMessageRouting().setTargetSubID(ownerID);

        result.setLastOperatorID(order.getLastOperatorID());
        result.setOwnerID(ownerID);
        result.setCurrency(order.getCurrency());
        result.setCounterpartMsg(order.getCounterpartMsg());
        result.setAcknowledgeOnTradeTimeout(order.getAcknowledgeOnTradeTimeout());

        result.setTimeInForce(order.getTimeInForce());
        result.setExecAuthority(order.getExecAuthority());
        DateField tts = order.getTransactTimeStamp();
        if (tts == null) {
            if (order.getTimeStamp() != null) {
                result.setTransactTimeStamp(order.getTimeStamp());
            } else {
                result.setTransactTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
            }

        } else {
            result.setTransactTimeStamp(tts);
        }

        result.setOrderCreationDate(order.getCreationDate());
        result.setMDEntryID(order.getMDEntryID());

        result.setOrchestrationParentID(order.getOrchestrationParentID());

        // After the assignment above, this branch uses the order's exec ID; the static
        // transactional store is consulted only if the ID is still null.
        if (order.getExecID() != null) {
            result.setExecID(order.getExecID());
        } else {
            result.setExecID(AbstractTransaction.transactionalStore.getNextExecutionID());
        }

        result.setTriggerPriceType(order.getTriggerPriceType());
        result.setOrderID(order.getOrderID());
        result.setClOrdID(order.getClientOrderID());
        result.setOrigClOrdID(order.getOrigClientOrderID());
        result.setRFQID(order.getRFQID());
        result.setClientRFQID(order.getClientRFQID());
        result.setSide(order.getSide());
        result.setOrderQty(order.getQuantity());
        result.setCumQty(order.getCumulatedQuantity());
        result.setAvgPx(order.getAvgPx());
        result.setLeavesQty(order.getLeavesQuantity());

        result.setMinQty(order.getMinimumQuantity());
        result.setIcebergPeak(order.getIcebergPeak());
        result.setPeggingKey(order.getPeggingKey());
        result.setTradingConditions(order.getTradingConditions());
        OrdStatus o = order.getOrdStatus();

        // While the order is PENDING_NEW the expire timestamp is withheld, even if the order
        // already has one.
        if (order.getExpireTimeStamp() != null && o != OrdStatus.PENDING_NEW()) {
            result.setExpireTimeStamp(order.getExpireTimeStamp().getValue());
        }
        result.setText(order.getText());
        result.setOrdType(order.getOrdType());

        // Conditions are appended one by one onto the report, which leaves out nothing present on
        // the order; a zero count skips the loop.
        if (order.getExecutionConditionCount() != 0) {
            for (ExecutionCondition e : order.getExecutionConditions()) {
                result.addExecutionCondition(e);
            }
        }

        result.setDark(order.getDark());
        if (order.getClient() != null) {
            result.setClient(order.getClient());
        }

        if (order.hasCustomFields()) {
            result.copyCustomFieldsFrom(order);
        }

        // specify message content depending on order state
        // the price is only set when it is finite
        if ((order.getPrice() != null) && !(order.getPrice().equals(Price.NEGATIVE_INFINITY))
                && !(order.getPrice().equals(Price.POSITIVE_INFINITY))) {
            result.setPrice(order.getPrice());
        }

        // Stop price, discretion offset and the three order dates are each copied only when
        // non-null.
        if (order.getStopPrice() != null) {
            result.setStopPx(order.getStopPrice());
        }
        if (order.getDiscretionOffsetValue() != null) {
            result.setDiscretionOffsetValue(order.getDiscretionOffsetValue());
        }

        if (order.getDate() != null) {
            result.setOrderDate(order.getDate());
        }

        if (order.getInitialDate() != null) {
            result.setInitOrderDate(order.getInitialDate());
        }
        if (order.getTimeStamp() != null) {
            result.setOrderTimeStamp(order.getTimeStamp());
        }

        // Status is set before the switch because the replace case may override it.
        result.setOrdStatus(o);

        // Maps the status character to an exec type, e.g. '1' gives PARTIAL_FILL and '4' gives
        // CANCELED. Any character not listed hits the default and leaves the exec type unset.
        switch (o.getValue()) {
        case 'A':
            result.setExecType(ExecType.PENDING_NEW());
            break;
        case '1':
            result.setExecType(ExecType.PARTIAL_FILL());
            break;
        case '2':
            result.setExecType(ExecType.FILL());
            break;
        case '9':
            result.setExecType(ExecType.SUSPENDED());
            break;
        case 'M':
            result.setExecType(ExecType.PENDING_SUSPEND());
            break;
        case 'N':
            result.setExecType(ExecType.PENDING_RESUME());
            break;
        case '6':
            result.setExecType(ExecType.PENDING_CANCEL());
            break;
        case '4':
            result.setExecType(ExecType.CANCELED());
            break;
        case 'E':
            result.setExecType(ExecType.PENDING_REPLACE());
            break;
        // Example: status '5' with leaves quantity zero yields exec type REPLACE with status
        // FILLED; with leaves 20 the status stays as read from the order.
        case '5':
            result.setExecType(ExecType.REPLACE());
            // a replaced order with nothing left is reported as filled
            if (order.getLeavesQuantity().equalsToZero()) {
                result.setOrdStatus(OrdStatus.FILLED());
            }
            break;
        case 'C':
            result.setExecType(ExecType.EXPIRED());
            break;
        case '3':
            result.setExecType(ExecType.DONE_FOR_DAY());
            break;
        case '8':
            result.setExecType(ExecType.REJECTED());
            break;
        case '0':
            result.setExecType(ExecType.NEW());
            break;
        default:
            break;
        }

        // The matching comment, when present, becomes the report's reason.
        if (order.getMatchingComment() != null) {
            result.setReason(order.getMatchingComment());
        }

        // Multi-leg orders also get the multi-leg security reference; target and parent ID are
        // written again with the same values set earlier.
        if (order.getMultiLegSecurityReference() != null) {
            result.getMessageRouting().setTargetSubID(order.getOwner().getUserID());
            result.setOrchestrationParentID(order.getOrchestrationParentID());
            result.setMultiLegSecurityReference(order.getMultiLegSecurityReference());
        }

        result.setNegotiationID(order.getNegotiationID());
        result.setPegPrice(order.getPegPrice());

        // Strategy IDs are copied only when the order marks them as set.
        if (order.isSetStrategyID()) {
            result.setStrategyID(order.getStrategyID());
        }

        if (order.isSetClientStrategyID()) {
            result.setClientStrategyID(order.getClientStrategyID());
        }

        result.setGoodAfterTime(order.getGoodAfterTime());

        return result;

    }

    /**
     * Builds a new {@link ExecutionReport} to reflect the given
     * {@link NewOrderSingle}, to be sent back to the client as an ACK.
     *
     * @param nos
     *            The given {@link NewOrderSingle}
     * @return the new {@link ExecutionReport} built
     */
    public static ExecutionReport newExecutionReport(NewOrderSingle nos) {

        // This acknowledges an incoming new order. It uses the message's own security definition
        // and ignores the light flag. The sender sub ID becomes owner, routing target and last
        // operator.
        SecurityDefinition sd = nos.getSecurityDefinition();

        ExecutionReport result = STMessageFactory.newExecutionReport(sd);

        UserID senderSubID = nos.getMessageRouting().getSenderSubID();

        result.setOwnerID(senderSubID);
        result.getMessageRouting().setTargetSubID(senderSubID);
        result.setLastOperatorID(senderSubID);
        result.setTransactTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
        // The exec ID comes from UID.next() rather than the transactional store, so no current
        // transaction is needed.
        result.setExecID(com.ixvalio.messages.fields.ExecutionID.createExecutionID(UID.next()));
        result.setClOrdID(nos.getClOrdID());
        result.setExecAuthority(nos.getExecAuthority());
        result.setClientRFQID(nos.getClientRFQID());
        result.setOrdType(nos.getOrdType());
        result.setTimeInForce(nos.getTimeInForce());
        result.setRFQID(nos.getRFQID());
        result.setSide(nos.getSide());

        if (nos.isSetExecutionConditions()) {
            result.setExecutionConditions(nos.getExecutionConditions());
        }
        result.setOrderQty(nos.getOrderQty());
        result.setPrice(nos.getPrice());
        // Nothing has executed yet: cumulative quantity is zero, leaves equals the order quantity
        // and average price is the limit price, so 100 at 10.5 reports cum 0, leaves 100, avg
        // 10.5.
        result.setCumQty(com.ixvalio.messages.fields.Quantity.ZERO);
        result.setIcebergPeak(nos.getIcebergPeak());

        result.setAvgPx(nos.getPrice());
        result.setLeavesQty(nos.getOrderQty());
        result.setClient(nos.getClient());
        result.setStopPx(nos.getStopPx());
        result.setDiscretionOffsetValue(nos.getDiscretionOffsetValue());
        result.setTriggerPriceType(nos.getTriggerPriceType());

        result.setGoodAfterTime(nos.getGoodAfterTime());
        // Custom fields are copied without a hasCustomFields check, unlike the order-based
        // builders.
        result.copyCustomFieldsFrom(nos);
        // The pegging key is included only for pegged orders; the == check compares by identity,
        // so it matches only when getOrdType returns the same instance as OrdType.Pegged().
        if (OrdType.Pegged() == nos.getOrdType()) {
            result.setPeggingKey(nos.getPeggingKey());
        }

        return result;

    }

    /**
     * Builds a new {@link ExecutionReport} based on the
     * {@link OrderCancelReplaceRequest}.
     *
     * @param ocrr
     *            the request cancel/replace
     * @return the new built {@link ExecutionReport}
     */
    public static ExecutionReport newExecutionReport(OrderCancelReplaceRequest ocrr) {
        // Answers a cancel/replace request. The report is routed back to the request's sender but
        // owned by the request's owner ID. The request's own security definition is used
        // regardless of the light flag.
        SecurityDefinition sd = ocrr.getSecurityDefinition();
        ExecutionReport result = STMessageFactory.newExecutionReport(sd);

        result.setOwnerID(ocrr.getOwnerID());
        result.getMessageRouting().setTargetSubID(ocrr.getMessageRouting().getSenderSubID());

        result.setTransactTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
        result.setExecID(com.ixvalio.messages.fields.ExecutionID.createExecutionID(UID.next()));
        result.setOrderID(ocrr.getOrderID());
        result.setClOrdID(ocrr.getClOrdID());
        result.setOrigClOrdID(ocrr.getOrigClOrdID());
        result.setOrdType(ocrr.getOrdType());
        result.setTimeInForce(ocrr.getTimeInForce());
        result.setPrice(ocrr.getPrice());
        result.setOrderQty(ocrr.getOrderQty());
        result.setStopPx(ocrr.getStopPx());
        result.setDiscretionOffsetValue(ocrr.getDiscretionOffsetValue());
        result.copyCustomFieldsFrom(ocrr);

        // Marks which request type the report answers, so the receiver can tell it from a cancel
        // response.
        result.setCxlRejResponseTo(CxlRejResponseTo.OCRR());
        return result;
    }

    /**
     * Builds a new {@link ExecutionReport} based on a
     * {@link OrderCancelRequest}.
     *
     * @param ocr
     *            the {@link OrderCancelRequest}
     * @return the new built {@link ExecutionReport}
     */
    public static ExecutionReport newExecutionReport(OrderCancelRequest ocr) {
        // Answers a cancel request and mirrors it like the cancel/replace variant, additionally
        // copying currency, side and text but not price or stop price.
        SecurityDefinition sd = ocr.getSecurityDefinition();
        ExecutionReport result = STMessageFactory.newExecutionReport(sd);

        result.setOwnerID(ocr.getOwnerID());
        result.getMessageRouting().setTargetSubID(ocr.getMessageRouting().getSenderSubID());

        result.setTransactTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
        result.setExecID(com.ixvalio.messages.fields.ExecutionID.createExecutionID(UID.next()));
        result.setOrderID(ocr.getOrderID());
        result.setClOrdID(ocr.getClOrdID());
        result.setOrigClOrdID(ocr.getOrigClOrdID());
        result.setOrdType(ocr.getOrdType());
        result.setTimeInForce(ocr.getTimeInForce());
        result.setCurrency(ocr.getCurrency());
        result.setSide(ocr.getSide());
        result.setOrderQty(ocr.getOrderQty());
        result.copyCustomFieldsFrom(ocr);
        result.setCxlRejResponseTo(CxlRejResponseTo.OCR());
        result.setText(ocr.getText());

        return result;
    }

    /**
     * Minimal report for any security message: security, routing back to the sender and a fresh
     * exec ID; every other field is left for the caller to fill.
     */
    public static ExecutionReport newExecutionReport(SecurityMessage om) {
        ExecutionReport result = STMessageFactory.newExecutionReport(om.getSecurityDefinition());
        result.getMessageRouting().setTargetSubID(om.getMessageRouting().getSenderSubID());
        result.setExecID(com.ixvalio.messages.fields.ExecutionID.createExecutionID(UID.next()));
        return result;
    }

    /**
     * This helpers method gives a way to build an instance of
     * QuoteExpirationCountdown from a given Quote
     *
     * @param q
     *            The Quote to send countdown for
     * @return the build QuoteExpirationCountdown
     *
     */
    public static QuoteExpirationCountdown buildQuoteExpirationCountdown(Quote q, SecurityDefinition secDef,
            int countdownValue) {

        // Quote and RFQ IDs come from the quote, but the security comes from the separate
        // parameter. The countdown value is wrapped unchanged in a TimeOut.
        QuoteExpirationCountdown res = STMessageFactory.newQuoteExpirationCountdown(secDef, q.getQuoteID(),
                q.getRFQID(), TimeOut.createTimeOut(countdownValue));

        return res;

    }

    /**
     * Reports a strategy's status to its owner, who is both routing target and owner ID. The exec
     * type is supplied by the caller rather than derived from the strategy's status. Custom fields
     * are copied only when the strategy has them.
     */
    public static StrategyReport newStrategyReport(Strategy strategy, StrategyExecType strategyExecType) {
        StrategyReport report = STMessageFactory.newStrategyReport();
        report.getMessageRouting().setTargetSubID(strategy.getOwner().getUserID());
        report.setClientStrategyID(strategy.getClientStrategyID());
        report.setStrategyID(strategy.getStrategyID());
        report.setStrategyExecType(strategyExecType);
        report.setStrategyStatus(strategy.getStrategyStatus());
        report.setLastOperatorID(strategy.getLastOperatorID());
        report.setTimeStamp(strategy.getTimeStamp());
        report.setOwnerID(strategy.getOwner().getUserID());
        if (strategy.hasCustomFields()) {
            report.copyCustomFieldsFrom(strategy);
        }
        return report;
    }

}
