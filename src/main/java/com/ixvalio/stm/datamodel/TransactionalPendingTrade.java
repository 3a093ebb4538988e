/*
 * Declares a pending trade that is also a transactional object and transaction listener, adding
 * access to the quantity's initial value.
 */
package com.ixvalio.stm.datamodel;

import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.structures.PendingTrade;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.stm.transaction.listener.TransactionListener;

/**
 * This is the interface of a transactional PendingTrade.
 */
public interface TransactionalPendingTrade extends PendingTrade, TransactionalObject, TransactionListener {

    Quantity getInitialQuantity();
}
