/*
 * Builds the per-order cancel, suspend and resume requests that batch commands send, starting from
 * an existing Order. Each builder copies the security definition, order ID and owner, and uses the
 * order's client order ID as both the original and new ClOrdID. The sender is the operator when
 * one is given, otherwise the owner. Cancel and resume also copy custom fields from their batch
 * request when present.
 */
package com.ixvalio.st.commands.batch;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderCancelRequest;
import com.ixvalio.messages.structures.OrderCancelRequestBatch;
import com.ixvalio.messages.structures.OrderResumeRequest;
import com.ixvalio.messages.structures.OrderResumeRequestBatch;
import com.ixvalio.messages.structures.OrderSuspendRequest;

/**
 * Builds the per-order requests used by batch commands.
 */
public class BatchCommandsUtils {

	/**
	 * Private constructor: the class only holds static builders.
	 */
	private BatchCommandsUtils() {
	}

	public static OrderCancelRequest prepareOcr(final Order order,
			final boolean forceDestroy, final UserID operatorID, final OrderCancelRequestBatch ocrb) {
		final OrderCancelRequest ocr = STMessageFactory
				.newOrderCancelRequest(order.getSecurityDefinition());
		// Both IDs take the order's current client ID, so the request names the existing order
		// without adding a new client ID.
		ocr.setOrigClOrdID(order.getClientOrderID());
		ocr.setClOrdID(order.getClientOrderID());
		ocr.setOrderID(order.getOrderID());
		ocr.setForceDestroy(forceDestroy);
		// With no operator the owner is the sender. With operator X the sender is X while OwnerID
		// still names the order's owner, so a request made for another user keeps both identities.
		if (operatorID == null)
			ocr.getMessageRouting().setSenderSubID(order.getOwner().getUserID());
		else
			ocr.getMessageRouting().setSenderSubID(operatorID);
		ocr.setOwnerID(order.getOwner().getUserID());
		// Custom fields come from the batch only when one is given; a null batch leaves them
		// unset.
		if (ocrb != null) ocr.copyCustomFieldsFrom(ocrb);
		return ocr;
	}


	public static OrderSuspendRequest prepareOrderSuspendRequest(final Order order,
			final UserID operatorID) {
		final OrderSuspendRequest osr = STMessageFactory
				.newOrderSuspendRequest(order.getSecurityDefinition());
		osr.setOrigClOrdID(order.getClientOrderID());
		osr.setClOrdID(order.getClientOrderID());
		osr.setOrderID(order.getOrderID());
		// Same sender rule as the cancel builder; suspend takes no batch, so no custom fields are
		// copied.
		if (operatorID == null)
			osr.getMessageRouting().setSenderSubID(order.getOwner().getUserID());
		else
			osr.getMessageRouting().setSenderSubID(operatorID);
		osr.setOwnerID(order.getOwner().getUserID());
		return osr;
	}

    public static OrderResumeRequest prepareOrderResumeRequest(Order order, UserID operatorID, OrderResumeRequestBatch orrb) {
        final OrderResumeRequest osr = STMessageFactory
                .newOrderResumeRequest(order.getSecurityDefinition());
        osr.setOrigClOrdID(order.getClientOrderID());
        osr.setClOrdID(order.getClientOrderID());
        osr.setOrderID(order.getOrderID());
        // Same sender rule as the other builders, and the resume batch's custom fields are copied
        // when it is present.
        if (operatorID == null)
            osr.getMessageRouting().setSenderSubID(order.getOwner().getUserID());
        else
            osr.getMessageRouting().setSenderSubID(operatorID);
        osr.setOwnerID(order.getOwner().getUserID());
        if (orrb != null) osr.copyCustomFieldsFrom(orrb);
        return osr;
    }
}
