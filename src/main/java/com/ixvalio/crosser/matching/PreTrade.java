/*
 * Holds a candidate trade between a buyer order and a seller order and decides whether it can
 * stand alongside the other candidate trades on those orders. Validation first books the trade's
 * quantity as matched on both orders. It then validates the still unchecked trades on each order
 * and grades both orders with MatchedQtyLevel. Depending on the outcome, the booked quantity stays
 * matched, moves to probable, or is taken back. This way each order's matched and probable totals
 * carry the results of the trades checked before.
 */
package com.ixvalio.crosser.matching;

import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TradeStatus;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.TradeBean;
import com.ixvalio.util.DateUtil;

/**
 * Represents a trade that is not yet validated
 * 
 */
public class PreTrade extends TradeBean {

    /**
     * Set at the start of checkValidity, before dependent trades are visited, so a trade reached
     * again through a shared order is not validated a second time.
     */
    public boolean checked;

    /**
     * Stays NOT_VALID until checkValidity computes it; MIGHT_BE_VALID makes both isValid and
     * isNotValid return false.
     */
    private TradeValidity valid = TradeValidity.NOT_VALID;

    private MatchedQtyLevel matchedQtyLevel = MatchedQtyLevel.NOT_ENOUGH;

    private final CrosserOrder crosserBuyerOrder;

    private final CrosserOrder crosserSellerOrder;
    
    private boolean mustBeAcked;
    

    /**
     * Records quantity, price and aggressor side, and stamps the trade NEW with the current time;
     * the orders' matched quantities are changed only in checkValidity.
     */
    public PreTrade(SecurityDefinition securityDefinition,
            CrosserOrder buyerOrder, CrosserOrder sellerOrder,
            Quantity matchedQty, Price matchedPrice, Side aggressorSide) {

        super();
        this.crosserBuyerOrder = buyerOrder;
        this.crosserSellerOrder = sellerOrder;

        setQuantity(matchedQty);
        setPrice(matchedPrice);

        setDate(DateField.createDateField(DateUtil
                .currentTimeMillisFromNanoTime()));

        setAggressorSide(aggressorSide);

        setSecurityDefinition(securityDefinition);
        setTradeStatus(TradeStatus.NEW());
    }

    public CrosserOrder getBuyerCrosserOrder() {
        return crosserBuyerOrder;
    }

    public CrosserOrder getSellerCrosserOrder() {
        return crosserSellerOrder;
    }

    @Override
    public Order getBuyerOrder() {
        // A buyer order set on the inherited field takes precedence over the crosser order given
        // at construction.
        if (buyerOrder != null) {
            return buyerOrder;
        }
        return crosserBuyerOrder;
    }

