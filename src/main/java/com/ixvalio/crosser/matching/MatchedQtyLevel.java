/*
 * Grades how well an order's matched quantity, alone or plus its probable quantity, meets the
 * order's fill rule, and combines the grades of a trade's two sides. A fill-or-kill order needs
 * exactly its full quantity. Other orders need at least their minimum quantity. A non fill-or-kill
 * order with no minimum quantity is always ENOUGH.
 */
package com.ixvalio.crosser.matching;

import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.TimeInForce;

public enum MatchedQtyLevel {
    ENOUGH, POTENTIALLY_ENOUGH, NOT_ENOUGH;

    public static MatchedQtyLevel getMatchedQtyLevelForTrade(CrosserOrder order) {

        Quantity minQty = order.getMinimumQuantity();

        // Check if the order can provide enough matched Quantity to accept this
        // trade
        MatchedQtyLevel res = NOT_ENOUGH;

        Quantity matched = order.getMatchedQty();

        boolean matchedEnough = true; // Assume at first that we have enough
        if (order.getTimeInForce() == TimeInForce.FOK()) {
            matchedEnough = matched.equals(order.getQuantity());
        } else if (minQty != null) {
            matchedEnough = matched.greaterThanOrEquals(minQty);
        }

        if (matchedEnough) {
            // we have enough matched qty
            res = ENOUGH;
        } else {
            // lets see if there is enough probable qty
            Quantity probableQty = order.getProbableQty();
            // With zero probable quantity the result stays NOT_ENOUGH and nothing is re-tested.
            if (probableQty.greaterThanZero()) {

                if (order.getTimeInForce() == TimeInForce.FOK()) {
                    // Example: a fill-or-kill order for 100 with 60 matched and 40 probable gives
                    // POTENTIALLY_ENOUGH; with 30 probable it stays NOT_ENOUGH.
                    matchedEnough = matched.addQuantity(probableQty).equals(
                            order.getQuantity());
                } else if (minQty != null) {
                    matchedEnough = matched.addQuantity(probableQty)
                            .greaterThanOrEquals(minQty);
                }

                if (matchedEnough) {
                    res = POTENTIALLY_ENOUGH;
                }
            }
        }

        return res;
    }

    public static MatchedQtyLevel intersectQtyLevels(MatchedQtyLevel mql1,
            MatchedQtyLevel mql2) {
        // Any NOT_ENOUGH wins, two ENOUGH give ENOUGH, and every other pair gives
        // POTENTIALLY_ENOUGH.
        if (NOT_ENOUGH.equals(mql1) || NOT_ENOUGH.equals(mql2))
            return NOT_ENOUGH;

        if (ENOUGH.equals(mql1) && ENOUGH.equals(mql2))
            return ENOUGH;

        return POTENTIALLY_ENOUGH;
    }
}