    @Override
    public Order getSellerOrder() {
        if (sellerOrder != null) {
            return sellerOrder;
        }
        return crosserSellerOrder;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isValid() {
        if (valid == TradeValidity.VALID) {
            return true;
        }
        return false;
    }

    public boolean isNotValid() {
        if (valid == TradeValidity.NOT_VALID) {
            return true;
        }
        return false;
    }
    
    public boolean mustBeAcked() {
        return mustBeAcked;
    }

    /**
     * Booking the quantity before visiting dependent trades lets those trades see this one as
     * already matched when they grade the shared orders.
     */
    public void checkValidity() {
        checked = true;
        crosserBuyerOrder.setMatchedQty(crosserBuyerOrder.getMatchedQty()
                .addQuantity(getQuantity()));
        crosserSellerOrder.setMatchedQty(crosserSellerOrder.getMatchedQty()
                .addQuantity(getQuantity()));

        try {
            checkValidityOfDependantPreTades();
            valid = computeIsValid();
        } finally {
            // This block also runs when a dependent check throws. In that case valid keeps its
            // earlier value, which is NOT_VALID for a new PreTrade, and the booked quantity is
            // removed again.
            if (valid == TradeValidity.MIGHT_BE_VALID) {
                // the buyer and the seller has probable matched qty instead of
                // real one.
                transformMatchedQtyIntoProbable(crosserBuyerOrder);
                transformMatchedQtyIntoProbable(crosserSellerOrder);
            } else if (valid == TradeValidity.NOT_VALID) {
                // remove matched qty
                crosserBuyerOrder.setMatchedQty(crosserBuyerOrder.getMatchedQty()
                        .substractQuantity(getQuantity()));
                crosserSellerOrder.setMatchedQty(crosserSellerOrder.getMatchedQty()
                        .substractQuantity(getQuantity()));
            } else {
                // Only a VALID trade can require an acknowledgement, and an AcknowledgeOnTrade
                // condition on either order is enough.
                if (crosserBuyerOrder
                        .hasExecutionCondition(ExecutionCondition.AcknowledgeOnTrade())) {
                    mustBeAcked = true;
                } else {
                    if (crosserSellerOrder
                            .hasExecutionCondition(ExecutionCondition.AcknowledgeOnTrade())) {
                        mustBeAcked = true;
                    }
                }
            }
        }
    }

    public MatchedQtyLevel getMatchedQtyLevel() {
        return matchedQtyLevel;
    }
    
    private void transformMatchedQtyIntoProbable(CrosserOrder order) {
		order.setMatchedQty(order.getMatchedQty().substractQuantity(getQuantity()));
		order.setProbableQty(order.getProbableQty().addQuantity(getQuantity()));
	}
    

    /**
     * Checks that all trades that the PreTrade is dependent on are valid.
     */
    protected void checkValidityOfDependantPreTades() {
        checkValidityForOrder(crosserBuyerOrder);
        checkValidityForOrder(crosserSellerOrder);
    }

    private void checkValidityForOrder(CrosserOrder order) {

        // Dependent trades are checked in the order getTrades returns them, and each recursive
        // check books its own quantity first, so the grades depend on that order.
        for (PreTrade pt : order.getTrades()) {
            if (!pt.isChecked()) {
                pt.checkValidity();
            }
        }
    }

    /**
     * Also stores the combined level of both sides in matchedQtyLevel.
     */
    protected TradeValidity computeIsValid() {

        MatchedQtyLevel tradePossibilityOnBuyerOrder = MatchedQtyLevel
                .getMatchedQtyLevelForTrade(crosserBuyerOrder);
        MatchedQtyLevel tradePossibilityOnSellerOrder = MatchedQtyLevel
                .getMatchedQtyLevelForTrade(crosserSellerOrder);

        matchedQtyLevel = MatchedQtyLevel.intersectQtyLevels(
                tradePossibilityOnBuyerOrder, tradePossibilityOnSellerOrder);

        // Are there enough matchedQty on both orders ?
        if (tradePossibilityOnBuyerOrder == MatchedQtyLevel.ENOUGH
                && tradePossibilityOnSellerOrder == MatchedQtyLevel.ENOUGH) {
            return TradeValidity.VALID;
        }

        // POTENTIALLY_ENOUGH on one side is enough to return MIGHT_BE_VALID, as long as neither
        // side is NOT_ENOUGH. Here it is reached only when no side is ENOUGH on both, so a
        // NOT_ENOUGH plus POTENTIALLY_ENOUGH pair yields NOT_VALID.
        if ((tradePossibilityOnBuyerOrder == MatchedQtyLevel.POTENTIALLY_ENOUGH || tradePossibilityOnSellerOrder == MatchedQtyLevel.POTENTIALLY_ENOUGH)
                && tradePossibilityOnBuyerOrder != MatchedQtyLevel.NOT_ENOUGH
                && tradePossibilityOnSellerOrder != MatchedQtyLevel.NOT_ENOUGH) {
            // there are enough probable qty on one of the order (buy or sell)
            // to make the trade valid
            return TradeValidity.MIGHT_BE_VALID;
        }

        // Reached when either side is NOT_ENOUGH; for example, buyer NOT_ENOUGH with seller ENOUGH
        // gives NOT_VALID.
        return TradeValidity.NOT_VALID;
    }

}
